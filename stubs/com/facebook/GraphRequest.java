/*
 * Stand-in for the Facebook SDK's GraphRequest: a request to the Graph API, answered here by the
 * in-process Graph stand-in (GraphStore) instead of the Facebook servers. A path may carry a
 * query, as the paging links do; its values join the parameters. executeAsync answers the
 * callback on the main thread, like the SDK.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
        Uri uri = Uri.parse(graphPath);
        for (String name : uri.getQueryParameterNames()) {
            this.parameters.putString(name, uri.getQueryParameter(name));
        }
        this.graphPath = uri.getPath();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns nothing, where the SDK returns a GraphRequestAsyncTask; the store answers on the
     * main thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = GraphStore.execute(GraphRequest.this);
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    AccessToken getAccessToken() {
        return accessToken;
    }

    String getGraphPath() {
        return graphPath;
    }

    Bundle getParameters() {
        return parameters;
    }

    HttpMethod getHttpMethod() {
        return httpMethod;
    }
}
