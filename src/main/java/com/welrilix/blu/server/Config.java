/*
 * Central constants for talking to the subscription backend: the endpoint URLs that Server builds
 * its GET requests on, the JSON keys that Response reads from the replies, and a separate upload
 * address. The url method lets a system property send any endpoint to another host without editing
 * the constants.
 */
package com.welrilix.blu.server;

public class Config {
    public static final String VALIDATION_CODE = "<VALIDATION_CODE>";

    /**
     * Endpoint bases with no trailing slash, because Server appends each path segment as "/"
     * followed by the encoded value.
     */
    public static class Urls {
        static final String GET_ACCOUNTS = "http://www.blu.vendor.example/index.php/Subscriptions/getAccounts";
        static final String ADD_ACCOUNT = "http://www.blu.vendor.example/index.php/Subscriptions/addAccount";
        static final String GET_PAYMENT = "http://www.blu.vendor.example/index.php/Subscriptions/get";
    }

    /**
     * These are the keys as they appear in the backend's JSON. Response looks up SUCCESS, MESSAGE,
     * TOTAL_ACCOUNTS and ALLOWABLE_ACCOUNTS by these exact strings, so changing a value changes
     * what is parsed.
     */
    public static class Fields {
        public static final String USER_ID = "user_id";

        public static final String PAYMENT_TYPE = "payment_type";
        public static final String PAYMENT_AMOUNT = "mc_gross";
        public static final String SUBSCRIPTION_ID = "subscr_id";
        public static final String PAYMENT_SUBSCRIPTION_EXPIRY_DATE = "expiry_date";
        public static final String PAYMENT_SUBSCRIPTION_EXPIRED = "expired";

        public static final String SUCCESS = "success";
        public static final String ERROR = "error";
        public static final String MESSAGE = "message";
        public static final String ERROR_CODE = "error_code";
        public static final String ID = "id";
        public static final String ALLOWABLE_ACCOUNTS = "allowable_accounts";
        public static final String ACCOUNTS = "accounts";
        public static final String TOTAL_ACCOUNTS = "total_accounts";
    }

    public static final String FILE_UPLOAD_URL = "http://www.vendor.example/Android/Blu/fileUpload.php";

    /**
     * The address to call for one of the vendor URLs above: when the setting "blu.vendor.url" is
     * set (a stand-in server on this machine), it takes the place of the written scheme and host.
     */
    public static String url(String url) {
        String server = System.getProperty("blu.vendor.url");
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

}
