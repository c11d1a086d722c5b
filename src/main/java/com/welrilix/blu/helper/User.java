/*
 * Holds one subscription record as plain fields, built from a JSON object or as sample data.
 * fromJsonObject fills it, isTrial and getSubscriptionInfo read it, and UserComparator and
 * toString order and label it by userId.
 */
package com.welrilix.blu.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class User {

    public static final String INACTIVE = "inactive";
    public static final String ACTIVE = "active";
    private static final String TYPE_TRIAL = "Trial";
    private int id;
    private String userId;
    private String subscriptionId;
    private String expiryDate;
    private boolean expired;
    private String paymentType;

    public User(int id, String userId, String subscriptionId, String expiryDate, boolean expired, String paymentType) {
        this.id = id;
        this.userId = userId;
        this.subscriptionId = subscriptionId;
        this.expiryDate = expiryDate;
        this.expired = expired;
        this.paymentType = paymentType;
    }

    public int getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * Builds five sample records with ids 0 to 4; expired flips after each add, so records 0, 2
     * and 4 are expired and 1 and 3 are not.
     */
    public static List<User> getDefault() {

        List<User> userList = new ArrayList<>();
        boolean expired = true;
        int max = 5;

        for (int i = 0; i < max; i++) {
            userList.add(new User(i, "sampleuser@example_com", "0000sampleuser@example_com", "Jan 01, 2030", expired, TYPE_TRIAL));
            if (expired) {
                expired = false;
            } else {
                expired = true;
            }
        }

        return userList;
    }

    /**
     * Missing keys do not throw: the opt methods give 0 for id, false for expired and an empty
     * string for missing text fields, so none of the fields is null on this path.
     */
    public static User fromJsonObject(JSONObject object) {
        User user = new User(
            object.optInt("id", 0),
            object.optString("user_id"),
            object.optString("subscr_id"),
            object.optString("expiry_date"),
            object.optBoolean("expired"),
            object.optString("payment_type")
        );
        return user;
    }

    public String getSubscriptionInfo() {
        return "Your active subscription expires on " + expiryDate;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * The match ignores case, so "trial" and "TRIAL" also count.
     */
    public boolean isTrial() {
        return paymentType.equalsIgnoreCase(TYPE_TRIAL);
    }

    /**
     * Orders users by userId ignoring case, so "alice" sorts before "Bob".
     */
    public static class UserComparator implements Comparator<User> {

        @Override
        public int compare(User lhs, User rhs) {
            return lhs.getUserId().compareToIgnoreCase(rhs.getUserId());
        }
    }

    /**
     * Any string form of a User, such as an entry in a list, is just its userId.
     */
    @Override
    public String toString() {
        return userId;
    }
}
