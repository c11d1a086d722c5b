/*
 * Stand-in for the Facebook SDK's GraphResponse: the Graph stand-in's answer to one request,
 * either a JSON object or an error. A list answer carries a paging link, which
 * getRequestForPagedResults turns into the request for the next page.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    /**
     * The SDK also has PREVIOUS.
     */
    public enum PagingDirection {
        NEXT
    }

    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        if (jsonObject == null || jsonObject.optJSONObject("paging") == null) {
            return null;
        }
        String link = jsonObject.optJSONObject("paging").optString("next", null);
        if (link == null) {
            return null;
        }
        return new GraphRequest(request.getAccessToken(), link, null, HttpMethod.GET, null);
    }

    @Override
    public String toString() {
        // Any error prints as 400, even the store's 500.
        return "{Response:  responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + jsonObject
                + ", error: " + error + "}";
    }
}
