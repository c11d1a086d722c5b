package com.welrilix.blu.helper;

import android.os.Parcel;

/**
 * The type Me group.
 */
public class MeGroup extends Group {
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
            // Like Group, this rebuilds a plain GraphObject rather than a MeGroup.
            return new GraphObject(in);
        }

        @Override
        public GraphObject[] newArray(int size) {
            return new GraphObject[size];
        }
    };

    /**
     * Instantiates a new Me group.
     *
     * @param id          the id
     * @param name        the name
     * @param imageUrl    the image url
     * @param isSelected  the is selected
     * @param categoryId  the category id
     * @param privacy     the privacy
     * @param description the description
     */
    public MeGroup(String id, String name, String imageUrl, boolean isSelected, int categoryId, String privacy, String description) {
        // Uses the same path as Group.GRAPH_PATH. It declares no getParameters of its own, so a
        // call through MeGroup resolves to Group's version.
        super(id, name, imageUrl, isSelected, categoryId, privacy, description);
    }
}
