package com.welrilix.blu_user;

import android.support.v4.app.Fragment;

import com.welrilix.blu_user.fragment.MeGroupsFragment;

/**
 * Opened by the hub (request Constant.MeGroupsActivity) to pick where to post; the fragment returns
 * the selection with this account.
 */
public class MeGroupsActivity extends HostActivity {

    @Override
    protected Fragment newFragment() {
        MeGroupsFragment fragment = new MeGroupsFragment();
        // Hands the host's alarm position to the fragment before the fragment is returned to the
        // host.
        fragment.setAlarmPosition(getAlarmPosition());
        return fragment;
    }
}
