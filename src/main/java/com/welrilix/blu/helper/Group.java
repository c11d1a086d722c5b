package com.welrilix.blu.helper;

import android.os.Bundle;
import android.os.Parcel;

/**
 * The type Group.
 */
public class Group extends GraphObject {
    /**
     * The constant KEY_ICON.
     */
    public static final String KEY_ICON = "icon";
    /**
     * The constant GRAPH_PATH.
     */
    public static final String GRAPH_PATH = "me/groups";
    /**
     * The Creator.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public GraphObject createFromParcel(Parcel in) {
            // Unparcelling gives a plain GraphObject, not a Group, so an instanceof Group check
            // fails on the copy.
            return new GraphObject(in);
        }

        @Override
        public GraphObject[] newArray(int size) {
            return new GraphObject[size];
        }
    };

    /**
     * Instantiates a new Group.
     *
     * @param id          the id
     * @param name        the name
     * @param imageUrl    the image url
     * @param isSelected  the is selected
     * @param categoryId  the category id
     * @param privacy     the privacy
     * @param description the description
     */
    public Group(String id, String name, String imageUrl, boolean isSelected, int categoryId, String privacy, String description) {
        // Passes every field unchanged to GraphObject.
        super(id, name, imageUrl, isSelected, categoryId, privacy, description);
    }

    /**
     * Gets parameters.
     *
     * @return the parameters
     */
    public static Bundle getParameters() {
        // Hides GraphObject.getParameters. It adds icon, privacy and description, so isClosed and
        // getDescription have data to work with.
        Bundle params = new Bundle();
        params.putString("fields", "id,name,icon,privacy,description");
        return params;
    }
}
