/*
 * Wraps the backend's three GET endpoints. Each method appends URL-encoded path segments to a
 * Config.url base, reads the body through Utils.convertStreamToString and parses it into a
 * Response. Every caught exception, a null body and a non-JSON body all come back as new
 * Response(null), so callers test isError() rather than catching.
 */
package com.welrilix.blu.server;

import com.welrilix.blu.helper.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {

    public static Response getPayment(String email) {
        URL url = null;
        HttpURLConnection connection = null;
        String results = null;
        try {
            // path segments carry "_com" in place of ".com"
            url = new URL(Config.url(Config.Urls.GET_PAYMENT) + "/" + URLEncoder.encode(email.replace(".com", "_com"), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Only the read timeout is set, to 30 seconds. The connect step keeps the connection's
            // default timeout.
            connection.setReadTimeout(30000);

            connection.connect();

            // For HTTP error statuses (400 and above), getInputStream throws. The outer catch
            // turns that into an error Response.
            results = Utils.convertStreamToString(connection.getInputStream());

            if (results != null) {
                try {
                    // A body that is not a JSON object, for example a JSON array or an HTML page,
                    // throws here and becomes an error Response.
                    JSONObject json = new JSONObject(results);
                    return new Response(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new Response(null);
                }
            } else {
                return new Response(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(null);
        }
    }

    public static Response getAccounts(String subscriptionId) {
        URL url = null;
        HttpURLConnection connection = null;
        String results = null;
        try {
            // The subscription id gets the same ".com" substitution as an email before encoding. A
            // null id throws inside the try and yields an error Response.
            url = new URL(Config.url(Config.Urls.GET_ACCOUNTS) + "/" + URLEncoder.encode(subscriptionId.replace(".com", "_com"), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(30000);

            connection.connect();

            results = Utils.convertStreamToString(connection.getInputStream());

            if (results != null) {
                try {
                    JSONObject json = new JSONObject(results);
                    return new Response(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new Response(null);
                }
            } else {
                return new Response(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return new Response(null);
        }
    }

    public static Response addAccount(String subscriptionId, String newUserEmail) {
        URL url = null;
        HttpURLConnection connection = null;
        String results = null;
        try {
            // Two segments in this order: subscription, then the new user's email. Each gets the
            // ".com" substitution and is encoded on its own, giving .../addAccount/<sub>/<email>.
            url = new URL(Config.url(Config.Urls.ADD_ACCOUNT) + "/" + URLEncoder.encode(subscriptionId.replace(".com", "_com"), "UTF-8") + "/" + URLEncoder.encode(newUserEmail.replace(".com", "_com"), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(30000);

            connection.connect();

            results = Utils.convertStreamToString(connection.getInputStream());

            if (results != null) {
                try {
                    JSONObject json = new JSONObject(results);
                    return new Response(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new Response(null);
                }
            } else {
                return new Response(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(null);
        }
    }

}
