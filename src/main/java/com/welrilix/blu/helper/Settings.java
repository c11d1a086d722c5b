/*
 * Supplies the rows of a settings list and wraps single preference reads and writes. getDefault
 * pairs ten fixed titles with summaries built from the stored email, the Facebook profile, the
 * subscription type, granted permissions, the login choice and the version string.
 * getSectionHeader and getSectionHeaderId give the group for the row at the same index. Each
 * static getter or setter creates its own Preferences and forwards one call, and an instance holds
 * only a title and a summary.
 */
package com.welrilix.blu.helper;

import android.content.Context;

import com.facebook.Profile;
import com.welrilix.blu.R;
import com.welrilix.blu.preferences.Preferences;
import com.welrilix.blu.subscription.Subscription;

import java.util.ArrayList;
import java.util.List;

public class Settings {

    public static final String SHOW_BANNER = "show banner";

    public static final String KEY_EMAIL = "email";
    public static final String MAX_SELECTIONS_KEY = "max selection key";
    public static final String SHOW_RISK_DIALOG_KEY = "show risk dialog key";
    public static final String RANDOM_POSTING_KEY = "random posting key";
    public static final String SERVICE_ALARM = "service alarm";

    public static final String SHOW_HIDE_BANNER_DIALOG_KEY = "show hide banner dialog key";

    public static final int MAX_SELECTIONS = 20;
    public static final int LIM_SELECTIONS_SUBSCRIPTION = 500;
    /**
     * Row text for one entry of getDefault's list.
     */
    private String title;
    private String summary;

    public Settings(String title, String summary) {
        this.title = title;
        this.summary = summary;
    }

    /**
     * Titles and summaries are two parallel arrays of ten; index i of each makes row i, and that
     * same index is what getSectionHeader takes.
     */
    public static List<Settings> getDefault(Context context) {

        List<Settings> settingsList = new ArrayList<>();


        String[] title = {"Accounts", "Permissions", "Login behaviour", "Schedules", "Subscription", "Donate", "Help", "Tutorials", "Policy", "Version"};
        String[] summary;

        // Stays empty when no email is stored or reading it throws, so the status shows only the
        // bare word.
        String appendEmail = "";
        try {
            if (Settings.getEmail(context) != null) {
                appendEmail = " - " + Settings.getEmail(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String active = "";
        try {
            // Logged in with a subscription type other than 0 gives "Active - <email>", logged in
            // otherwise gives "Inactive - <email>", and not logged in gives plain "Inactive". If
            // the profile or subscription lookup throws, the row shows "Inactive" with the email
            // suffix.
            if (Profile.getCurrentProfile() != null && Subscription.getSubscription(context).getType() != 0) {
                active = "Active" + appendEmail;
            } else if (Profile.getCurrentProfile() != null) {
                active = "Inactive" + appendEmail;
            } else {
                active = "Inactive";
            }
        } catch (Exception e) {
            e.printStackTrace();
            active = "Inactive" + appendEmail;
        }

        // Login summary: the stored login choice indexes the label array, so 0 shows "Native -
        // default" and 1 shows "Web"; any other stored value throws here, outside a try.
        summary = new String[]{
            "Create and manage",
            Permission.getPermissionsGrantedAsText(context),
            PostSettings.getOptionsList().get(PostSettings.OPTION_LOGIN)[PostSettings.getOption(context, PostSettings.OPTION_LOGIN)],
            "Create and manage",
            active,
            "Support developers.",
            "Get assisted now.",
            "Learn how to use different features.",
            "Terms and conditions apply.",
            context.getResources().getString(R.string.current_version)
        };

        // Stops at the shorter array; both hold ten entries, so ten rows are built.
        for (int i = 0, j = 0; i < title.length && j < summary.length; i++, j++) {
            settingsList.add(new Settings(title[i], summary[j]));
        }

        return settingsList;
    }

    /**
     * Each wrapper from here on builds a new Preferences for a single call; none keeps state in
     * this class.
     */
    public static void setMaxSelections(Context context, int maxSelections) {
        Preferences preferences = new Preferences(context);
        preferences.setMaxSelections(maxSelections);
    }

    public static int getMaxSelections(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.getMaxSelections();
    }

    public static int getLastCategorySelected(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.getLastCategorySelected();
    }

    public static void setLastCategorySelected(Context context, int lastCategorySelected) {
        Preferences preferences = new Preferences(context);
        preferences.setLastCategorySelected(lastCategorySelected);
    }

    public static String getGroups(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.getGroups();
    }

    public static void setGroups(Context context, String groups) {
        Preferences preferences = new Preferences(context);
        preferences.setGroups(groups);
    }

    public static boolean isPostServiceRunning(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.isPostServiceRunning();
    }

    public static void setPostServiceRunning(Context context, boolean isRunning) {
        Preferences preferences = new Preferences(context);
        preferences.setPostServiceRunning(isRunning);
    }

    public static void setShowRiskDialog(Context context, boolean showRiskDialog) {
        Preferences preferences = new Preferences(context);
        preferences.setShowRiskDialog(showRiskDialog);
    }

    public static boolean showRiskDialog(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.showRiskDialog();
    }

    public static boolean isRandomPosting(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.isRandomPosting();
    }

    public static void setRandomPosting(Context context, boolean random) {
        Preferences preferences = new Preferences(context);
        preferences.setRandomPosting(random);
    }

    public static String getEmail(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.getEmail();
    }

    public static void setEmail(Context context, String email) {
        Preferences preferences = new Preferences(context);
        preferences.setEmail(email);
    }

    /**
     * index must be 0 to 9 to match getDefault's rows. Row 4 shows the current profile's name, or
     * "Logged out" when there is no profile or reading it throws. Rows 0 to 3 are "Facebook", row
     * 5 is "Profile" and rows 6 to 9 are "Support".
     */
    public static String getSectionHeader(int index) {
        String active = "Logged out";
        try {
            if (Profile.getCurrentProfile() == null) {
                active = "Logged out";
            } else {
                active = Profile.getCurrentProfile().getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] title = {"Facebook", "Facebook", "Facebook", "Facebook", "Profile: " + active, "Profile", "Support", "Support", "Support", "Support"};
        return title[index];
    }

    /**
     * Same grouping with a constant id for row 4, so rows 4 and 5 share the id "Profile" even when
     * their header text differs; an index outside 0 to 9 throws.
     */
    public static String getSectionHeaderId(int index) {
        String[] title = {"Facebook", "Facebook", "Facebook", "Facebook", "Profile", "Profile", "Support", "Support", "Support", "Support"};
        return title[index];
    }

    public static boolean isAlarmServiceRunning(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.isAlarmServiceRunning();
    }

    public static void setAlarmServiceRunning(Context context, boolean isRunning) {
        Preferences preferences = new Preferences(context);
        preferences.setAlarmServiceRunning(isRunning);
    }

    public static boolean showBanner(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.showBanner();
    }

    public static void setShowBanner(Context context, boolean show) {
        Preferences preferences = new Preferences(context);
        preferences.setShowBanner(show);
    }

    public static boolean showHideBannerDialog(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.showHideBannerDialog();
    }

    public static void setShowHideBannerDialog(Context context, boolean show) {
        Preferences preferences = new Preferences(context);
        preferences.setShowHideBannerDialog(show);
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }
}
