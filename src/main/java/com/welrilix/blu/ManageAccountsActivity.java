package com.welrilix.blu;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.welrilix.blu.fragment.ManageAccountsFragment;
import com.welrilix.blu.interfaces.OnFragmentListener;
import com.welrilix.blu.listener.OnFabClickListener;

/**
 * Hosts ManageAccountsFragment for the subscription given in the extras "manage accounts admin
 * email" and "manage accounts transaction id". Search and sort are the fragment's; the label it
 * reports shows as the subtitle.
 */
public class ManageAccountsActivity extends BaseActivity
        implements OnFabClickListener, OnFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Accounts");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The retained fragment keeps its subscription id on recreation, so it is added once.
        if (savedInstanceState == null) {
            ManageAccountsFragment fragment = new ManageAccountsFragment();
            fragment.setSubscriptionId(getIntent().getStringExtra("manage accounts admin email"),
                    getIntent().getStringExtra("manage accounts transaction id"));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_container, fragment, ManageAccountsFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_accounts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // action_search and action_sort go on to the fragment.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFabClick() {
    }

    @Override
    public void onDataChange(String label) {
        getSupportActionBar().setSubtitle(label);
    }

    @Override
    public void onCategoryChange(String category) {
    }

    @Override
    public void isSearching(boolean isSearching) {
    }
}
