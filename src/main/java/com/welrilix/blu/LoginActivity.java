/*
 * Entry screen that signs the admin in with Facebook, asks for runtime permissions through
 * Permiso, tracks connectivity and decides whether the continue button may open PostsActivity.
 * resetToolbar is the single refresh point: login callbacks, token and profile trackers, the
 * connectivity receiver and clicks all call it, and it redraws name, status, avatar and button
 * colour, then starts a background subscription refresh and replays the button animation. onCreate
 * also stores banner flags from the subscription type. initialiseFb must run before initialise,
 * because the login button registers with the callback manager it creates.
 */
package com.welrilix.blu;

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
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.greysonparrelli.permiso.Permiso;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu.fragment.dialog.Dialog;
import com.welrilix.blu.helper.PostSettings;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.helper.Utils;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.subscription.Subscription;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private FloatingActionButton fabSettings;
    private FloatingActionButton fabContinue;
    private ProfileTracker profileTracker;
    private TextView tvName;
    private TextView tvStatus;
    private CallbackManager callbackManager;
    private CircularImageView ivImage;
    private AccessTokenTracker accessTokenTracker;
    private boolean isOnline = false;
    /**
     * A successful login clears the stored email and resets the subscription but does not leave
     * the screen; the user still presses continue.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Settings.setEmail(LoginActivity.this, null);
            resetToolbar();
            Subscription.reset(LoginActivity.this);
        }

        @Override
        public void onCancel() {
            resetToolbar();
            Notification.toast(LoginActivity.this, "Cancelled");
        }

        @Override
        public void onError(FacebookException e) {
            resetToolbar();
            Notification.toast(LoginActivity.this, "Check network connection");
        }
    };
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is updated before resetToolbar, so the redraw sees the new online state.
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
            resetToolbar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initialiseFb();
        // Permiso needs the current activity before requesting; onResume sets it again because the
        // instance can change on recreation.
        Permiso.getInstance().setActivity(this);
        requestAppPermissions();
        initialise();
        animateFab();
        isOnline = Utils.getConnectivityStatus(this) == Utils.TYPE_MOBILE || Utils.getConnectivityStatus(this) == Utils.TYPE_WIFI;
        resetToolbar();
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Subscription type 0 switches both the banner and the one-time remove-ads dialog on, and
        // any other type switches both off; AlarmsActivity reads these flags.
        if (Subscription.getSubscription(this).getType() == 0) {
            Settings.setShowBanner(this, true);
            Settings.setShowHideBannerDialog(this, true);
        } else {
            Settings.setShowBanner(this, false);
            Settings.setShowHideBannerDialog(this, false);
        }
    }

    private void requestAppPermissions() {
        // The grant result is ignored; when the system asks for a rationale, Permiso shows it in a
        // dialog and then continues through the callback.
        Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
            @Override
            public void onPermissionResult(Permiso.ResultSet resultSet) {

            }

            @Override
            public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                Permiso.getInstance().showRationaleInDialog("Permissions", "Grant all permissions required for BLU to work properly", null, callback);
            }
        }, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.VIBRATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        animateFab();
        Permiso.getInstance().setActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results must be forwarded here or Permiso never learns the user's answer.
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to the callback manager is what delivers the login result to
        // facebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.action_settings:
                startSettingsActivity();
                consumed = true;
                break;
            case R.id.action_policy:
                Dialog.showPolicy(this);
                consumed = true;
                break;
            case R.id.action_help:
                Dialog.showHelp(this);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Tracking starts only in initialiseFb, so after onStop token and profile changes stop
            // driving resetToolbar until onCreate runs again.
            accessTokenTracker.stopTracking();
            profileTracker.stopTracking();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered, so the failure is
            // caught and printed.
            unregisterReceiver(mConnReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void initialiseFb() {
        // The SDK is initialised before the callback manager and trackers are created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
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
        accessTokenTracker.startTracking();
        profileTracker.startTracking();
    }

    private void initialise() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Admin");
        fabContinue = (FloatingActionButton) findViewById(R.id.fab_continue);
        fabContinue.setOnClickListener(this);
        fabSettings = (FloatingActionButton) findViewById(R.id.fab_settings);
        fabSettings.setOnClickListener(this);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        List<String> permissions = new ArrayList<>();
        // The single read permission requested at login comes from a string resource.
        permissions.add(getResources().getString(R.string.perm_email));
        loginButton.setReadPermissions(permissions);
        loginButton.registerCallback(callbackManager, facebookCallback);
        // The stored login option chooses the flow: the native option gives NATIVE_WITH_FALLBACK,
        // and anything else gives WEB_ONLY.
        loginButton.setLoginBehavior(PostSettings.getOption(this, PostSettings.OPTION_LOGIN) == PostSettings.OPTION_LOGIN_NATIVE ? LoginBehavior.NATIVE_WITH_FALLBACK : LoginBehavior.WEB_ONLY);
        ivImage = (CircularImageView) findViewById(R.id.image);
        ivImage.setOnClickListener(new CustomOnClickListener());
    }

    private void resetToolbar() {
        // Four cases: logged in with a profile shows the name, "online", the accent colour and a
        // 384 by 384 profile picture; logged in with no profile changes no view; logged out with a
        // cached profile shows the name, "offline" and the light colour; neither shows "Admin",
        // "offline" and the inactive icon.
        if (isLoggedIn()) {
            if (isProfiled()) {
                tvName.setText(Profile.getCurrentProfile().getName());
                tvStatus.setText("online");
                fabContinue.setColorNormalResId(R.color.accent);
                Picasso.with(this).load(Profile.getCurrentProfile().getProfilePictureUri(384, 384)).placeholder(R.drawable.ic_action_account_circle_active).error(R.drawable.ic_action_account_circle_active).into(ivImage);
            }
        } else if (isProfiled()) {
            tvName.setText(Profile.getCurrentProfile().getName());
            tvStatus.setText("offline");
            fabContinue.setColorNormalResId(R.color.accent_light);
        } else {
            tvName.setText("Admin");
            tvStatus.setText("offline");
            fabContinue.setColorNormalResId(R.color.accent_light);
            // If Picasso fails or ivImage is still null, the view is looked up again and the
            // inactive icon is set directly.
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
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
        // Runs on every refresh, so each call starts a new background task.
        checkSubscription();
        animateFab();
    }

    private void checkSubscription() {
        try {
            AsyncTask asyncTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // Runs off the main thread: a stored email refreshes the subscription for it,
                    // and no email resets it.
                    if (Settings.getEmail(LoginActivity.this) != null) {
                        Subscription.refresh(LoginActivity.this, Settings.getEmail(LoginActivity.this));
                    } else {
                        Subscription.reset(LoginActivity.this);
                    }
                    return null;
                }
            };
            asyncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isProfiled() {
        return Profile.getCurrentProfile() != null;
    }

    private boolean isLoggedIn() {
        // Both a token and connectivity are required, so an offline device with a valid token
        // counts as logged out.
        return AccessToken.getCurrentAccessToken() != null && isOnline;
    }

    private void continueToAllPostsActivity() {
        Intent intent = new Intent(this, PostsActivity.class);
        startActivity(intent);
    }

    public void animateFab() {
        try {
            // A 1500 ms bounce; a failure here is printed and never stops the refresh.
            YoYo.with(Techniques.BounceIn).duration(1500).playOn(fabContinue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_settings:
                startSettingsActivity();
                break;
            case R.id.fab_continue:
                // Checks run in order. Offline gives a network toast; online with no token gives a
                // login toast; a token with a profile opens PostsActivity; a token without a
                // profile only refreshes.
                if (!isOnline) {
                    Notification.toast(this, "Check network connection");
                    resetToolbar();
                } else if (!isLoggedIn()) {
                    Notification.toast(this, "Login with Facebook");
                    resetToolbar();
                } else if (isLoggedIn() && isProfiled()) {
                    continueToAllPostsActivity();
                } else {
                    resetToolbar();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Avatar taps land here: the view is refreshed, and a second time when the id is the image.
     */
    private class CustomOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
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
