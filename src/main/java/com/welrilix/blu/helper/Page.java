package com.welrilix.blu.helper;

import android.os.Bundle;
import android.os.Parcel;

/**
 * The type Page.
 */
public class Page extends GraphObject {
    /**
     * The constant GRAPH_PATH.
     */
    public static final String GRAPH_PATH = "me/likes";

    /**
     * The Creator.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public GraphObject createFromParcel(Parcel in) {
            // Rebuilds a plain GraphObject rather than a Page.
            return new GraphObject(in);
        }

        @Override
        public GraphObject[] newArray(int size) {
            return new GraphObject[size];
        }
    };

    /**
     * Instantiates a new Page.
     *
     * @param id          the id
     * @param name        the name
     * @param imageUrl    the image url
     * @param isSelected  the is selected
     * @param categoryId  the category id
     * @param privacy     the privacy
     * @param description the description
     */
    public Page(String id, String name, String imageUrl, boolean isSelected, int categoryId, String privacy, String description) {
        // Pages come from the "me/likes" path, not from the groups path.
        super(id, name, imageUrl, isSelected, categoryId, privacy, description);
    }

    /**
     * Gets parameters.
     *
     * @return the parameters
     */
    public static Bundle getParameters() {
        // Asks for privacy and description but, unlike Group, not icon.
        Bundle params = new Bundle();
        params.putString("fields", "id,name,privacy,description");
        return params;
    }
}
