package com.welrilix.blu_user.helper;

import android.os.Bundle;

import com.welrilix.blu.helper.Post;
import com.welrilix.blu.helper.Utils;

/**
 * Builds the Graph API parameters of a comment made from a post.
 */
public class Comment {

    /**
     * The post's text (spun when the post is spun) with its link on a new line as the message, and
     * its picture as the attachment. Empty fields are left out.
     */
    public static Bundle getAsBundle(Post post) {
        Bundle bundle = new Bundle();
        String message = "";
        if (post.getPost() != null && post.getPost().length() > 0) {
            message = post.isSpin() ? Utils.spin(post.getPost()) : post.getPost();
        }
        if (post.getPostLink() != null && post.getPostLink().length() > 0) {
            message = message.length() > 0 ? message + "\n" + Utils.spin(post.getPostLink()) : Utils.spin(post.getPostLink());
        }
        if (message.length() > 0) {
            bundle.putString("message", message);
        }
        if (post.getPostPicture() != null && post.getPostPicture().length() > 0) {
            bundle.putString("attachment_url", Utils.spin(post.getPostPicture()));
        }
        return bundle;
    }
}
