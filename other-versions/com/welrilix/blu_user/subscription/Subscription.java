/*
 * Models a subscription as a type code (free, paid or trial) plus an expiry string, stored through
 * Preferences on every get and set. refresh asks the server for payment data for an email. On a
 * good reply it stores either a paid subscription or the free default, and sets selection limits
 * in Settings to match. On a null or error reply nothing stored changes.
 */
package com.welrilix.blu_user.subscription;

import android.content.Context;

import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.helper.User;
import com.welrilix.blu_user.preferences.Preferences;
import com.welrilix.blu_user.server.Response;
import com.welrilix.blu_user.server.Server;

public class Subscription {

    public static final String TYPE = "Subscription type";

    public static final String EXPIRY = "Subscription expiry";

    public static final int FREE = 0;

    public static final int PAID = 1;

    public static final int TRIAL = 2;

    private String expiry;

    private int type;

    public Subscription(int type, String expiry) {
        this.expiry = expiry;
        this.type = type;
    }

    /**
     * Leaves expiry null, so getInfo on such an instance ends with the text "null".
     */
    public Subscription(int type) {
        this.type = type;
    }

    public String getExpiry() {
        return expiry;
    }

    public int getType() {
        return type;
    }

    public static Subscription getSubscription(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.getSubscription();
    }

    public static void setSubscription(Context context, Subscription subscription) {
        Preferences preferences = new Preferences(context);
        preferences.setSubscription(subscription);
    }

    public String getInfo() {
        return "Your active subscription expires on " + expiry;
    }

    /**
     * Returns the server response as received, so callers can check for errors themselves.
     */
    public static Response refresh(Context context, String email) {
        final Response response = Server.getPayment(email);
        if (response != null && !response.isError()) {
            final User user = User.fromJsonObject(response.getJsonObject());
            // A reply that parses to no user, or to an expired one, falls back to the free default
            // with a cap of 20 selections and the last category reset to 0. A paid user gets a cap
            // of 500 and keeps the last category.
            if (user == null || user.isExpired()) {
                setSubscription(context, getDefault());
                Settings.setMaxSelections(context, 20);
                Settings.setLastCategorySelected(context, 0);
            } else {
                setSubscription(context, new Subscription(PAID, user.getExpiryDate()));
                Settings.setMaxSelections(context, 500);
            }
        }

        return response;
    }

    private static Subscription getDefault() {
        return new Subscription(FREE, "Jan 01, 3015");
    }

    public static void reset(Context context) {
        setSubscription(context, getDefault());
    }
}
