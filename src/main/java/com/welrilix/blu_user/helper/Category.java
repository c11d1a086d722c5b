package com.welrilix.blu_user.helper;

/**
 * A user-made category of groups (type 0), my groups (type 1) or pages (type 2), stored by
 * Accessor.Categories. The static titles name the categories and sub-categories of the logs that
 * the bump and delete pickers list.
 */
public class Category {

    /**
     * Log categories by index: 0 posts (log type 0), 1 comments (log type 1), 2 all.
     */
    private static final String[] LOGS_CATEGORIES = {"Posts", "Comments", "All"};
    private static final String[] LOGS_CATEGORIES_NOUNS = {"posts", "comments", "logs"};
    /**
     * Log sub-categories by index: 0 successful (a Facebook post id and not deleted), 1 all,
     * 2 failed (no Facebook post id), 3 deleted.
     */
    private static final String[] LOGS_SUB_CATEGORIES = {"Successful", "All", "Failed", "Deleted"};

    private int id;
    private String name;
    private int type;

    public Category(int id, String name, int type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public static String[] getLogsCategories() {
        return LOGS_CATEGORIES;
    }

    public static String[] getLogsSubCategories() {
        return LOGS_SUB_CATEGORIES;
    }

    /**
     * For example (0, 2) gives "Failed posts" and (2, 1) "All logs".
     */
    public static String getLogsCategoryAsString(int category, int subCategory) {
        return LOGS_SUB_CATEGORIES[subCategory] + " " + LOGS_CATEGORIES_NOUNS[category];
    }
}
