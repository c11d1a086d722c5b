/*
 * Turns the stored posting preferences into the values a posting run uses. Static getOption reads
 * one setting through Preferences, finding its key by index in SETTINGS_KEYS. The constructor
 * reads rate, retry, loop and update-status once and maps each choice to a count or flag that the
 * object keeps for its life. The instance getPostDelay turns the current rate choice into a fresh
 * random wait in milliseconds on each call. setPostRateOption can swap that choice, while the
 * stored one stays in postRateOptionDefault.
 */
package com.welrilix.blu.helper;

import android.content.Context;

import com.welrilix.blu.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PostSettings {

    /**
     * Setting indices: OPTION_LOGIN, OPTION_RATE, OPTION_LOOP, OPTION_UPDATE_STATUS and
     * OPTION_RETRY are positions 0 to 4 in SETTINGS_KEYS and SETTINGS_DEFAULT. The other OPTION_
     * values here and below are choices within one setting, so equal numbers across groups
     * (OPTION_RATE and OPTION_RATE_AUTO_FAST are both 1) are not related.
     */
    public static final int OPTION_RATE = 1;
    public static final int OPTION_GROUPS_MANUAL = 1;
    public static final int OPTION_BACKUP_ALWAYS = 0;
    public static final int OPTION_LOOP = 2;
    public static final int OPTION_RETRY = 4;
    public static final int OPTION_UPDATE_STATUS = 3;
    /**
     * Post-rate choices, read by both getPostDelay methods; OPTION_RATE_AUTO has no case in the
     * static method and falls to its default range.
     */
    public static final int OPTION_RATE_AUTO = 0;
    public static final int OPTION_RATE_AUTO_FAST = 1;
    public static final int OPTION_RATE_THRICE = 2;
    public static final int OPTION_RATE_TWICE = 3;
    public static final int OPTION_RATE_ONCE = 4;
    public static final int OPTION_RATE_ONCE_PER_2_MINUTES = 5;
    public static final int OPTION_RATE_ONCE_PER_5_MINUTES = 6;
    public static final int OPTION_RATE_ONCE_PER_10_MINUTES = 7;
    public static final int OPTION_RATE_ONCE_PER_30_MINUTES = 8;
    public static final int OPTION_RATE_ONCE_PER_45_MINUTES = 9;
    public static final int OPTION_LOOP_ONCE = 0;
    public static final int OPTION_LOOP_TWICE = 1;
    public static final int OPTION_LOOP_NEVER = 2;
    public static final int OPTION_RETRY_ONCE = 0;
    public static final int OPTION_RETRY_TWICE = 1;
    public static final int OPTION_RETRY_NEVER = 2;
    public static final int OPTION_UPDATE_STATUS_ONCE_IN_A_WHILE = 0;
    public static final int OPTION_UPDATE_STATUS_ALWAYS = 1;
    public static final int OPTION_UPDATE_STATUS_NEVER = 2;
    public static final int OPTION_LOGIN = 0;
    public static final int OPTION_LOGIN_NATIVE = 0;
    public static final int OPTION_LOGIN_WEB = 1;


    private static final String SETTINGS_POST_RATE = "setting post rate";
    private static final String SETTINGS_RETRY = "setting retry";
    private static final String SETTINGS_GROUPS = "setting groups";
    private static final String SETTINGS_BACKUP = "setting backup";
    private static final String SETTINGS_LOOP = "setting loop";
    private static final String SETTINGS_UPDATE_STATUS = "setting update status";
    private static final String SETTINGS_LOGIN_BEHAVIOUR = "setting login behaviour";

    /**
     * Default choice for each setting, in the same order as SETTINGS_KEYS: entry i belongs to key
     * i, so the two arrays must stay aligned when a setting is added or moved.
     */
    public static final int SETTINGS_DEFAULT[] = {OPTION_LOGIN_NATIVE, OPTION_RATE_TWICE,
        OPTION_LOOP_NEVER, OPTION_UPDATE_STATUS_ALWAYS, OPTION_RETRY_TWICE, OPTION_GROUPS_MANUAL, OPTION_BACKUP_ALWAYS};

    /**
     * Preference keys indexed by the setting indices above; getOption and resetOption look a key
     * up by position, so an index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
     */
    private static final String SETTINGS_KEYS[] = {SETTINGS_LOGIN_BEHAVIOUR, SETTINGS_POST_RATE, SETTINGS_LOOP,
        SETTINGS_UPDATE_STATUS, SETTINGS_RETRY, SETTINGS_GROUPS, SETTINGS_BACKUP};

    /**
     * Last delay returned by the instance getPostDelay; each call overwrites it.
     */
    private long postDelay = 0;
    /**
     * Rate choice the instance getPostDelay uses; it starts as the stored setting and changes only
     * through setPostRateOption.
     */
    private int postRateOption;
    private int postRetryOption;
    /**
     * Stored rate choice as read in the constructor, kept so a caller can go back to it after
     * setPostRateOption.
     */
    private int postRateOptionDefault;
    private long loopCount = 0;
    private long retryCount;
    private boolean updateStatus = false;
    private Random random = new Random();

    /**
     * Each getOption call builds its own Preferences and reads one key, so later preference
     * changes do not reach an existing instance; a new PostSettings picks them up.
     */
    public PostSettings(Context context) {
        postRateOption = PostSettings.getOption(context, OPTION_RATE);
        postRateOptionDefault = postRateOption;
        postRetryOption = PostSettings.getOption(context, OPTION_RETRY);

        int loopOption = PostSettings.getOption(context, OPTION_LOOP);
        int updateStatusOption = PostSettings.getOption(context, OPTION_UPDATE_STATUS);

        // Unknown retry choices fall back to 0 retries, the same as OPTION_RETRY_NEVER.
        switch (postRetryOption) {
            case OPTION_RETRY_ONCE:
                retryCount = 1;
                break;
            case OPTION_RETRY_TWICE:
                retryCount = 2;
                break;
            case OPTION_RETRY_NEVER:
                retryCount = 0;
                break;
            default:
                retryCount = 0;
                break;
        }

        // The loop choice becomes a count the same way: once is 1, twice is 2, and never or any
        // unknown value is 0.
        switch (loopOption) {
            case OPTION_LOOP_ONCE:
                loopCount = 1;
                break;
            case OPTION_LOOP_TWICE:
                loopCount = 2;
                break;
            case OPTION_LOOP_NEVER:
                loopCount = 0;
                break;
            default:
                loopCount = 0;
                break;
        }

        switch (updateStatusOption) {
            case OPTION_UPDATE_STATUS_ONCE_IN_A_WHILE:
                // The coin is tossed once here, so a given instance either always or never updates
                // status; about half of the instances built with this choice get true.
                updateStatus = random.nextBoolean();
                break;
            case OPTION_UPDATE_STATUS_ALWAYS:
                updateStatus = true;
                break;
            case OPTION_UPDATE_STATUS_NEVER:
                updateStatus = false;
                break;
            default:
                updateStatus = false;
                break;
        }
    }

    /**
     * Static delay table with wider random windows than the instance method; nextInt(n) adds 0 to
     * n-1 seconds before the value is scaled to milliseconds. OPTION_RATE_TWICE, for example,
     * gives 30 plus 0 to 59 seconds, so 30000 to 89000 ms. Any value without a case,
     * OPTION_RATE_AUTO included, gives 20 to 79 seconds. The largest product, (2700 + 179) * 1000,
     * still fits in an int before it is widened to long.
     */
    public static long getPostDelay(int postRateOption) {
        long postDelay = 0;
        Random random = new Random();

        switch (postRateOption) {
            case OPTION_RATE_AUTO_FAST:
                postDelay = (20 + random.nextInt(10)) * 1000;
                break;
            case OPTION_RATE_TWICE:
                postDelay = (30 + random.nextInt(60)) * 1000;
                break;
            case OPTION_RATE_THRICE:
                postDelay = (20 + random.nextInt(60)) * 1000;
                break;
            case OPTION_RATE_ONCE:
                postDelay = (60 + random.nextInt(60)) * 1000;
                break;
            case OPTION_RATE_ONCE_PER_2_MINUTES:
                postDelay = (120 + random.nextInt(60)) * 1000;
                break;
            case OPTION_RATE_ONCE_PER_5_MINUTES:
                postDelay = (300 + random.nextInt(120)) * 1000;
                break;
            case OPTION_RATE_ONCE_PER_10_MINUTES:
                postDelay = (600 + random.nextInt(60*3)) * 1000;
                break;
            case OPTION_RATE_ONCE_PER_30_MINUTES:
                postDelay = (30*60 + random.nextInt(60*2)) * 1000;
                break;
            case OPTION_RATE_ONCE_PER_45_MINUTES:
                postDelay = (45*60 + random.nextInt(60*3)) * 1000;
                break;
            default:
                postDelay = (20 + random.nextInt(60)) * 1000;
                break;
        }

        return postDelay;
    }


    /**
     * Choice labels per setting, indexed like the setting indices. Only OPTION_LOGIN (0) has an
     * entry, and its labels are indexed by the stored login choice: 0 is native and 1 is web.
     */
    public static List<String[]> getOptionsList() {
        List<String[]> optionsList = new ArrayList<>();
        optionsList.add(new String[]{"Native - default", "Web"});

        return optionsList;
    }

    /**
     * Titles parallel to getOptionsList, so title i names the label array at index i.
     */
    public static List<String> getOptionsListTitle() {
        List<String> optionsTitle = new ArrayList<>();
        optionsTitle.add("Login behaviour");

        return optionsTitle;
    }

    /**
     * Builds a fresh Preferences on each call; option is both passed through and used to pick the
     * key, and it must be 0 to 6.
     */
    public static int getOption(Context context, int option) {
        Preferences preferences = new Preferences(context);
        return preferences.getOption(option, SETTINGS_KEYS[option]);
    }

    /**
     * Hands selectIndex to Preferences.resetOption with the key for optionIndex; optionIndex
     * follows the same 0 to 6 rule as getOption.
     */
    public static void resetOption(Context context, int optionIndex,  int selectIndex) {
        Preferences preferences = new Preferences(context);
        preferences.resetOption(SETTINGS_KEYS[optionIndex], selectIndex);
    }

    /**
     * Changes only the choice used by later getPostDelay calls; postRateOptionDefault and the
     * stored preference are left as they were.
     */
    public void setPostRateOption(int postRateOption) {
        this.postRateOption = postRateOption;
    }

    public int getPostRateOptionDefault() {
        return postRateOptionDefault;
    }

    public boolean isUpdateStatus() {
        return updateStatus;
    }

    /**
     * Instance delay, with narrower windows than the static table: most tiers add 0 to 29 or 0 to
     * 59 seconds. With OPTION_RATE_TWICE and nextInt returning 12, the result is (30 + 12) * 1000
     * = 42000 ms.
     */
    public long getPostDelay() {
        switch (postRateOption) {
            // Auto picks a tier at random on each call. nextInt(9) yields 0 to 8, and the static
            // table sends 0 to its default of 20 to 79 seconds and 1 to 8 to their own tiers, so
            // the 45-minute tier (9) is never drawn.
            case OPTION_RATE_AUTO:
                postDelay = getPostDelay(random.nextInt(9));
                break;
            case OPTION_RATE_AUTO_FAST:
                postDelay = (20 + random.nextInt(10)) * 1000;
                break;
            case OPTION_RATE_TWICE:
                postDelay = (30 + random.nextInt(30)) * 1000;
                break;
            case OPTION_RATE_THRICE:
                postDelay = (20 + random.nextInt(30)) * 1000;
                break;
            case OPTION_RATE_ONCE:
                postDelay = (60 + random.nextInt(30)) * 1000;
                break;
            case OPTION_RATE_ONCE_PER_2_MINUTES:
                postDelay = (120 + random.nextInt(30)) * 1000;
                break;
            case OPTION_RATE_ONCE_PER_5_MINUTES:
                postDelay = (300 + random.nextInt(60)) * 1000;
                break;
            case OPTION_RATE_ONCE_PER_10_MINUTES:
                postDelay = (600 + random.nextInt(60)) * 1000;
                break;
            case OPTION_RATE_ONCE_PER_30_MINUTES:
                postDelay = (30*60 + random.nextInt(60)) * 1000;
                break;
            case OPTION_RATE_ONCE_PER_45_MINUTES:
                postDelay = (45*60 + random.nextInt(60)) * 1000;
                break;
            default:
                postDelay = (20 + random.nextInt(30)) * 1000;
                break;
        }

        return postDelay;
    }

    /**
     * Both counts are fixed in the constructor: loop is 0, 1 or 2, and retry is 0, 1 or 2.
     */
    public long getLoopCount() {
        return loopCount;
    }

    public long getRetryCount() {
        return retryCount;
    }

}
