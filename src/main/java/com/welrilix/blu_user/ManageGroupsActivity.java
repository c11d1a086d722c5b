package com.welrilix.blu_user;

import android.support.v4.app.Fragment;

import com.welrilix.blu_user.fragment.ManageGroupsFragment;

/**
 * The imported groups and their categories.
 */
public class ManageGroupsActivity extends HostActivity {

    /**
     * getMenuResource is not overridden here, so HostActivity's own menu applies.
     */
    @Override
    protected Fragment newFragment() {
        return new ManageGroupsFragment();
    }
}
