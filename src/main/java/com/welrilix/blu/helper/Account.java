package com.welrilix.blu.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welrilix.blu_user.constants.Constant;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * An account part: the Facebook user it is logged in as and its Facebook app. Accounts travel
 * between the hub and the account parts as Gson strings.
 */
public class Account {

    /**
     * The lowest version code of an account part this hub works with.
     */
    public static final int MIN_VERSION_CODE = 0;

    private int id;
    private String username;
    private boolean loggedIn;
    private String imageUrl;
    private String appName;
    private String appId;
    private boolean subscribed;
    private boolean installed;
    private int versionCode;

    /**
     * versionCode is not a parameter and stays 0 until setVersionCode.
     */
    public Account(int id, String username, boolean loggedIn, String imageUrl, String appName, String appId, boolean subscribed, boolean installed) {
        this.id = id;
        this.username = username;
        this.loggedIn = loggedIn;
        this.imageUrl = imageUrl;
        this.appName = appName;
        this.appId = appId;
        this.subscribed = subscribed;
        this.installed = installed;
    }

    /**
     * The hub's list of account parts: the one built into this app.
     */
    public static List<Account> getDefault() {
        // A new list on each call, so callers may change it freely.
        List<Account> accounts = new ArrayList<>();
        accounts.add(new Account(Constant.Account.ACCOUNT_ID, "User", false, null, null, null, false, false));
        return accounts;
    }

    /**
     * Package of the account part: account 3 is built into this app, so it is this app's own.
     */
    public String getPackageName() {
        // Other ids get the id appended in decimal, so id 5 gives "com.welrilix.blu_user5".
        return id == Constant.Account.ACCOUNT_ID ? "com.welrilix.blu" : "com.welrilix.blu_user" + id;
    }

    /**
     * True when the list holds an account with this id.
     */
    public boolean isSubSetOf(List<Account> accounts) {
        // Matches on id alone, so the other fields may differ. Null entries are skipped, and a
        // null list throws.
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i) != null && accounts.get(i).getId() == id) {
                return true;
            }
        }
        return false;
    }

    public boolean requiresUpdate() {
        // MIN_VERSION_CODE is 0 and versionCode starts at 0, so this is true only for a negative
        // code set through setVersionCode or read from JSON.
        return versionCode < MIN_VERSION_CODE;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public static String getAsString(Account account) {
        Type type = new TypeToken<Account>() {
        }.getType();
        Gson gson = new GsonBuilder().create();
        return gson.toJson(account, type);
    }

    public static Account getFromString(String accountAsString) {
        Account account = null;
        if (accountAsString != null) {
            Type type = new TypeToken<Account>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            // Account has no no-arg constructor, so Gson builds it without running one, and fields
            // absent from the JSON keep 0, false or null. Empty input gives null, and malformed
            // JSON throws.
            account = gson.fromJson(accountAsString, type);
        }
        return account;
    }

    public static String getListAsString(List<Account> list) {
        Type type = new TypeToken<List<Account>>() {
        }.getType();
        Gson gson = new GsonBuilder().create();
        // JSON names are the Java field names, so renaming a field stops older strings from
        // filling it.
        return gson.toJson(list, type);
    }

    public static List<Account> getListFromString(String accountListAsString) {
        List<Account> list = null;
        if (accountListAsString != null) {
            Type type = new TypeToken<List<Account>>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            list = gson.fromJson(accountListAsString, type);
        }
        return list;
    }
}
