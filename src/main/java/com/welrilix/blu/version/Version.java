/*
 * Describes one app version by app name, version name, numeric number and installed flag, and
 * converts it to and from JSON text with Gson so it can be kept or passed as a string. toString
 * and fromString use the same TypeToken type, so a string produced by one reads back through the
 * other. The other constants are keys, an action string and URLs used by other code.
 */
package com.welrilix.blu.version;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class Version
{
    public static final String KEY_VERSION = "key_version";
    public static final String REQUEST_TYPE = "request_type";
    public static final String ACTION_REQUEST = "com.welrilix.blu.ACTION.REQUEST.VERSION";

    public static final String UPDATE_URL = "https://www.app.vendor.example/index.php/update";
    public static final String DOWNLOAD_URL = "https://www.vendor.example/blu/apps/admin.apk";

    public static final int ACTION = 5;

    private String app;
    private String name;
    private int number;
    private boolean installed;

    public Version(String app, String name, int number, boolean installed)
    {
        this.app = app;
        this.name = name;
        this.number = number;
        this.installed = installed;
    }

    public static String toString(Version version)
    {
        Type type = new TypeToken<Version>() { }.getType();
        Gson gson = new GsonBuilder().create();

        return gson.toJson(version, type);
    }

    /**
     * Null input returns null without calling Gson, while malformed JSON makes Gson throw instead.
     */
    public static Version fromString(String version)
    {
        Version v = null;

        if(version != null)
        {
            Type type = new TypeToken<Version>() { }.getType();
            Gson gson = new GsonBuilder().create();

            v = gson.fromJson(version, type);
        }

        return v;
    }

    /**
     * Built fresh on each call, so calling setInstalled on the result never changes later
     * defaults.
     */
    public static Version getDefault()
    {
        return new Version("Admin", "1.0.3", 3, false);
    }

    public String getApp()
    {
        return app;
    }

    public String getName()
    {
        return name;
    }

    public int getNumber()
    {
        return number;
    }

    public boolean isInstalled()
    {
        return installed;
    }

    /**
     * installed is the only field that can change after construction.
     */
    public void setInstalled(boolean installed)
    {
        this.installed = installed;
    }
}
