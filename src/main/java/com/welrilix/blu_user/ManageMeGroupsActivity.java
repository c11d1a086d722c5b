package com.welrilix.blu_user;

import android.support.v4.app.Fragment;

import com.welrilix.blu_user.fragment.ManageCategoriesFragment;

/**
 * The categories of the groups I admin.
 */
public class ManageMeGroupsActivity extends HostActivity {

    @Override
    protected Fragment newFragment() {
        ManageCategoriesFragment fragment = new ManageCategoriesFragment();
        fragment.setType(ManageCategoriesFragment.TYPE_ME_GROUPS);
        return fragment;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.menu_manage_categories;
    }
}
