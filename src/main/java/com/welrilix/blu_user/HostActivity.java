package com.welrilix.blu_user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.welrilix.blu.BaseActivity;
import com.welrilix.blu.interfaces.OnFragmentListener;
import com.welrilix.blu.listener.OnFabClickListener;
import com.welrilix.blu_user.constants.Constant;

import java.util.Locale;

/**
 * Hosts one list fragment of the account part: the toolbar shows the fragment's category as title
 * and its label as subtitle, and the menu items go on to the fragment, which handles them.
 */
public abstract class HostActivity extends BaseActivity implements OnFragmentListener, OnFabClickListener {

    public static final String FRAGMENT_TAG = "fragment tag";

    /**
     * The fragment to host, made when the activity is first created.
     */
    protected abstract Fragment newFragment();

    protected int getMenuResource() {
        return R.menu.menu_groups;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_container, newFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    protected int getAlarmPosition() {
        return getIntent().getIntExtra(Constant.AlarmsFragment.ALARM_POSITION, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getMenuResource(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // not consumed: the fragment handles its own items
        return false;
    }

    @Override
    public void onFabClick() {
    }

    @Override
    public void onDataChange(String data) {
        getSupportActionBar().setSubtitle(data.toLowerCase(Locale.getDefault()));
    }

    @Override
    public void onCategoryChange(String category) {
        setTitle(category);
    }

    @Override
    public void isSearching(boolean isSearching) {
    }
}
