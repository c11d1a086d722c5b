/*
 * Builds and shows the app's MaterialDialog screens and routes their buttons to Facebook login,
 * Graph API calls and in-app activities. The help, policy and feature-limit dialogs lead either to
 * a WebActivity page or into the payment path. In that path, showPaymentDialog reads the Facebook
 * email through a Graph request and hands it to refreshSubscription. Its background task fetches
 * subscription data and then offers either a subscription web page or ManageAccountsActivity. The
 * grant and revoke dialogs list Facebook permissions, link to each other through their negative
 * button, and end in a LoginManager request or a Graph DELETE. No state is kept between calls:
 * each method takes the Context it needs, and the permission paths cast that Context to an
 * Activity.
 */
package com.welrilix.blu_user.fragment.dialog;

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
import com.welrilix.blu_user.R;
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

/**
 * Holds only static methods and no fields, so every dialog is built fresh from the Context passed
 * in, and the button callbacks capture that Context for use after the dialog is shown.
 */
public class Dialog {


    /**
     * Offers three exits from one dialog, each opening a new WebActivity through startWebActivity:
     * positive opens the Facebook page, negative the website and neutral the blog. showPolicy's
     * HELP button also leads here.
     */
    public static void showHelp(final Context context) {
        new MaterialDialog.Builder(context)
                .title("Help")
                .content("Contact the developer and join other users on app Facebook Page.\nLearn more about app " +
                        "features and how to use them from app website or blog.")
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
     * Reads the target link from string resources on each call; the second argument becomes the
     * "page title" extra passed to WebActivity.
     */
    public static void gotoFacebook(final Context context) {
        startWebActivity(context, context.getResources().getString(R.string.fb_page_link), "Facebook");
    }

    public static void gotoYouTube(final Context context) {
        startWebActivity(context, context.getResources().getString(R.string.learn_more_url), "YouTube");
    }

    public static void gotoWebsite(final Context context) {
        startWebActivity(context, context.getResources().getString(R.string.website_url), "Website");
    }

    public static void gotoBluBlog(final Context context) {
        startWebActivity(context, context.getResources().getString(R.string.blu_blog_url), "Blog");
    }

    /**
     * Entry point of the payment flow. Without the email permission, checked by its resource id,
     * the method only asks for that permission. Nothing here resumes the flow after the login, so
     * the caller must invoke this method again once the permission is granted.
     */
    public static void showPaymentDialog(final Context context) {
        if (Permission.isPermissionApproved(context, R.string.perm_email)) {
            // progress(true, 100) gives an indeterminate spinner. Every branch below dismisses it,
            // whether the Graph call fails, throws, finds no email or finds no profile.
            final MaterialDialog progressDialog = new MaterialDialog.Builder(context).progress(true, 100)
                    .content("fetching email...").cancelable(true)
                    .build();
            progressDialog.show();

            // A current profile is required because the request targets the profile id; without
            // one, the path ends by toasting and calling Subscription.reset.
            if (Profile.getCurrentProfile() != null) {
                GraphRequest request = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        Profile.getCurrentProfile().getId(),
                        getFieldsAsBundle(),
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                // A Graph error, a thrown exception and a missing email all end in
                                // Subscription.reset, so any failure to obtain an email has the
                                // same outcome as having none.
                                if (response.getError() == null) {
                                    try {
                                        // optString returns an empty string rather than null when
                                        // "email" is absent, so the length test below is what
                                        // catches a missing email; for example "" has length 0 and
                                        // takes the toast-and-reset branch.
                                        String email = response.getJSONObject().optString("email");
                                        progressDialog.dismiss();
                                        // Any value of three characters or fewer is treated as no
                                        // email set.
                                        if (email == null || email.length() <= 3) {
                                            Notification.toast(context, "Please set up email for your Facebook account");
                                            Subscription.reset(context);
                                        } else if (Profile.getCurrentProfile() != null) {
                                            Settings.setEmail(context, email);
                                            refreshSubscription(context, email);
                                        } else {
                                            Notification.toast(context, "Login with Facebook");
                                            Subscription.reset(context);
                                        }
                                    } catch (Exception e) {
                                        progressDialog.dismiss();
                                        e.printStackTrace();
                                        Subscription.reset(context);
                                    }
                                } else {
                                    progressDialog.dismiss();
                                    Notification.toast(context, "Failed. Try again");
                                    Subscription.reset(context);
                                }
                            }
                        });
                request.executeAsync();

            } else {
                progressDialog.dismiss();
                Notification.toast(context, "Login with Facebook");
                Subscription.reset(context);
            }
        } else {
            showRequestPermissionDialog(context);
        }
    }

    /**
     * Asks for id, name, email and link in one Graph call, though the callback reads only "email".
     */
    private static Bundle getFieldsAsBundle() {
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,link");
        return parameters;
    }

    /**
     * OK starts a Facebook login for the email permission; dismissing the dialog does nothing.
     */
    private static void showRequestPermissionDialog(final Context context) {
        new MaterialDialog.Builder(context)
                .content("Allow BLU to access your Facebook email")
                .positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                requestPermission(context);
            }
        }).show();
    }

    /**
     * The context must be an Activity because the LoginManager call takes one; any other Context
     * throws ClassCastException at the cast. The token refresh is issued right after the login
     * starts, not after it finishes.
     */
    private static void requestPermission(Context context) {
        List<String> permissions = new ArrayList<>();
        permissions.add(context.getResources().getString(R.string.perm_email));
        LoginManager.getInstance().logInWithReadPermissions((Activity) context, permissions);
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    /**
     * Shows a spinner, then calls Subscription.refresh with the email on a background thread. Back
     * on the main thread it toasts the server message and opens a result dialog. That dialog's
     * REFRESH button calls this method again, so each refresh starts a new task and a new dialog.
     */
    public static void refreshSubscription(final Context context, final String email) {
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .progress(true, 100)
                .content("Checking...")
                .build();

        new AsyncTask() {

            // These fields carry results from doInBackground to onPostExecute. AsyncTask runs the
            // two methods on different threads but in that order, so the post step sees what the
            // background step wrote.
            private Response response = null;
            private Subscription subscription;
            private User user = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // These calls run here rather than on the main thread. getSubscription is read
                // only after refresh has returned.
                response = Subscription.refresh(context, email);
                subscription = Subscription.getSubscription(context);

                try {
                    // If refresh returned null, getJsonObject throws a NullPointerException that
                    // this catch absorbs, leaving user null. The result dialog then offers GO PRO
                    // instead of MANAGE.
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
                // A null response gets a generic failure toast; otherwise the server's error
                // message is shown as is.
                if (response == null) {
                    Notification.toast(context, "Failed. Try again");
                } else {
                    Notification.toast(context, response.getErrorMessage());
                }

                // Without a subscription object, no result dialog appears, only the failure toast.
                if (subscription != null) {
                    if (context != null) {
                        // The button label and the positive action follow the same rule:
                        // subscription type 0, a null user or a trial user gives GO PRO and the
                        // subscription web page, and anything else gives MANAGE. For example, type
                        // 2 with a non-trial user shows subscription.getInfo() and opens
                        // ManageAccountsActivity with that user's subscription id. The empty catch
                        // means a failure to show the dialog leaves only the toast.
                        try {
                            // Subscription type 0 means no active subscription
                            new MaterialDialog.Builder(context)
                                    .content(subscription.getType() == 0 ?
                                            "You have no active subscription. GO PRO to get ads free version and unlimited access to all features." :
                                            subscription.getInfo())
                                    .positiveText(subscription.getType() == 0 || user == null ?
                                            "GO PRO" :
                                            user.isTrial() ?
                                                    "GO PRO" : "MANAGE")
                                    .negativeText("REFRESH").onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Mirrors the label rule above; change both together, or the
                                    // button text and its action will disagree.
                                    if (subscription.getType() == 0 || user == null) {
                                        startSubscriptionActivity(context, email);
                                    } else if (user.isTrial()) {
                                        startSubscriptionActivity(context, email);
                                    } else {
                                        startManageAccountsActivity(context, user.getSubscriptionId(), email);
                                    }
                                }
                            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    refreshSubscription(context, email);
                                }
                            }).show();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    Notification.toast(context, "Failed. Try again");
                }
            }
        }.execute();
    }

    /**
     * Passes the email and subscription id under extra keys that contain spaces, and the receiving
     * activity must read exactly these key strings.
     */
    private static void startManageAccountsActivity(Context context, String subscriptionId, String email) {
        Intent intent = new Intent(context, ManageAccountsActivity.class);
        intent.putExtra("manage accounts admin email", email);
        intent.putExtra("manage accounts transaction id", subscriptionId);
        context.startActivity(intent);
    }

    private static void startSubscriptionActivity(Context context, String email) {
        String SUBSCRIPTION_LINK = context.getResources().getString(R.string.subscription_url);
        String link = null;
        try {
            link = SUBSCRIPTION_LINK +
                    URLEncoder.encode(Profile.getCurrentProfile().getName().trim().replace(".com", "_com"), "UTF-8") +
                    "/" +
                    URLEncoder.encode(email.trim().replace(".com", "_com"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Only UnsupportedEncodingException is caught. Java platforms must support UTF-8, so
            // this catch and the null-link branch below are reached only if encoding fails.
            e.printStackTrace();
        }
        if (link != null) {
            startWebActivity(context, link, "Subscription");
        } else {
            Notification.toast(context, "Unable to generate subscription url. Try again");
        }
    }

    /**
     * Every web page opened from this class goes through here. The URL is always stored under
     * "payment link", even for the help pages, so WebActivity reads that one key for all of them.
     */
    private static void startWebActivity(Context context, String link, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("payment link", link);
        intent.putExtra("page title", title);
        context.startActivity(intent);
    }

    /**
     * HELP chains into showHelp, and OK just closes the dialog.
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
     * title is the caller's label for the limited feature; GO PRO enters the payment flow through
     * showPaymentDialog.
     */
    public static void showFeatureLimitedDialog(final Context context, String title) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content("This feature and many others may not be available in free version")
                .positiveText("GO PRO")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showPaymentDialog(context);
                    }
                })
                .show();
    }

    /**
     * Lists only the permissions currently approved, then adds "None" at index 0 and "All" at the
     * end. If nothing is approved, the method toasts and opens the grant dialog instead.
     */
    public static void showRevokePermissionsDialog(final Context context) {
        if (Profile.getCurrentProfile() == null) {
            Notification.toast(context, "Login with Facebook");
        } else {
            // The third Permission argument is what requestPermission(Context, Permission) reads
            // through isRead(). It is false only for posting, so that permission is requested
            // through logInWithPublishPermissions.
            final List<Permission> permList = new ArrayList<>();
            if (Permission.isPermissionApproved(context, R.string.perm_publish)) {
                permList.add(new Permission("Post to Facebook", context.getResources()
                        .getString(R.string.perm_publish), false));
            }
            if (Permission.isPermissionApproved(context, R.string.perm_posts)) {
                permList.add(new Permission("Comment on Facebook posts", context.getResources()
                        .getString(R.string.perm_posts), true));
            }
            if (Permission.isPermissionApproved(context, R.string.perm_managed_groups)) {
                permList.add(new Permission("Read Facebook groups I manage", context.getResources()
                        .getString(R.string.perm_managed_groups), true));
            }
            if (Permission.isPermissionApproved(context, R.string.perm_pages)) {
                permList.add(new Permission("Read Facebook pages", context.getResources()
                        .getString(R.string.perm_pages), true));
            }
            if (Permission.isPermissionApproved(context, R.string.perm_email)) {
                permList.add(new Permission("Read Facebook email", context.getResources()
                        .getString(R.string.perm_email), true));
            }

            if (permList.size() == 0) {
                Notification.toast(context, "BLU has no permissions granted");
                showGrantPermissionsDialog(context);
            } else {
                // For example, with pages and email approved, the rows are None, Read Facebook
                // pages, Read Facebook email and All. "All" carries an empty permission name,
                // which is passed on to Permission.getParameters.
                permList.add(0, new Permission("None", "no_perm", true));
                permList.add(new Permission("All", "", true));
                String[] perms = new String[permList.size()];
                for (int i = 0; i < permList.size(); i++) {
                    perms[i] = permList.get(i).getTitle();
                }
                new MaterialDialog.Builder(context)
                        .content("Select permission to revoke: ")
                        .items(perms)
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                if (i != 0) {
                                    revokePermission(context, permList.get(i));
                                }
                                return false;
                            }
                        })
                        .positiveText("REVOKE")
                        .negativeText("GRANT")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                showGrantPermissionsDialog(context);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Sends a DELETE to /me/permissions with parameters built from the chosen permission name; the
     * logged path only records which name was chosen. Success is read from the boolean "success"
     * field, which optBoolean treats as false when it is missing.
     */
    private static void revokePermission(final Context context, Permission permission) {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                .content("Revoking \"" + permission.getTitle() + "\"")
                .progress(true, 100)
                .show();

        Notification.log("Permission Url", "/me/permissions/" + permission.getPerm());

        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/me/permissions",
                Permission.getParameters(permission.getPerm()),
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        // Dismissed first so that the spinner closes on every outcome below.
                        progressDialog.dismiss();
                        Notification.log("Permission Results", graphResponse.toString());

                        if (graphResponse != null && graphResponse.getJSONObject() != null) {
                            if (graphResponse.getJSONObject().optBoolean("success")) {
                                Notification.toast(context, "Successful");
                            } else {
                                Notification.toast(context, "Failed. Try again");
                            }
                        } else {
                            Notification.toast(context, "Failed. Try again");
                        }
                        // Refreshes the token again once the server has answered, because the
                        // refresh at the end of revokePermission runs as soon as the request is
                        // queued, before the deletion completes.
                        AccessToken.refreshCurrentAccessTokenAsync();
                    }
                });

        request.executeAsync();
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    /**
     * Lists all five permissions whether or not they are already granted, with "None" at index 0.
     * A confirmed choice goes to requestPermission(Context, Permission), and REVOKE opens the
     * revoke dialog, so the two dialogs can send the user back and forth.
     */
    public static void showGrantPermissionsDialog(final Context context) {
        if (Profile.getCurrentProfile() == null) {
            Notification.toast(context, "Login with Facebook");
        } else {
            final List<Permission> permList = new ArrayList<>();
            permList.add(new Permission("Post to Facebook", context.getResources()
                    .getString(R.string.perm_publish), false));

            permList.add(new Permission("Comment on Facebook posts", context.getResources()
                    .getString(R.string.perm_posts), true));
            permList.add(new Permission("Read Facebook groups I manage", context.getResources()
                    .getString(R.string.perm_managed_groups), true));
            permList.add(new Permission("Read Facebook pages", context.getResources()
                    .getString(R.string.perm_pages), true));
            permList.add(new Permission("Read Facebook email", context.getResources()
                    .getString(R.string.perm_email), true));
            // The list always holds five entries by this point, so the else branch is the one
            // taken.
            if (permList.size() == 0) {
                Notification.toast(context, "BLU has no permissions required");
            } else {
                permList.add(0, new Permission("None", "no_perm", true));
                String[] perms = new String[permList.size()];
                for (int i = 0; i < permList.size(); i++) {
                    perms[i] = permList.get(i).getTitle();
                }
                new MaterialDialog.Builder(context)
                        .content("Select permission to grant: ")
                        .items(perms)
                        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                            // Same index rule as in the revoke dialog: row 0 is the preselected
                            // "None" and is ignored, and any other row maps to the same position
                            // in permList.
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                if (i != 0) {
                                    requestPermission(context, permList.get(i));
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
     * Read and publish permissions go through separate LoginManager calls, chosen by isRead(). As
     * with the other overload, the Context must be an Activity, and the token refresh is issued
     * right after the login starts.
     */
    private static void requestPermission(Context context, Permission permission) {
        List<String> permissions = new ArrayList<>();
        permissions.add(permission.getPerm());
        if (permission.isRead()) {
            LoginManager.getInstance().logInWithReadPermissions((Activity) context, permissions);
        } else {
            LoginManager.getInstance().logInWithPublishPermissions((Activity) context, permissions);
        }
        AccessToken.refreshCurrentAccessTokenAsync();
    }
}
