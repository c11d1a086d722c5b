package com.welrilix.blu_user;

import android.support.v4.app.Fragment;

import com.welrilix.blu.helper.Post;
import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu_user.fragment.DeleteFragment;

/**
 * Opened by the hub (request Constant.DeleteActivity.SELECT_POSTS) with the posts of a schedule; the
 * fragment lists their logs and returns the chosen ones.
 */
public class DeleteActivity extends HostActivity {

    @Override
    protected Fragment newFragment() {
        DeleteFragment fragment = new DeleteFragment();
        fragment.setPosts(Post.getListFromString(getIntent().getStringExtra(Constant.DeleteActivity.POSTS)));
        fragment.setAlarmPosition(getAlarmPosition());
        return fragment;
    }
}
