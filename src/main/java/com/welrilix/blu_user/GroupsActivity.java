package com.welrilix.blu_user;

import android.support.v4.app.Fragment;

import com.welrilix.blu_user.fragment.GroupsFragment;

/**
 * Opened by the hub (request Constant.GroupsActivity) to pick where to post; the fragment returns
 * the selection with this account.
 */
public class GroupsActivity extends HostActivity {

    @Override
    protected Fragment newFragment() {
        GroupsFragment fragment = new GroupsFragment();
        fragment.setAlarmPosition(getAlarmPosition());
        return fragment;
    }
}
