/*
 * Hosts the posts list fragment in the main container and adds a toolbar search, an optional
 * banner ad and menu entries for schedules, settings and help. onCreate inflates the layout, wires
 * the toolbar and search view, sets the title, registers a connectivity receiver, adds the
 * fragment only on a fresh start, shows or hides the banner depending on the banner setting and
 * the subscription type, may show the risk dialog, and resets the subscription when no email is
 * stored. The search view passes query text to the fragment, which it finds by its tag, and the
 * fragment reports back through the OnFragmentListener methods, for example by setting the toolbar
 * subtitle.
 */
package com.welrilix.blu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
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
import com.welrilix.blu.fragment.PostsFragment;
import com.welrilix.blu.fragment.dialog.Dialog;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.helper.Utils;
import com.welrilix.blu.interfaces.OnFragmentListener;
import com.welrilix.blu.listener.OnFabClickListener;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.subscription.Subscription;

import java.util.Locale;

public class PostsActivity extends BaseActivity
        implements OnFabClickListener, OnFragmentListener {

    private MaterialSearchView searchView;
    private AdView banner;

    //CONFIG
    private boolean isOnline = false;
    private boolean isSearching = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initialise();

        isOnline = Utils.getConnectivityStatus(this) == Utils.TYPE_MOBILE
                || Utils.getConnectivityStatus(this) == Utils.TYPE_WIFI;
        resetToolbar();

        registerReceiver(mConnReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));


        // After a recreation the FragmentManager restores the fragment by itself, so adding it
        // again would put a second copy in the container.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();

            PostsFragment postsFragment = new PostsFragment();

            Bundle arg = new Bundle();
            arg.putInt("ARG_INITIAL_POSITION", 1);
            postsFragment.setArguments(arg);

            // The same tag is used by both search listeners to look this fragment up.
            fragmentTransaction.add(R.id.fl_container, postsFragment, "posts fragment tag");
            fragmentTransaction.commit();
        }

        // Ads are set up only when the banner setting is on and the subscription type is 0;
        // otherwise the banner view is hidden. Exceptions during setup are ignored.
        if (Settings.showBanner(this) && Subscription.getSubscription(this).getType() == 0) {
            try {
                setUpAds();

            } catch (Exception e) {

            }
        } else {
            hideAds();
        }

        if (Settings.showRiskDialog(this)) {
            Dialog.showRisk(this);
        }

        // When no email is stored, Subscription.reset is called on every start of this activity.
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

    private void setUpAds() {
        banner = (AdView) findViewById(R.id.banner);

        // Both test device ids are read from string resources.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getResources().getString(R.string.device_id_s4))
                .addTestDevice(getResources().getString(R.string.device_id_trend))
                .build();
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // showBanner is read again when the ad finishes loading, so the banner becomes
                // visible only if the setting is still on at that time.
                if (Settings.showBanner(PostsActivity.this)) {
                    banner.setVisibility(View.VISIBLE);
                    if(Settings.showHideBannerDialog(PostsActivity.this)) {
                        showHideBannerDialog();
                        // The flag is cleared right after the dialog is shown, so the remove-ads
                        // prompt appears once, on the first successful ad load.
                        Settings.setShowHideBannerDialog(PostsActivity.this, false);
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
            new MaterialDialog.Builder(PostsActivity.this)
                    .title("Remove Ads")
                    .content("Get ads free version with unlimited access to all features")
                    .positiveText("GO PRO")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The payment dialog opens only when a Facebook profile exists;
                            // otherwise a toast asks the user to log in.
                            if (Profile.getCurrentProfile() != null) {
                                Dialog.showPaymentDialog(PostsActivity.this);
                            } else {
                                Notification.toast(PostsActivity.this, "Log in with Facebook");
                            }
                        }
                    })
                    .show();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_posts, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        // Depends on searchView having been set by initialise() in onCreate, which runs before the
        // options menu is created.
        searchView.setMenuItem(item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items return true. Select-all and sort return false, so the menu event goes on
        // to the fragment's own handler.
        boolean result = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                // The Up button goes through onBackPressed, so an open search is closed before the
                // activity is left.
                onBackPressed();
                break;
            case R.id.action_select_all:
                result = false;
                break;
            case R.id.action_search:
                break;
            case R.id.action_sort:
                result = false;
                break;
            case R.id.action_help:
                Dialog.showHelp(this);
                break;
            case R.id.action_schedule:
                startSchedulesActivity();
                break;

            case R.id.action_settings:
                startSettingsActivity();
                break;

            default:
                result = super.onOptionsItemSelected(item);

                break;
        }


        return result;
    }

    private void startSchedulesActivity() {
        Intent intent = new Intent(this, AlarmsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mConnReceiver);
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void resetToolbar() {
        setTitle("Posts");
    }

    private void initialise() {

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submit handling to the search view's default behaviour;
                // filtering happens in onQueryTextChange instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Each keystroke finds the fragment by its tag and filters on the new text; a
                // missing fragment is skipped.
                PostsFragment postsFragment = (PostsFragment) getSupportFragmentManager()
                        .findFragmentByTag("posts fragment tag");
                if (postsFragment != null) {
                    postsFragment.search(newText);
                }


                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {
                PostsFragment postsFragment = (PostsFragment) getSupportFragmentManager()
                        .findFragmentByTag("posts fragment tag");
                if (postsFragment != null) {
                    // Closing the search sends null to the fragment to clear the filter.
                    postsFragment.search(null);
                }
            }
        });

    }

    @Override
    public void onFabClick() {
    }

    @Override
    public void onDataChange(String data) {
        // The fragment's text is shown as a lowercase subtitle in the default locale; data must
        // not be null.
        getSupportActionBar().setSubtitle(data.toLowerCase(Locale.getDefault()));
    }

    @Override
    public void isSearching(boolean isSearching) {
        this.isSearching = isSearching;

    }

    @Override
    public void onCategoryChange(String category) {

    }


    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only updates isOnline; unlike the login screen, it does not redraw the toolbar.
            isOnline = !intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    };

    @Override
    public void onBackPressed() {

        // Back closes an open search first, and only a second press leaves the activity.
        if(searchView.isSearchOpen()){
            searchView.closeSearch();
        }else {
            super.onBackPressed();
        }
    }

}
