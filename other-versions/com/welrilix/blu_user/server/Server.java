/*
 * Sends blocking GET requests to the subscription server and turns each reply into a Response.
 * Every method follows one path: build the URL from a Config.Urls base and encoded segments,
 * connect, read the body through Utils.convertStreamToString, parse it as a JSONObject and wrap
 * it. Any Exception or a null body yields new Response(null), so callers get an error Response
 * instead of an exception or null. Because the calls block, they must run off Android's main
 * thread.
 */
package com.welrilix.blu_user.server;

import com.welrilix.blu_user.helper.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {

    public static Response getPayment(String email) {
        Response response = null;

        try {
            URL url = new URL(
                    Config.Urls.GET_PAYMENT + "/" + URLEncoder.encode(email.replace(".com", "_com"), "UTF-8")
            );

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            // Caps each wait for response data at 30 seconds; the connect phase keeps the
            // connection's default timeout.
            conn.setReadTimeout(30000);

            conn.connect();

            // getInputStream throws for HTTP error statuses such as 404, and the outer catch turns
            // that into an error Response.
            String results = Utils.convertStreamToString(conn.getInputStream());
            if (results != null) {
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    response = new Response(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();

                    response = new Response(null);
                }

            } else {
                response = new Response(null);
            }

        } catch (Exception e){
            e.printStackTrace();
            response = new Response(null);
        }

        return response;
    }

    public static Response getAccounts(String subscriptionId) {
        Response response = null;

        try {
            URL url = new URL(
                    Config.Urls.GET_ACCOUNTS + "/" + URLEncoder.encode(subscriptionId.replace(".com", "_com"), "UTF-8")
            );

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            conn.setReadTimeout(30000);

            conn.connect();

            String results = Utils.convertStreamToString(conn.getInputStream());
            if (results != null) {
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    response = new Response(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();

                    response = new Response(null);
                }

            } else {
                response = new Response(null);
            }

        } catch (Exception e){
            e.printStackTrace();
            response = new Response(null);
        }

        return response;
    }

    public static Response addAccount(String subscriptionId, String newUserEmail) {
        Response response = null;

        try {
            // Builds two path segments in fixed order, the subscription id and then the new user's
            // email, each with the same ".com" rewrite and encoding.
            URL url = new URL(Config.Urls.ADD_ACCOUNT + "/" +
                    URLEncoder.encode(subscriptionId.replace(".com", "_com"), "UTF-8") + "/" +
                    URLEncoder.encode(newUserEmail.replace(".com", "_com"), "UTF-8")
            );

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            conn.setReadTimeout(30000);

            conn.connect();

            String results = Utils.convertStreamToString(conn.getInputStream());
            if (results != null) {
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    response = new Response(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();

                    response = new Response(null);
                }

            } else {
                response = new Response(null);
            }

        } catch (Exception e){
            e.printStackTrace();
            response = new Response(null);
        }

        return response;
    }
}
