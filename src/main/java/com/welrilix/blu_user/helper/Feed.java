package com.welrilix.blu_user.helper;

import android.os.Bundle;

/**
 * An item of a group's, page's or the user's feed, of which only the id is read.
 */
public class Feed {

    private String id;

    public Feed(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Graph API parameters of a feed request: the ids of the items only.
     */
    public static Bundle getParameters() {
        Bundle params = new Bundle();
        params.putString("fields", "id");
        return params;
    }
}
