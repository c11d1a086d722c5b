package com.welrilix.blu.helper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.List;

/**
 * The type Graph object.
 */
public class GraphObject implements Parcelable {

    /**
     * The constant KEY_NAME.
     */
    public static final String KEY_NAME = "name";
    /**
     * The constant KEY_ID.
     */
    public static final String KEY_ID = "id";
    /**
     * The constant KEY_PRIVACY.
     */
    public static final String KEY_PRIVACY = "privacy";
    /**
     * The constant KEY_DESCRIPTION.
     */
    public static final String KEY_DESCRIPTION = "description";
    /**
     * The constant PRIVACY_OPEN.
     */
    public static final String PRIVACY_OPEN = "open";
    /**
     * The constant PRIVACY_CLOSED.
     */
    public static final String PRIVACY_CLOSED = "closed";
    /**
     * The constant PRIVACY_SECRET.
     */
    public static final String PRIVACY_SECRET = "secret";
    /**
     * These three keys appear only inside the parcel bundle. They never go to the Graph API, so
     * the spaces in them do no harm.
     */
    private static final String KEY_IMAGE_URL = "image url";
    private static final String KEY_IS_SELECTED = "is selected";
    private static final String KEY_CATEGORY_ID = "category id";
    /**
     * The Creator.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public GraphObject createFromParcel(Parcel in) {
            return new GraphObject(in);
        }

        @Override
        public GraphObject[] newArray(int size) {
            return new GraphObject[size];
        }
    };
    private String name;
    private String id;
    private String imageUrl;
    private String description;
    private boolean isSelected;
    private int categoryId;
    /**
     * Defaults to open.
     */
    private String privacy = PRIVACY_OPEN;

    /**
     * Instantiates a new Graph object.
     *
     * @param in the in
     */
    public GraphObject(Parcel in) {
        // Reads the bundle from writeToParcel by key, so the two key sets must match.
        Bundle data = in.readBundle();
        id = data.getString(KEY_ID);
        name = data.getString(KEY_NAME);
        imageUrl = data.getString(KEY_IMAGE_URL);
        isSelected = data.getBoolean(KEY_IS_SELECTED);
        categoryId = data.getInt(KEY_CATEGORY_ID);
        privacy = data.getString(KEY_PRIVACY);
        description = data.getString(KEY_DESCRIPTION);
    }

    /**
     * Instantiates a new Graph object.
     *
     * @param id          the id
     * @param name        the name
     * @param imageUrl    the image url
     * @param isSelected  the is selected
     * @param categoryId  the category id
     * @param privacy     the privacy
     * @param description the description
     */
    public GraphObject(String id, String name, String imageUrl, boolean isSelected, int categoryId, String privacy, String description) {
        super();
        this.name = name;
        this.id = id;
        this.imageUrl = imageUrl;
        this.isSelected = isSelected;
        this.categoryId = categoryId;
        this.privacy = privacy;
        this.description = description;
    }

    /**
     * Instantiates a new Graph object.
     *
     * @param id          the id
     * @param name        the name
     * @param description the description
     * @param isSelected  the is selected
     * @param privacy     the privacy
     */
    public GraphObject(String id, String name, String description, boolean isSelected, String privacy) {
        // This constructor leaves imageUrl null and categoryId 0.
        this.id = id;
        this.name = name;
        this.description = description;
        this.isSelected = isSelected;
        this.privacy = privacy;
    }

    /**
     * Gets category id.
     *
     * @return the category id
     */
    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Sets category id.
     *
     * @param categoryId the category id
     */
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Sets name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Gets image url.
     *
     * @return the image url
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Is selected boolean.
     *
     * @return the boolean
     */
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Sets is selected.
     *
     * @param isSelected the is selected
     */
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Gets facebook link.
     *
     * @return the facebook link
     */
    public String getFacebookLink() {
        // Appends the raw id with no encoding. A null id yields the text "null" in the link.
        return "https://www.facebook.com/" + id;
    }

    /**
     * Gets description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets privacy.
     *
     * @param privacy the privacy
     */
    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    /**
     * Sets description.
     *
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets privacy.
     *
     * @return the privacy
     */
    public String getPrivacy() {
        return privacy;
    }

    /**
     * Gets privacy as string.
     *
     * @return the privacy as string
     */
    public String getPrivacyAsString() {
        // Takes the first letter of privacy in lower case, so "CLOSED" gives "c". Throws if
        // privacy is null or empty.
        return ("" + this.getPrivacy().charAt(0)).toLowerCase();
    }

    /**
     * Is closed boolean.
     *
     * @return the boolean
     */
    public boolean isClosed() {
        // Secret counts as closed as well, and case is ignored. Throws if privacy is null.
        return privacy.equalsIgnoreCase(PRIVACY_CLOSED) || privacy.equalsIgnoreCase(PRIVACY_SECRET);
    }

    /**
     * Gets parameters.
     *
     * @return the parameters
     */
    public static Bundle getParameters() {
        // Graph API field list for id and name only. Subclasses hide this with their own static
        // getParameters, and a static call binds to the class named at the call site.
        Bundle params = new Bundle();
        params.putString("fields", "id,name");
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Bundle entries are read back by key, so the order of these puts does not matter.
        Bundle data = new Bundle();
        data.putString(KEY_NAME, name);
        data.putString(KEY_ID, id);
        data.putString(KEY_IMAGE_URL, imageUrl);
        data.putBoolean(KEY_IS_SELECTED, isSelected);
        data.putInt(KEY_CATEGORY_ID, categoryId);
        data.putString(KEY_PRIVACY, privacy);
        data.putString(KEY_DESCRIPTION, description);
        dest.writeBundle(data);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Get list as string string.
     *
     * @param list the list
     * @return the string
     */
    public static String getListAsString(List<GraphObject> list) {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson knows the list
        // holds GraphObject.
        Type type = new TypeToken<List<GraphObject>>() {

        }.getType();
        // Gson writes instance fields by reflection.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(list, type);
    }


    /**
     * Get list from string list.
     *
     * @param graphObjectString the graph object string
     * @return the list
     */
    public static List<GraphObject> getListFromString(String graphObjectString) {
        // A null input returns null, not an empty list.
        List<GraphObject> list = null;
        if (graphObjectString != null) {
            Type type = new TypeToken<List<GraphObject>>() {

            }.getType();
            Gson gson = new GsonBuilder().create();
            list = gson.fromJson(graphObjectString, type);
        }
        return list;
    }

    public static class GraphObjectComparator implements Comparator<GraphObject> {

        @Override
        public int compare(GraphObject lhs, GraphObject rhs) {
            // Orders by name, ignoring case. A null name on either side throws.
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
