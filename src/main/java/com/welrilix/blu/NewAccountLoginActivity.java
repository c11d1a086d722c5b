/*
 * Lets the user sign in with Facebook, read the account's email through a Graph request, check
 * that email's subscription with the server, and hand the email back to the calling activity as a
 * result. onCreate sets up the SDK and trackers, builds the views, reads connectivity, registers a
 * connectivity receiver and then logs out any current Facebook session, so each visit starts
 * signed out. The token and profile trackers, the connectivity receiver, the login callback and
 * the image click all redraw the header through resetToolbar, which works from the current
 * AccessToken, the current Profile and the shared isOnline flag. Tapping continue runs fetchEmail,
 * then showPaymentDialog and its Graph request, then refreshSubscription's background server call,
 * and finally addEmailAccount, which sets the result and finishes.
 */
package com.welrilix.blu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu.fragment.dialog.Dialog;
import com.welrilix.blu.helper.Permission;
import com.welrilix.blu.helper.PostSettings;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.helper.User;
import com.welrilix.blu.helper.Utils;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.server.Response;
import com.welrilix.blu.server.Server;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NewAccountLoginActivity extends BaseActivity
        implements View.OnClickListener {

    //RESULTS
    public static final int GET_EMAIL = 791;

    public static final String EMAIL = "new account email";

    //VIEWS
    private FloatingActionButton fabContinue;
    private FloatingActionButton fabSettings;
    private CircularImageView ivImage;
    private TextView tvName;
    private TextView tvStatus;

    //FACEBOOK
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;

    //OTHERS
    private boolean isOnline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initialise(), because initialise registers facebookCallback with the
        // callbackManager that is created here.
        initialiseFb();

        setContentView(R.layout.activity_new_account_login);

        initialise();

        animateFab();

        // Only the mobile and wifi connection types count as online; any other value of
        // getConnectivityStatus leaves isOnline false.
        isOnline = Utils.getConnectivityStatus(this) == Utils.TYPE_MOBILE
                || Utils.getConnectivityStatus(this) == Utils.TYPE_WIFI;
        // Needs both the views from initialise() and the isOnline value computed just above, so it
        // has to come after them.
        resetToolbar();

        registerReceiver(mConnReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        // Clears the current Facebook token and profile, so the screen opens in the signed-out
        // state. The trackers started in initialiseFb see this change and redraw through
        // resetToolbar.
        LoginManager.getInstance().logOut();
    }

    /**
     * Plays a 1500 ms bounce on the continue button. It is called from onCreate, onResume and the
     * end of every resetToolbar, and any animation exception is only printed.
     */
    public void animateFab() {
        try {
            YoYo.with(Techniques.BounceIn)
                    .duration(1500)
                    .playOn(fabContinue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        animateFab();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the login activity's result to the Facebook CallbackManager; without this the
        // LoginButton flow never reaches facebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_account_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_help:
                Dialog.showHelp(this);
                result = true;
                break;


            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Stops both listeners; after this, token and profile changes no longer call
            // resetToolbar. Exceptions here are ignored.
            accessTokenTracker.stopTracking();
            profileTracker.stopTracking();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // the call is wrapped in a try block.
            unregisterReceiver(mConnReceiver);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    private void initialiseFb() {

        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        // Both trackers react to any change of the current token or profile, including the logout
        // in onCreate and a new login, by redrawing the header.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                resetToolbar();
            }
        };

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile newProfile) {

                resetToolbar();

            }
        };
        accessTokenTracker.startTracking();
        profileTracker.startTracking();

    }

    private void initialise() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Add account");

        fabContinue = (FloatingActionButton) findViewById(R.id.fab_continue);
        fabContinue.setOnClickListener(this);
        fabSettings = (FloatingActionButton) findViewById(R.id.fab_settings);
        fabSettings.setOnClickListener(this);

        tvName = (TextView) findViewById(R.id.tv_name);
        tvStatus = (TextView) findViewById(R.id.tv_status);

        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);

        List<String> permissions = new ArrayList<>();
        // The only read permission requested at login is the email permission, whose name is
        // stored in a string resource; showPaymentDialog later checks the same resource.
        permissions.add(getResources().getString(R.string.perm_email));

        loginButton.setReadPermissions(permissions);
        loginButton.registerCallback(callbackManager,
                facebookCallback);
        // Uses the native Facebook app, with a web fallback, when the stored login option equals
        // OPTION_LOGIN_NATIVE; any other option value forces a web-only login.
        loginButton.setLoginBehavior(PostSettings.getOption(this, PostSettings.OPTION_LOGIN) == PostSettings.OPTION_LOGIN_NATIVE
                ? LoginBehavior.NATIVE_WITH_FALLBACK
                : LoginBehavior.WEB_ONLY);

        ivImage = (CircularImageView) findViewById(R.id.image);
        ivImage.setOnClickListener(new CustomOnClickListener());

    }

    /**
     * Chooses one of four header states. Logged in with a profile gives the name, "online", the
     * accent colour and the 384x384 profile picture. Logged in without a profile changes nothing.
     * Logged out with a profile gives the name, "offline" and the light accent colour. Logged out
     * with no profile gives "User", "offline", the light accent and the inactive icon. For
     * example, a token with isOnline false makes isLoggedIn false, so the header shows the profile
     * name as "offline".
     */
    private void resetToolbar() {
        if (isLoggedIn()) {
            if (isProfiled()) {
                tvName.setText(Profile.getCurrentProfile().getName());
                tvStatus.setText("online");
                fabContinue.setColorNormalResId(R.color.accent);

                Picasso.with(this)
                        .load(Profile.getCurrentProfile()
                                .getProfilePictureUri(384, 384))
                        .placeholder(R.drawable.ic_action_account_circle_active)
                        .error(R.drawable.ic_action_account_circle_active)
                        .into(ivImage);

            }

        } else {
            if (isProfiled()) {
                tvName.setText(Profile.getCurrentProfile().getName());
                tvStatus.setText("offline");
                fabContinue.setColorNormalResId(R.color.accent_light);

            } else {
                tvName.setText("User");
                tvStatus.setText("offline");
                fabContinue.setColorNormalResId(R.color.accent_light);
                // If Picasso fails, or if the view was never found, the view is looked up again
                // and the inactive icon is set directly.
                if (ivImage != null) {
                    try {
                        Picasso.with(this)
                                .load(R.drawable.ic_action_account_circle_inactive)
                                .into(ivImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            ivImage = (CircularImageView) findViewById(R.id.image);
                            ivImage.setImageResource(R.drawable.ic_action_account_circle_inactive);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    try {
                        ivImage = (CircularImageView) findViewById(R.id.image);
                        ivImage.setImageResource(R.drawable.ic_action_account_circle_inactive);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        animateFab();

    }

    private boolean isProfiled() {

        return Profile.getCurrentProfile() != null;
    }

    /**
     * True only when a token exists and the device is online.
     */
    private boolean isLoggedIn() {

        return AccessToken.getCurrentAccessToken() != null && isOnline;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_continue:

                // The checks run in order: offline first, then not logged in, then logged in with
                // a profile, which goes on to fetch the email. Logged in without a profile only
                // redraws the header.
                if (!isOnline) {
                    Notification.toast(this, "Check network connection");
                    resetToolbar();
                } else if (!isLoggedIn()) {
                    Notification.toast(this, "Login with Facebook");
                    resetToolbar();
                } else if (isLoggedIn() && isProfiled()) {
                    fetchEmail();
                } else {
                    resetToolbar();
                }


                break;
            default:
                break;
        }

    }

    private void fetchEmail() {

        showPaymentDialog(this);

    }

    /**
     * If the email permission has not been granted, it only shows the request dialog. Otherwise it
     * shows a cancelable progress dialog and sends an asynchronous GET for the current profile id.
     * The callback dismisses the dialog on each path and, when an email comes back, passes it on
     * to refreshSubscription.
     */
    public void showPaymentDialog(final Context context) {


        if (Permission.isPermissionApproved(context, R.string.perm_email)) {

            final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                    .progress(true, 100)
                    .content("fetching email...")
                    .cancelable(true)
                    .build();
            progressDialog.show();

            if (Profile.getCurrentProfile() != null) {
                GraphRequest getInfoReq = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        Profile.getCurrentProfile().getId(),
                        getFieldsAsBundle(),
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                if (response.getError() == null) {
                                    try {
                                        // optString returns an empty string when the field is
                                        // missing, so the length > 3 check below is what catches
                                        // an account that has no email. For example, "" has length
                                        // 0, which leads to the set-up-email toast.
                                        String email = response.getJSONObject().optString("email");
                                        progressDialog.dismiss();
                                        if(email != null && email.length() > 3) {
                                            // The profile is checked again because the user may
                                            // have logged out while the request was in flight.
                                            if (Profile.getCurrentProfile() != null) {
                                               refreshSubscription(context, email);
                                            } else {
                                                Notification.toast(context, "Login with Facebook");
                                            }
                                        }
                                        else {
                                            Notification.toast(context, "Please set up email for your Facebook account");
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Notification.toast(context, "Unknown error. Try again");
                                    }

                                } else {
                                    progressDialog.dismiss();
                                    Notification.toast(context, "Failed. Try again");
                                }


                            }
                        }
                );
                getInfoReq.executeAsync();
            } else {
                progressDialog.dismiss();
                Notification.toast(context, "Login with Facebook");
            }


        } else {
            showRequestPermissionDialog(context);
        }

    }

    private Bundle getFieldsAsBundle(){
        Bundle parameters = new android.os.Bundle();
        // Requests id, name, email and link, although only email is read from the response.
        parameters.putString("fields", "id,name,email,link");
        return parameters;
    }

    private void showRequestPermissionDialog(final Context context) {
        new MaterialDialog.Builder(context)
                .content("Allow BLU to access your Facebook email")
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Only the positive button starts the permission request; dismissing the
                        // dialog does nothing.
                        requestPermission(context);
                    }
                })
                .show();
    }

    private void requestPermission(Context context) {
        List<String> permissions = new ArrayList<>();
        permissions.add(context.getResources().getString(R.string.perm_email));
        // The cast requires the context to be an Activity. The token refresh below starts right
        // away and does not wait for this login to finish.
        LoginManager.getInstance().logInWithReadPermissions((Activity) context ,permissions);
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    /**
     * Shows a non-cancelable progress dialog and runs the server lookup for the email on a
     * background thread. On return it dismisses the dialog, shows a toast and, if a User was
     * parsed, offers ADD, which returns the email, or REFRESH, which calls this method again with
     * the same email.
     */
    public void refreshSubscription(final Context context, final String email) {

        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .progress(true, 100)
                .content("Checking...")
                .build();

        new AsyncTask() {

            // These task fields carry the background results over to onPostExecute on the UI
            // thread.
            private Response response = null;
            private User user = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                response = Server.getPayment(email);

                try {
                    // A null response makes getJsonObject throw; the exception is caught here and
                    // user stays null, so onPostExecute shows the failure toast.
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

                if(response == null){
                    Notification.toast(context, "Failed. Try again");
                }else {
                    // Whenever a response came back, its error-message text is shown as a toast,
                    // even when a user is parsed afterwards.
                    Notification.toast(context, response.getErrorMessage());
                }

                if(user != null) {
                    if(context != null) {
                        try {
                            new MaterialDialog.Builder(context)
                                    .content(user.isExpired() ? "You have no active subscription. Upgrade to get more from BLU." : user.getSubscriptionInfo())
                                    .positiveText("ADD")
                                    .negativeText("REFRESH")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            addEmailAccount(email);
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            refreshSubscription(context, email);
                                        }
                                    })
                                    .show();
                        }catch(Exception e){

                        }

                    }
                }else{
                    Notification.toast(context, "Failed. Try again");
                }

            }
        }.execute();
    }

    /**
     * Puts the email under EMAIL, sets GET_EMAIL as the result code and closes the screen.
     */
    private void addEmailAccount(String email) {

        Intent intent = new Intent();
        intent.putExtra(EMAIL, email);
        setResult(GET_EMAIL, intent);
        finish();
    }

    private void startWebActivity(Context context, String link, String title) {
        Intent i = new Intent(context, WebActivity.class);
        i.putExtra("payment link", link);
        i.putExtra("page title", title);
        context.startActivity(i);
    }

    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            // A successful login passes null to Settings.setEmail before redrawing the header.
            Settings.setEmail(NewAccountLoginActivity.this, null);
            resetToolbar();

        }

        @Override
        public void onCancel() {
            resetToolbar();
            Notification.toast(NewAccountLoginActivity.this, "Cancelled");
        }

        @Override
        public void onError(FacebookException error) {
            resetToolbar();
            Notification.toast(NewAccountLoginActivity.this, "Check network connection");
        }
    };

    @Override
    public void onBackPressed() {

        // Leaving the screen is blocked until a Facebook profile exists; because onCreate logs
        // out, the user has to log in during this visit.
        if(Profile.getCurrentProfile() == null){
            new MaterialDialog.Builder(this)
                    .content("You must login a Facebook account before exiting")
                    .positiveText("OK")
                    .show();
        }else{
            super.onBackPressed();
        }

    }

    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_NO_CONNECTIVITY is true when no network is left. If the extra is missing, the
            // default of false marks the device as online.
            isOnline = !intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            resetToolbar();
        }
    };

    private class CustomOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Tapping the image redraws the header, and tapping R.id.image redraws it a second
            // time.
            resetToolbar();
            switch (view.getId()) {
                case R.id.image:
                    resetToolbar();
                    break;
                default:
                    break;
            }

        }
    }
}
