/*
 * Holds the fixed strings used to talk to the subscription server. Urls holds base endpoints,
 * which Server extends with slash-separated path segments. Fields holds JSON key names, which
 * Response passes to the org.json opt getters.
 */
package com.welrilix.blu_user.server;

public class Config {
    public static final String VALIDATION_CODE = "VALIDATION_CODE_PLACEHOLDER";
    public static final String FILE_UPLOAD_URL = "http://www.vendor.example/Android/Blu/fileUpload.php";

    public static class Urls {
        /**
         * These are package-private, so only code in this package, such as Server, reads them.
         * Each base gets "/" plus URL-encoded segments appended, never a query string.
         */
        static final String ADD_ACCOUNT = "http://www.blu.vendor.example/index.php/Subscriptions/addAccount";
        static final String GET_PAYMENT = "http://www.blu.vendor.example/index.php/Subscriptions/get";
        static final String GET_ACCOUNTS = "http://www.blu.vendor.example/index.php/Subscriptions/getAccounts";
    }

    public static class Fields {
        public static final String ERROR = "error";
        public static final String SUCCESS = "success";
        public static final String MESSAGE = "message";
        public static final String TOTAL_ACCOUNTS = "total_accounts";
        public static final String ALLOWABLE_ACCOUNTS = "allowable_accounts";
        public static final String ACCOUNTS = "accounts";


        public static final String ID = "id";

        public static final String SUBSCRIPTION_ID = "subscr_id";
        public static final String PAYMENT_AMOUNT = "mc_gross";
        public static final String PAYMENT_SUBSCRIPTION_EXPIRY_DATE = "expiry_date";
        public static final String PAYMENT_SUBSCRIPTION_EXPIRED = "expired";
        public static final String PAYMENT_TYPE = "payment_type";

        public static final String USER_ID = "user_id";
        public static final String ERROR_CODE = "error_code";
    }
}
