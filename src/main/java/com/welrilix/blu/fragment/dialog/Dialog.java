/*
 * Static helpers that build dialogs for help links, the policy, a risk warning, the subscription
 * check and Facebook email permission grants and revokes. Every link helper ends in
 * startWebActivity, which opens WebActivity with a URL and a page title. The subscription path
 * runs in a fixed order. showPaymentDialog first needs the email permission, then fetches the
 * email through a Graph request and stores it in Settings. It then calls refreshSubscription,
 * which checks the server on a background thread and offers subscribe, manage or refresh. The
 * grant and revoke dialogs open each other from their negative buttons. The login and permission
 * helpers cast the Context to Activity, so callers must pass an Activity.
 */
package com.welrilix.blu.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.welrilix.blu.ManageAccountsActivity;
import com.welrilix.blu.R;
import com.welrilix.blu.WebActivity;
import com.welrilix.blu.helper.Permission;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.helper.User;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.server.Response;
import com.welrilix.blu.subscription.Subscription;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Dialog {

    /**
     * Each of the three buttons routes to a different page through the goto helpers, so one dialog
     * covers the Facebook page, the website and the blog.
     */
    public static void showHelp(final Context context) {
        new MaterialDialog.Builder(context)
                .title("Help")
                .content("Contact the developer and join other users on app " +
                        "Facebook Page.\nLearn more about app features and " +
                        "how to use them from app website or blog.")
                .positiveText("FACEBOOK")
                .negativeText("WEBSITE")
                .neutralText("BLOG")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        gotoFacebook(context);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        gotoWebsite(context);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        gotoBluBlog(context);
                    }
                }).show();
    }

    /**
     * Each goto helper reads its URL from string resources and passes it, with a fixed page title,
     * to startWebActivity, so changing a destination means editing the resource rather than this
     * code.
     */
    public static void gotoFacebook(Context context) {
        startWebActivity(context, context.getResources().getString(R.string.fb_page_link), "Facebook");
    }

    public static void gotoYouTube(Context context) {
        startWebActivity(context, context.getResources().getString(R.string.learn_more_url), "YouTube");
    }

    public static void gotoWebsite(Context context) {
        startWebActivity(context, context.getResources().getString(R.string.website_url), "Website");
    }

    public static void gotoBluBlog(Context context) {
        startWebActivity(context, context.getResources().getString(R.string.blu_blog_url), "Blog");
    }

    /**
     * The tutorial is the main action, and HELP chains into showHelp, which opens a second dialog.
     */
    public static void showGotoYoutubeDialog(final Context context) {
        new MaterialDialog.Builder(context)
                .content("Watch YouTube tutorial on how to set up and use BLU")
                .negativeText("HELP")
                .neutralText("BLOG")
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        gotoYouTube(context);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showHelp(context);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        gotoBluBlog(context);
                    }
                }).show();
    }

    /**
     * Without the email permission this only shows the request prompt and returns. The user has to
     * start the check again after granting it.
     */
    public static void showPaymentDialog(final Context context) {
        if (Permission.isPermissionApproved(context, R.string.perm_email)) {
            // The progress dialog is indeterminate and cancelable, so the user can close it while
            // the request keeps running. Every branch below dismisses it.
            final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                    .progress(true, 100)
                    .content("fetching email...")
                    .cancelable(true)
                    .build();

            progressDialog.show();

            // Without a current profile there is no id to query, so the else branch resets the
            // subscription and asks the user to log in.
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                // Queries the profile's node with the fields from getFieldsAsBundle. The callback
                // runs only after the asynchronous request completes.
                new GraphRequest(AccessToken.getCurrentAccessToken(),
                        Profile.getCurrentProfile().getId(),
                        getFieldsAsBundle(),
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(final GraphResponse response) {
                                // A Graph error skips parsing and resets the subscription, so a
                                // failed fetch does not keep earlier subscription data.
                                if (response.getError() == null) {
                                    try {
                                        // optString yields an empty string when the email field is
                                        // absent, for example when the account has no email, and
                                        // the length check below treats that as missing.
                                        String email = response.getJSONObject().optString("email");
                                        progressDialog.dismiss();

                                        // Requires more than three characters, so "" or "a@b" fall
                                        // into the else branch and reset the subscription.
                                        if (email != null && email.length() > 3) {
                                            // The profile is checked again because login state can
                                            // change while the request is in flight. Only with a
                                            // live profile is the email saved and the refresh
                                            // started.
                                            if (Profile.getCurrentProfile() != null) {
                                                Settings.setEmail(context, email);
                                                refreshSubscription(context, email);
                                            }
                                            else {
                                                Notification.toast(context, "Login with Facebook");
                                                Subscription.reset(context);
                                            }
                                        }
                                        else {
                                            Notification.toast(context, "Please set up email for your Facebook account");
                                            Subscription.reset(context);
                                        }
                                    } catch (Exception e) {
                                        // A parsing failure, such as a null JSON body, dismisses
                                        // the spinner and resets the subscription like the other
                                        // failure paths.
                                        progressDialog.dismiss();
                                        e.printStackTrace();
                                        Subscription.reset(context);
                                    }
                                }
                                else {
                                    progressDialog.dismiss();
                                    Notification.toast(context, "Failed. Try again");
                                    Subscription.reset(context);
                                }
                            }
                        }).executeAsync();
            }
            else {
                progressDialog.dismiss();
                Notification.toast(context, "Login with Facebook");
                Subscription.reset(context);
            }
        }
        else {
            // The permission is missing, so this prompts the user, and that prompt's OK button
            // starts a login that requests it.
            showRequestPermissionDialog(context);
        }
    }

    /**
     * Limits the Graph response to id, name, email and link. The callback reads only email.
     */
    private static Bundle getFieldsAsBundle() {
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,link");

        return parameters;
    }

    private static void showRequestPermissionDialog(final Context context) {
        new MaterialDialog.Builder(context)
                .content("Allow BLU to access your Facebook email")
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        requestPermission(context);
                    }
                })
                .show();
    }

    /**
     * Runs the login again with the email read permission taken from resources. The cast throws
     * ClassCastException if the context is not an Activity.
     */
    private static void requestPermission(final Context context) {
        List<String> permissions = new ArrayList<>();
        permissions.add(context.getResources().getString(R.string.perm_email));
        LoginManager.getInstance().logInWithReadPermissions((Activity) context,
                permissions);

        // Refreshes the cached access token so later isPermissionApproved checks can see a newly
        // granted permission.
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    /**
     * REFRESH in the result dialog calls this method again, which builds a new progress dialog and
     * a new status dialog each time.
     */
    public static void refreshSubscription(final Context context, final String email) {
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .progress(true, 100)
                .content("Checking...")
                .build();

        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker.
        // The three fields carry the results from the worker to the UI step.
        new AsyncTask(){
            private Subscription subscription;
            private Response response = null;
            private User user = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // The network refresh runs first, and getSubscription is read after it so that it
                // reflects what the refresh stored.
                response = Subscription.refresh(context, email);
                subscription = Subscription.getSubscription(context);
                // If the response holds no parseable user, user stays null, and the positive
                // button then falls back to GO PRO.
                try {
                    user = User.fromJsonObject(response.getJsonObject());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                dialog.dismiss();

                // A null response gives a generic failure toast. Otherwise the server's error
                // message is shown whatever it contains, so a success also produces a toast.
                if (response == null) {
                    Notification.toast(context, "Failed. Try again");
                }
                else {
                    Notification.toast(context, response.getErrorMessage());
                }

                // The subscription alone decides whether a status dialog appears. Type 0 is shown
                // as having no active subscription.
                if (subscription != null) {
                    if (context != null) {
                        try {
                            // Any exception while building or showing the dialog is caught and
                            // ignored, and no status dialog appears in that case.
                            new MaterialDialog.Builder(context)
                                    .content(subscription.getType() == 0 ? "You have no active " +
                                            "subscription. GO PRO to get ads free version and unlimited " +
                                            "access to all features." : subscription.getInfo())
                                    .positiveText(subscription.getType() != 0 && user != null ? (user.isTrial() ? "GO PRO" : "MANAGE") : "GO PRO")
                                    .negativeText("REFRESH")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            // Routing follows the button label. Type 0 or a
                                            // missing user goes to the subscription page, and so
                                            // does a trial user. Only a paid, non-trial user
                                            // reaches account management, for example type 2 with
                                            // isTrial false, which shows MANAGE and opens
                                            // ManageAccountsActivity with the subscription id.
                                            if (subscription.getType() == 0 || user == null) {
                                                startSubscriptionActivity(context, email);
                                            } else {
                                                if (user.isTrial()) {
                                                    startSubscriptionActivity(context, email);
                                                } else {
                                                    startManageAccountsActivity(context, user.getSubscriptionId(), email);
                                                }
                                            }
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            refreshSubscription(context, email);
                                        }
                                    })
                                    .show();
                        }
                        catch (Exception ex) {}
                    }
                }
                else {
                    Notification.toast(context, "Failed. Try again");
                }
            }
        }.execute();
    }

    /**
     * ManageAccountsActivity has to read these extras with exactly the same key strings.
     */
    private static void startManageAccountsActivity(Context context, String subscriptionId, String email) {
        Intent intent = new Intent(context, ManageAccountsActivity.class);
        intent.putExtra("manage accounts admin email", email);
        intent.putExtra("manage accounts transaction id", subscriptionId);
        context.startActivity(intent);
    }

    private static void startSubscriptionActivity(Context context, String email) {
        final String SUBSCRIPTION_LINK = context.getResources().getString(R.string.subscription_url);
        String link = null;
        try {
            // UTF-8 is a charset every Java runtime supports, so the catch is not expected to run.
            // The link is null only if it does.
            link = SUBSCRIPTION_LINK + URLEncoder.encode(Profile.getCurrentProfile().getName().trim().replace(".com", "_com"), "UTF-8") +
                    "/" + URLEncoder.encode(email.trim().replace(".com", "_com"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (link != null) {
            startWebActivity(context, link, "Subscription");
        }
        else {
            Notification.toast(context, "Unable to generate subscription url. Try again");
        }
    }

    /**
     * Every page in this class opens through these two extras, including non-payment pages, which
     * still use the "payment link" key.
     */
    private static void startWebActivity(final Context context, String link, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("payment link", link);
        intent.putExtra("page title", title);
        context.startActivity(intent);
    }

    /**
     * The title and text come from resources, and HELP chains to showHelp.
     */
    public static void showPolicy(final Context context) {
        new MaterialDialog.Builder(context)
                .title(R.string.action_policy)
                .content(R.string.policy_info)
                .negativeText("HELP")
                .positiveText(R.string.ok)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showHelp(context);
                    }
                })
                .show();
    }

    /**
     * The single checkbox item lets the user suppress this warning through Settings.
     */
    public static void showRisk(final Context context) {
        new MaterialDialog.Builder(context)
                .title("Warning!")
                .content("This application has been optimized to reduce chances of Facebook restrictions on your account. \n" +
                        "However, developers shall not be held responsible for any action taken against you or your account by " +
                        "Facebook, individuals, groups or state.\n" +
                        "Practise moderate and responsible posting and commenting.")
                .items(new String[]{"Never show this again"})
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Index 0 is the only item, so finding it among the selected indices
                        // stores false. Leaving it unchecked writes nothing, so this dialog never
                        // sets the flag back to true.
                        for (int i = 0; i < which.length; i++) {
                            if (which[i] == 0) {
                                Settings.setShowRiskDialog(context, false);
                                break;
                            }
                        }
                        return false;
                    }
                })
                .negativeText("HELP")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showHelp(context);
                    }
                })
                .positiveText("OK")
                .show();
    }

    /**
     * Offers the email permission for revocation only when it is approved. With nothing approved
     * it shows a toast and no dialog.
     */
    public static void showRevokePermissionsDialog(final Context context) {
        Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            Notification.toast(context, "Login with Facebook");
        }
        else {
                List<Permission> permList = new ArrayList<>();

                if (Permission.isPermissionApproved(context, R.string.perm_email)) {
                    permList.add(new Permission("Read Facebook email", context.getResources().getString(R.string.perm_email), true));
                }

                if (permList.size() == 0) {
                    Notification.toast(context, "BLU has no permissions granted");
                }
                else {
                    // A "None" row is inserted at index 0 and preselected, so list indices match
                    // the dialog rows. With email approved, the rows are "None" and "Read Facebook
                    // email", and picking row 1 revokes the email permission.
                    permList.add(0, new Permission("None", "no_perm", true));
                    String[] perms = new String[permList.size()];
                    for (int i = 0; i < permList.size(); i++) {
                        perms[i] = permList.get(i).getTitle();
                    }

                    final String[] permissions = perms;
                    final List<Permission> permissionList = permList;

                    new MaterialDialog.Builder(context)
                            .content("Select permission to revoke: ")
                            .items(permissions)
                            .positiveText("REVOKE")
                            .negativeText("GRANT")
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    showGrantPermissionsDialog(context);
                                }
                            })
                            .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // Row 0 is the "None" placeholder, so only a real permission
                                    // row triggers a revoke.
                                    if (which != 0) {
                                        revokePermission(context, permissionList.get(which));
                                    }
                                    return false;
                                }
                            }).show();
                }
        }
    }

    /**
     * Sends a DELETE to /me/permissions with the parameters from Permission.getParameters and
     * reports the outcome from the response's "success" flag.
     */
    private static void revokePermission(final Context context, final Permission permission) {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                .content("Revoking \"" + permission.getTitle() + "\"")
                .progress(true, 100).show();

        // Logs the path with the permission name appended, although the request itself goes to
        // /me/permissions with the name in the parameters.
        Notification.log("Permission Url", "/me/permissions/" + permission.getPerm());

        new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/me/permissions",
                Permission.getParameters(permission.getPerm()),
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(final GraphResponse response) {
                        // The spinner is dismissed before any outcome is checked, so no branch
                        // leaves it showing.
                        progressDialog.dismiss();

                        Notification.log("Permission Results", response.toString());

                        // A missing JSON body and a "success" value of false lead to the same
                        // failure toast.
                        if (response != null && response.getJSONObject() != null) {
                            if (response.getJSONObject().optBoolean("success")) {
                                Notification.toast(context, "Successful");
                            }
                            else {
                                Notification.toast(context, "Failed. Try again");
                            }
                        }
                        else {
                            Notification.toast(context, "Failed. Try again");
                        }

                        // Refreshing after the DELETE completes lets the cached permission set
                        // reflect the revoke. The refresh after executeAsync runs at once, before
                        // the request finishes.
                        AccessToken.refreshCurrentAccessTokenAsync();
                    }
                }).executeAsync();

        AccessToken.refreshCurrentAccessTokenAsync();
    }

    /**
     * Same layout as the revoke dialog, but it lists the email permission whether or not it is
     * already granted. Its negative button switches to the revoke dialog.
     */
    public static void showGrantPermissionsDialog(final Context context) {
        Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            Notification.toast(context, "Login with Facebook");
        }
        else {
            List<Permission> permList = new ArrayList<>();

            //Read Facebook email
            permList.add(new Permission("Read Facebook email", context.getResources().getString(R.string.perm_email), true));

            if (permList.size() == 0) {
                Notification.toast(context, "BLU has no permissions required");
            }
            else {
                // The "None" row at index 0 keeps the dialog rows aligned with list indices, as in
                // the revoke dialog, and is the default selection.
                permList.add(0, new Permission("None", "no_perm", true));
                String[] perms = new String[permList.size()];
                for (int i = 0; i < permList.size(); i++) {
                    perms[i] = permList.get(i).getTitle();
                }

                final String[] permissions = perms;
                final List<Permission> permissionList = permList;

                new MaterialDialog.Builder(context)
                        .content("Select permission to grant: ")
                        .items(permissions)
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Row 0 grants nothing, and any other row starts a login for that
                                // entry's permission name.
                                if (which != 0) {
                                    requestPermission(context, permissionList.get(which));
                                }
                                return false;
                            }
                        })
                        .positiveText("GRANT")
                        .negativeText("REVOKE")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                showRevokePermissionsDialog(context);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Picks read or publish login from isRead. Every entry built in this class is a read
     * permission, so the publish branch is not reached from here. Like the other overload, it
     * needs an Activity context.
     */
    private static void requestPermission(final Context context, final Permission permission) {
        List<String> permissions = new ArrayList<>();
        permissions.add(permission.getPerm());
        if (permission.isRead()) {
            LoginManager.getInstance().logInWithReadPermissions((Activity) context,
                    permissions);
        }
        else {
            LoginManager.getInstance().logInWithPublishPermissions((Activity) context,
                    permissions);
        }

        // Refreshes the token so a later permission check sees the updated grant.
        AccessToken.refreshCurrentAccessTokenAsync();
    }
}
