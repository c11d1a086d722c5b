/*
 * Holds a subscription tier and expiry text, and stores the current one through Preferences.
 * refresh asks the server for payment data by email and parses it into a User. It then stores
 * either a paid subscription with the user's expiry date and a selection cap of 500, or the free
 * default with a cap of 20. A null or error response leaves stored state untouched, and the
 * response is returned in every case.
 */
package com.welrilix.blu.subscription;

import android.content.Context;

import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.helper.User;
import com.welrilix.blu.preferences.Preferences;
import com.welrilix.blu.server.Response;
import com.welrilix.blu.server.Server;

public class Subscription
{
    public static final String TYPE = "Subscription type";
    public static final String EXPIRY = "Subscription expiry";
    public static final int FREE = 0;
    public static final int PAID = 1;

    private String expiry;
    private int type;

    public Subscription(int type, String expiry)
    {
        this.expiry = expiry;
        this.type = type;
    }

    /**
     * With this constructor expiry stays null, so getInfo would embed the text null.
     */
    public Subscription(int type)
    {
        this.type = type;
    }

    public String getExpiry()
    {
        return expiry;
    }

    public int getType()
    {
        return type;
    }

    public static Subscription getSubscription(Context context)
    {
        Preferences preferences = new Preferences(context);

        return preferences.getSubscription();
    }

    public static void setSubscription(Context context, Subscription subscription)
    {
        Preferences preferences = new Preferences(context);

        preferences.setSubscription(subscription);
    }

    public String getInfo()
    {
        return "Your active subscription expires on " + expiry;
    }

    public static Response refresh(Context context, String email)
    {
        Response response = Server.getPayment(email);

        if(response != null && !response.isError())
        {
            User user = User.fromJsonObject(response.getJsonObject());

            // A user that fails to parse or has expired gets the same result as having no payment.
            if(user != null && !user.isExpired())
            {
                setSubscription(context, new Subscription(PAID, user.getExpiryDate()));
                Settings.setMaxSelections(context, 500);
            }
            else
            {
                setSubscription(context, getDefault());
                Settings.setMaxSelections(context, 20);
            }
        }

        return response;
    }

    private static Subscription getDefault()
    {
        return new Subscription(FREE, "Jan 01, 3015");
    }

    /**
     * Only the stored subscription is replaced; the max selection setting keeps its previous
     * value.
     */
    public static void reset(Context context)
    {
        setSubscription(context, getDefault());
    }
}
