package com.welrilix.blu.notification;

/**
 * What a notification shows: its icon, title and text.
 */
public class Status {
    private int icon;
    private String title;
    private String content;

    /**
     * iconResId is a drawable resource id handed to setSmallIcon.
     */
    public Status(int iconResId, String title, String content) {
        this.icon = iconResId;
        this.title = title;
        this.content = content;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }
}
