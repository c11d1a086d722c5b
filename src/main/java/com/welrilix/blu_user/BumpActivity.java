package com.welrilix.blu_user;

import android.support.v4.app.Fragment;

import com.welrilix.blu.helper.Post;
import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu_user.fragment.BumpFragment;

/**
 * Opened by the hub (request Constant.BumpActivity.SELECT_POSTS) with the posts of a schedule; the
 * fragment lists their logs and returns the chosen ones.
 */
public class BumpActivity extends HostActivity {

    @Override
    protected Fragment newFragment() {
        BumpFragment fragment = new BumpFragment();
        fragment.setPosts(Post.getListFromString(getIntent().getStringExtra(Constant.BumpActivity.POSTS)));
        fragment.setAlarmPosition(getAlarmPosition());
        return fragment;
    }
}
