package com.welrilix.blu_user;

import android.support.v4.app.Fragment;

import com.welrilix.blu_user.fragment.PagesFragment;

/**
 * Opened by the hub (request Constant.PagesActivity) to pick where to post; the fragment returns
 * the selection with this account.
 */
public class PagesActivity extends HostActivity {

    @Override
    protected Fragment newFragment() {
        PagesFragment fragment = new PagesFragment();
        // Hands the host's alarm position to the fragment before the fragment is returned to the
        // host.
        fragment.setAlarmPosition(getAlarmPosition());
        return fragment;
    }
}
