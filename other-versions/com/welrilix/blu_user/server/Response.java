/*
 * Wraps one parsed server reply, with a null object as the only failure marker, set by Server for
 * network, read or parse failures. Callers must check isError before the account getters, which
 * call straight into the object.
 */
package com.welrilix.blu_user.server;

import org.json.JSONObject;

public class Response {
    private static final String ERROR = "Response error";
    private static final String ERROR_NONE = "No error";

    private boolean error;
    private JSONObject jsonObject;

    public Response(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        error = this.jsonObject == null;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorMessage() {
        return error ? ERROR : ERROR_NONE;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    // Accounts
    public boolean isSuccess() {
        // The opt getters never throw on a missing or mistyped key; they yield false, an empty
        // string or the given 0.
        return jsonObject.optBoolean(Config.Fields.SUCCESS);
    }

    public String getMessage() {
        return jsonObject.optString(Config.Fields.MESSAGE);
    }

    public int getTotalAccounts() {
        return jsonObject.optInt(Config.Fields.TOTAL_ACCOUNTS, 0);
    }

    public int getAllowableAccounts() {
        return jsonObject.optInt(Config.Fields.ALLOWABLE_ACCOUNTS, 0);
    }
}
