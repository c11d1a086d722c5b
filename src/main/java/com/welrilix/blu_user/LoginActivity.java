/*
 * Runs the app's start screen: when a default Facebook app is stored, it sets up the Facebook SDK
 * with that app's id, shows a login button and a toolbar with the user's name, status and picture,
 * and from there opens settings; otherwise it shows a layout whose button opens a web page. Token
 * and profile trackers, the login callback, taps and a connectivity receiver all funnel into
 * resetToolbar, which redraws the toolbar from the current token, profile and isOnline flag. Each
 * redraw also starts a background subscription refresh and replays the continue button's bounce
 * animation. Subscription type chosen at startup sets the selection cap and banner settings.
 */
package com.welrilix.blu_user;

import android.Manifest;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.greysonparrelli.permiso.Permiso;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu.BaseActivity;
import com.welrilix.blu.SettingsActivity;
import com.welrilix.blu.WebActivity;
import com.welrilix.blu_user.fragment.dialog.Dialog;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu.helper.Permission;
import com.welrilix.blu.helper.PostSettings;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.helper.Utils;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.subscription.Subscription;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key; when its boolean is true, onCreate logs out any session left from the
     * previous Facebook app after the new app id has been applied.
     */
    public static final String IS_FACEBOOK_APP_CHANGED = "IS_FACEBOOK_APP_CHANGED";
    private FloatingActionButton fabContinue, fabSettings;
    private CallbackManager callbackManager;
    private ProfileTracker profileTracker;
    private AccessTokenTracker accessTokenTracker;
    private TextView tvName, tvStatus;
    private CircularImageView ivImage, ivImageId;
    /**
     * Set in onCreate from Utils (true only for a mobile or wifi connection) and then by
     * mConnReceiver; isLoggedIn needs it as well as a token.
     */
    private boolean isOnline = false;

    /**
     * Only the positive button goes on to request publish permission; dismissing the dialog leaves
     * permissions as they are.
     */
    private void showRequestPermissionDialog() {
        new MaterialDialog.Builder(this)
                .content("Allow BLU to post to Facebook")
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        requestPermission();
                    }
                })
                .show();
    }

    private void requestPermission() {
        List<String> permissions = new ArrayList<>();
        permissions.add(getResources().getString(R.string.perm_publish));
        // Starts a second login that asks for publish permission on top of the read permissions
        // granted by the login button.
        LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Email is cleared before resetToolbar, so the background task in checkSubscription
            // finds no email and resets the subscription instead of refreshing it.
            Settings.setEmail(LoginActivity.this, null);
            resetToolbar();
            Subscription.reset(LoginActivity.this);
            // Publish permission is requested only if the app has not already recorded it as
            // approved, so a repeat login with it granted skips the dialog.
            if (!Permission.isPermissionApproved(LoginActivity.this, R.string.perm_publish)) {
                showRequestPermissionDialog();
            }
        }

        @Override
        public void onCancel() {
            resetToolbar();
            Notification.toast(LoginActivity.this, "Check app id settings");
        }

        @Override
        public void onError(FacebookException e) {
            resetToolbar();
            Notification.toast(LoginActivity.this, "Check network connection");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permiso must hold the activity before requestAppPermissions runs, since it needs an
        // activity to request permissions.
        Permiso.getInstance().setActivity(this);
        requestAppPermissions();
        final boolean isFacebookAppChanged = getIntent().getBooleanExtra(IS_FACEBOOK_APP_CHANGED, false);
        // A stored default Facebook app picks the full login layout; without one the fallback
        // layout is shown and no trackers, callback manager or receiver are created.
        if (FacebookApp.getDefaultFacebookApp(this) != null) {
            // Must run before setContentView and initialise, because initialise registers the
            // login button with the callbackManager created here.
            initialiseFb();
            setContentView(R.layout.activity_login);
            initialise();
            // Only mobile and wifi count as online; any other connection type starts the toolbar
            // in its offline state until the receiver reports otherwise.
            this.isOnline = Utils.getConnectivityStatus(this) == Utils.TYPE_MOBILE
                    || Utils.getConnectivityStatus(this) == Utils.TYPE_WIFI;
            resetToolbar();
            registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // Example: a subscription of type 0 caps selections at 20 and turns the banner and its
            // hide dialog on; any other type raises the cap to 500 and turns both off.
            if (Subscription.getSubscription(this).getType() == 0) {
                Settings.setMaxSelections(this, 20);
                Settings.setShowBanner(this, true);
                Settings.setShowHideBannerDialog(this, true);
            } else {
                Settings.setMaxSelections(this, 500);
                Settings.setShowBanner(this, false);
                Settings.setShowHideBannerDialog(this, false);
            }

            if (isFacebookAppChanged) {
                // The SDK already uses the new app id from initialiseFb, so logging out drops the
                // token obtained under the old app and resetToolbar then shows the offline user.
                LoginManager.getInstance().logOut();
                resetToolbar();
            }
        } else {
            setContentView(R.layout.activity_login_no_app_id_set);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            FacebookSdk.sdkInitialize(getApplicationContext());
            try {
                // Failures while setting the title are printed and the fallback layout still gets
                // its button listeners.
                getSupportActionBar().setTitle(R.string.app_name_main);
            } catch (Exception e) {
                e.printStackTrace();
            }
            FButton buttonSetUpFbApp = (FButton) findViewById(R.id.button_set_up);
            buttonSetUpFbApp.setOnClickListener(this);
            fabContinue = (FloatingActionButton) findViewById(R.id.fab_continue);
            fabContinue.setOnClickListener(this);
        }
        // Runs in both branches, since each one assigns fabContinue.
        animateFab();
    }

    public void animateFab() {
        try {
            // Any exception from the animation is printed and ignored, so a missing button never
            // stops the screen from opening.
            YoYo.with(Techniques.BounceIn).duration(1500).playOn(fabContinue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestAppPermissions() {
        // Requests twelve manifest permissions in one call; when Permiso asks for a rationale, its
        // dialog is shown and the passed callback resumes the request.
        Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
            @Override
            public void onPermissionResult(Permiso.ResultSet resultSet) {

            }

            @Override
            public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                Permiso.getInstance().showRationaleInDialog("Title", "Message", null, callback);
            }
        }, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.VIBRATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        animateFab();
        // Reattaches Permiso to this activity each time it returns to the foreground.
        Permiso.getInstance().setActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result so Permiso can deliver it to the callback given in
        // requestAppPermissions.
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands login results to the Facebook callback manager, which routes them to
        // facebookCallback registered on the login button.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_help:
                Dialog.showHelp(LoginActivity.this);
                result = true;
                break;
            case R.id.action_policy:
                Dialog.showPolicy(LoginActivity.this);
                result = true;
                break;
            case R.id.action_settings:
                startSettingsActivity();
                result = true;
                break;
            default:
                // Items this menu does not handle fall back to the base class.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Tracking again after onStop, so the toolbar follows the token and profile once the
            // screen is back; in the fallback layout the trackers are null and the catch absorbs that.
            accessTokenTracker.startTracking();
            profileTracker.startTracking();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Stopping here keeps token and profile changes from redrawing the toolbar while the
            // screen is not visible; onStart resumes tracking.
            accessTokenTracker.stopTracking();
            profileTracker.stopTracking();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // In the fallback layout the receiver was never registered, so unregisterReceiver
            // throws and the catch lets onDestroy still reach super.
            unregisterReceiver(mConnReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // finish follows, so pressing back in settings does not return to this screen.
        intent.putExtra("launcher activity", 0);
        startActivity(intent);
        finish();
    }

    private void initialiseFb() {
        // SDK initialisation comes before setting the application id and creating the callback
        // manager and trackers, which rely on the initialised SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.setApplicationId(FacebookApp.getDefaultFacebookApp(this).getId());
        callbackManager = CallbackManager.Factory.create();
        // Both trackers redraw the toolbar on any change, so logins, logouts and profile loads
        // show without an explicit refresh.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                resetToolbar();
            }
        };
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                resetToolbar();
            }
        };
        // Tracking starts at creation so changes made before onStart are still caught; onStart
        // calls startTracking again.
        accessTokenTracker.startTracking();
        profileTracker.startTracking();
    }

    private void initialise() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.app_name_main);

        fabContinue = (FloatingActionButton) findViewById(R.id.fab_continue);
        fabContinue.setOnClickListener(this);

        fabSettings = (FloatingActionButton) findViewById(R.id.fab_settings);
        fabSettings.setOnClickListener(this);

        tvName = (TextView) findViewById(R.id.tv_name);
        tvStatus = (TextView) findViewById(R.id.tv_status);

        // The button asks for four read permissions; publish permission is requested separately
        // after login succeeds.
        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        List<String> permissions = new ArrayList<String>();
        permissions.add(getResources().getString(R.string.perm_email));
        permissions.add(getResources().getString(R.string.perm_pages));
        permissions.add(getResources().getString(R.string.perm_posts));
        permissions.add(getResources().getString(R.string.perm_managed_groups));
        loginButton.setReadPermissions(permissions);
        loginButton.registerCallback(callbackManager, facebookCallback);
        // Native login with web fallback is used only when the stored login option equals
        // OPTION_LOGIN_NATIVE; any other value forces web-only login.
        loginButton.setLoginBehavior(PostSettings.getOption(this, PostSettings.OPTION_LOGIN) == PostSettings.OPTION_LOGIN_NATIVE ?
                LoginBehavior.NATIVE_WITH_FALLBACK : LoginBehavior.WEB_ONLY);

        ivImage = (CircularImageView) findViewById(R.id.image);
        ivImage.setOnClickListener(new CustomOnClickListener());

        ivImageId = (CircularImageView) findViewById(R.id.image_id);
        ColorGenerator generator = ColorGenerator.MATERIAL;
        // Width and height use the same dimension so buildRound gives a circle.
        ivImageId.setImageDrawable(TextDrawable.builder()
                .beginConfig()
                .width(getResources().getDimensionPixelSize(R.dimen.icon_size_user_id))
                .height(getResources().getDimensionPixelSize(R.dimen.icon_size_user_id))
                .endConfig()
                .buildRound("4", generator.getColor("T")));

    }

    /**
     * Tapping the profile image refreshes the toolbar from the current token and profile.
     */
    private class CustomOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            resetToolbar();
            switch (view.getId()) {
                case R.id.image:
                    resetToolbar();
                    break;
            }
        }
    }

    /**
     * Four cases: online with token and profile shows name, "online" and the 384x384 profile
     * picture; online with token but no profile leaves the views as they were; offline or
     * tokenless with a profile shows name and "offline"; with neither it shows "User", "offline"
     * and the inactive icon.
     */
    private void resetToolbar() {
        if (isLoggedIn()) {
            if (isProfiled()) {
                tvName.setText(Profile.getCurrentProfile().getName());
                tvStatus.setText("online");
                ivImage = (CircularImageView) findViewById(R.id.image);
                Picasso.with(this)
                        .load(Profile.getCurrentProfile().getProfilePictureUri(384, 384))
                        .placeholder(R.drawable.ic_action_account_circle_active)
                        .error(R.drawable.ic_action_account_circle_active)
                        .into(ivImage);
            }
        } else {
            if (isProfiled()) {
                tvName.setText(Profile.getCurrentProfile().getName());
                tvStatus.setText("offline");
            } else {
                tvName.setText("User");
                tvStatus.setText("offline");
                // The inactive icon is loaded with Picasso when the view is known, falling back to
                // a direct setImageResource after a fresh lookup if that fails.
                if (ivImage != null) {
                    try {
                        Picasso.with(this).load(R.drawable.ic_action_account_circle_inactive).into(ivImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            ivImage = (CircularImageView) findViewById(R.id.image);
                            ivImage.setImageResource(R.drawable.ic_action_account_circle_inactive);
                        } catch (Exception e2) {
                            e2.printStackTrace();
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
        // Runs after every redraw, so each toolbar refresh starts a new subscription check in the
        // background.
        checkSubscription();
        animateFab();
    }

    private void checkSubscription() {
        try {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // A stored email refreshes the subscription for that address; no email resets
                    // it.
                    if (Settings.getEmail(LoginActivity.this) != null) {
                        Subscription.refresh(LoginActivity.this, Settings.getEmail(LoginActivity.this));
                    } else {
                        Subscription.reset(LoginActivity.this);
                    }
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isProfiled() {
        return (Profile.getCurrentProfile() != null);
    }

    private boolean isLoggedIn() {
        // Example: a token while isOnline is false counts as logged out, so the toolbar shows
        // "offline" even with a valid session.
        return (AccessToken.getCurrentAccessToken() != null && isOnline);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_settings:
                // The settings button opens the help dialog; settings itself is reached through
                // the continue button or the menu.
                Dialog.showHelp(LoginActivity.this);
                break;
            case R.id.fab_continue:
                startSettingsActivity();
                break;
            case R.id.button_set_up:
                // Only the fallback layout has this button.
                startBlogWebActivity();
                break;
        }
    }

    private void startBlogWebActivity() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("payment link", "http://www.blog.example/");
        intent.putExtra("page title", "Blog");
        startActivity(intent);
    }

    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as connected, so only an explicit no-connectivity flag marks
            // the user offline before the toolbar is redrawn.
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            resetToolbar();
        }
    };
}
