/*
 * Wraps the app's default SharedPreferences with typed getters and setters, each under a fixed
 * string key with its own fallback for when nothing has been stored. One Editor is created in the
 * constructor and reused. Every setter puts a single value and commits at once, so writes are
 * synchronous and visible to the next read. A subscription is kept as two keys, type and expiry,
 * and rebuilt from them on read.
 */
package com.welrilix.blu.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welrilix.blu.helper.PostSettings;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.subscription.Subscription;

public class Preferences {
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public Preferences(Context context){
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Kept for the life of the object; since every setter commits straight away, no pending
        // edits linger between calls.
        this.editor = sharedPreferences.edit();
    }

    private void save(){
        // commit writes synchronously on the calling thread, so each setter blocks until the value
        // is stored.
        editor.commit();
    }

    /**
     * option indexes PostSettings.SETTINGS_DEFAULT for the fallback, and the index is evaluated
     * before the lookup, so it must be within that array's bounds even when a value is already
     * stored.
     */
    public int getOption(int option, final String settingsKey) {
        return sharedPreferences.getInt(settingsKey, PostSettings.SETTINGS_DEFAULT[option]);
    }

    /**
     * Stores which as the value for settingsKey, the value getOption reads back.
     */
    public void resetOption(final String settingsKey, int which){
        editor.putInt(settingsKey, which);
        save();
    }

    public void setMaxSelections(int maxSelections){
        editor.putInt("max selection key", maxSelections);
        save();
    }

    public int getMaxSelections(){
        return sharedPreferences.getInt("max selection key", Settings.MAX_SELECTIONS);
    }

    public int getLastCategorySelected(){
        return sharedPreferences.getInt("last category selected", 0);
    }

    public void setLastCategorySelected(int lastCategorySelected){
        editor.putInt("last category selected", lastCategorySelected);
        save();
    }

    /**
     * Null until setGroups has stored a string.
     */
    public String getGroups(){
        return sharedPreferences.getString("groups", null);
    }

    public void setGroups(String groups){
        editor.putString("groups", groups);
        save();
    }

    public boolean isPostServiceRunning(){
        return sharedPreferences.getBoolean("service post", false);
    }

    public void setPostServiceRunning(boolean isPostServiceRunning){
        editor.putBoolean("service post", isPostServiceRunning);
        save();
    }

    public String getEmail(){
        return sharedPreferences.getString("email", null);
    }

    public void setEmail(String email){
        editor.putString("email", email);
        save();
    }

    public boolean showRiskDialog() {
        return sharedPreferences.getBoolean("show risk dialog key", true);
    }

    public void setShowRiskDialog(boolean showRiskDialog){
        editor.putBoolean("show risk dialog key", showRiskDialog);
        save();
    }

    /**
     * With nothing stored, type falls back to 0 and expiry to a fixed date string.
     */
    public Subscription getSubscription(){
        int type = sharedPreferences.getInt("Subscription type", 0);
        String expiry = sharedPreferences.getString("Subscription expiry", "Jan 01, 3015");
        Subscription subscription = new Subscription(type, expiry);
        return subscription;
    }

    /**
     * Both keys are put before a single commit, so they are saved together.
     */
    public void setSubscription(Subscription subscription){
        editor.putInt("Subscription type", subscription.getType());
        editor.putString("Subscription expiry", subscription.getExpiry());
        save();
    }

    public boolean isRandomPosting(){
        return sharedPreferences.getBoolean("random posting key", true);
    }

    public void setRandomPosting(boolean randomPosting){
        editor.putBoolean("random posting key", randomPosting);
        save();
    }

    public boolean isAlarmServiceRunning(){
        return sharedPreferences.getBoolean("service alarm", false);
    }

    public void setAlarmServiceRunning(boolean isAlarmServiceRunning){
        editor.putBoolean("service alarm", isAlarmServiceRunning);
        save();
    }

    public boolean showBanner(){
        return sharedPreferences.getBoolean("show banner", true);
    }

    public void setShowBanner(boolean showBanner){
        editor.putBoolean("show banner", showBanner);
        save();
    }

    public boolean showHideBannerDialog(){
        return sharedPreferences.getBoolean("show hide banner dialog key", true);
    }

    public void setShowHideBannerDialog(boolean showHideBannerDialog){
        editor.putBoolean("show hide banner dialog key", showHideBannerDialog);
        save();
    }
}
