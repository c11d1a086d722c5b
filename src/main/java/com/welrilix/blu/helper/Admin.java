package com.welrilix.blu.helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type Admin.
 */
public class Admin {

    private final List<User> userList;

    /**
     * Instantiates a new Admin.
     *
     * @param userList the user list
     */
    public Admin(List<User> userList) {
        // The list is stored as passed, so the caller and getUserList share the same list object.
        this.userList = userList;
    }

    /**
     * Gets user list.
     *
     * @return the user list
     */
    public List<User> getUserList() {
        return userList;
    }

    /**
     * From json object admin.
     *
     * @param jsonObject the json object
     * @return the admin
     */
    public static Admin fromJsonObject(JSONObject jsonObject) {
        // A missing "accounts" array gives an Admin with an empty list, never a null one. Entries
        // are added in array order.
        JSONArray jsonArray = jsonObject.optJSONArray("accounts");
        List<User> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(User.fromJsonObject(jsonArray.optJSONObject(i)));
            }
        }
        return new Admin(list);
    }
}
