/*
 * Hosts the alarms list screen by adding an AlarmsFragment under the tag "alarms fragment tag" and
 * keeps the toolbar, search view and banner ad in step with it. The post id from the launching
 * intent sets the title and is handed to the fragment. Search text changes go to that fragment
 * through the tag lookup, and closing the search sends it null. A connectivity receiver keeps
 * isOnline current; it is registered in onCreate and unregistered in onDestroy, so the two calls
 * must stay paired.
 */
package com.welrilix.blu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Profile;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.welrilix.blu.fragment.AlarmsFragment;
import com.welrilix.blu.fragment.dialog.Dialog;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.helper.Utils;
import com.welrilix.blu.interfaces.OnFragmentListener;
import com.welrilix.blu.listener.OnFabClickListener;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.subscription.Subscription;

import java.util.Locale;

public class AlarmsActivity extends BaseActivity implements OnFabClickListener, OnFragmentListener {

    /**
     * Intent extra key for the post id; when the extra is absent the activity reads 0 and treats
     * the screen as plain "Schedules".
     */
    public static final String POST_ID = "post id";
    private MaterialSearchView searchView;
    private boolean isOnline = false;
    private boolean isSearching = false;
    private int postId = 0;
    /**
     * An absent EXTRA_NO_CONNECTIVITY defaults to false, so any connectivity broadcast without it
     * marks the activity online.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
        }
    };
    private AdView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initialise();
        // Only mobile or Wi-Fi counts as online; any other status from Utils leaves isOnline false
        // until the receiver fires.
        isOnline = Utils.getConnectivityStatus(this) == Utils.TYPE_MOBILE || Utils.getConnectivityStatus(this) == Utils.TYPE_WIFI;
        resetToolbar();
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The earlier resetToolbar ran while postId was still 0, so the title is set again here
        // with the real id.
        postId = getIntent().getIntExtra(POST_ID, 0);
        resetToolbar();
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // already added under the same tag, and adding another would duplicate it.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            AlarmsFragment fragment = new AlarmsFragment();
            Bundle args = new Bundle();
            args.putInt("ARG_INITIAL_POSITION", 1);
            fragment.setArguments(args);
            fragment.setPostId(postId);
            // The tag must match the lookups in the search listeners, or search text never reaches
            // the fragment.
            fragmentTransaction.add(R.id.fl_container, fragment, "alarms fragment tag");
            fragmentTransaction.commit();
        }
        // Ads load only when the banner setting is on and the subscription type is 0; any
        // exception from ad setup is swallowed so the screen still opens.
        if (Settings.showBanner(this) && Subscription.getSubscription(this).getType() == 0) {
            try {
                setUpAds();
            } catch (Exception e) {
            }
        } else {
            hideAds();
        }
        // With no stored email the subscription state is reset.
        if (Settings.getEmail(this) == null) {
            Subscription.reset(this);
        }
    }

    private void hideAds() {
        try {
            banner = (AdView) findViewById(R.id.banner);
            banner.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The banner view is looked up here, so this must run after setContentView; the two test
     * device ids come from string resources.
     */
    private void setUpAds() {
        banner = (AdView) findViewById(R.id.banner);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.device_id_s4))
                .addTestDevice(getResources().getString(R.string.device_id_trend)).build();
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The banner setting is checked again when the ad arrives, so turning it off after
                // the request still keeps the banner hidden.
                if (Settings.showBanner(AlarmsActivity.this)) {
                    banner.setVisibility(View.VISIBLE);
                    if (Settings.showHideBannerDialog(AlarmsActivity.this)) {
                        showHideBannerDialog();
                        // The flag is cleared right after showing, so the remove-ads dialog
                        // appears at most once until something sets the flag again.
                        Settings.setShowHideBannerDialog(AlarmsActivity.this, false);
                    }
                } else {
                    banner.setVisibility(View.GONE);
                }
            }
        });
        banner.loadAd(adRequest);
    }

    private void showHideBannerDialog() {
        try {
            new MaterialDialog.Builder(this).title("Remove Ads").content("Get ads free version with unlimited access to all features").positiveText("GO PRO").onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // The payment dialog opens only when a Facebook profile is cached; otherwise
                    // the user is told to log in.
                    if (Profile.getCurrentProfile() != null) {
                        Dialog.showPaymentDialog(AlarmsActivity.this);
                    } else {
                        Notification.toast(AlarmsActivity.this, "Log in with Facebook");
                    }
                }
            }).show();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_schedule, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // searchView is assigned in initialise during onCreate, which runs before the framework
        // builds the options menu.
        searchView.setMenuItem(item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.action_search:
                consumed = true;
                break;
            case R.id.action_sort:
                // Returning false for sort and select-all leaves these items unconsumed, so the
                // support library passes them on to the fragment's own menu handling.
                consumed = false;
                break;
            case R.id.action_select_all:
                consumed = false;
                break;
            case R.id.action_help:
                Dialog.showHelp(this);
                consumed = true;
                break;
            case android.R.id.home:
                onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mConnReceiver);
    }

    private void resetToolbar() {
        // Example: postId 0 gives "Schedules", and any other id, such as 12, gives "Select".
        setTitle(postId == 0 ? "Schedules" : "Select");
    }

    private void initialise() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The up arrow arrives as android.R.id.home and is handled as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The filter runs on every keystroke; a null lookup result is skipped until the
                // fragment has been added.
                AlarmsFragment alarmsFragment = (AlarmsFragment) getSupportFragmentManager().findFragmentByTag("alarms fragment tag");
                if (alarmsFragment != null) {
                    alarmsFragment.search(newText);
                }
                // Returning false from both listeners leaves the search view's default handling in
                // place.
                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
            }

            @Override
            public void onSearchViewClosed() {
                AlarmsFragment alarmsFragment = (AlarmsFragment) getSupportFragmentManager().findFragmentByTag("alarms fragment tag");
                if (alarmsFragment != null) {
                    // Null is sent when the search view closes, after per-keystroke text.
                    alarmsFragment.search(null);
                }
            }
        });
    }

    @Override
    public void onFabClick() {
    }

    @Override
    public void onDataChange(String newData) {
        // The subtitle is lowercased with the device's default locale; newData must be non-null.
        getSupportActionBar().setSubtitle(newData.toLowerCase(Locale.getDefault()));
    }

    @Override
    public void isSearching(boolean isSearching) {
        // Records the fragment's report of whether a search is active.
        this.isSearching = isSearching;
    }

    @Override
    public void onCategoryChange(String category) {
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search and only leaves the screen on the next press.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }
}
