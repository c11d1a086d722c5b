package com.welrilix.blu_user.helper;

import com.welrilix.blu.helper.GraphObject;

import java.util.Comparator;

/**
 * One attempt of PostService to post, comment or delete, stored by Accessor.Logs. As a
 * GraphObject its id is the Facebook post id and its name the group or page name, so a list of
 * logs is the list of targets of a bump (comment on the post) or a delete (delete the post).
 */
public class Log extends GraphObject {

    /**
     * The row id in Accessor.Logs, 0 until the log is stored or fetched.
     */
    private long logId;
    private int postId;
    private String postTitle;
    private String graphObjectId;
    private String error;
    /**
     * 0 post, 1 comment.
     */
    private int type;
    /**
     * 1 when Facebook answered with a post id, 0 otherwise.
     */
    private int postStatus;
    private boolean deleted;

    public Log(int postId, String postTitle, String graphObjectId, String graphObjectName, String facebookPostId, String error, int type, int postStatus, boolean deleted, String privacy) {
        super(facebookPostId, graphObjectName, null, false, 0, privacy, null);
        this.postId = postId;
        this.postTitle = postTitle;
        this.graphObjectId = graphObjectId;
        this.error = error;
        this.type = type;
        this.postStatus = postStatus;
        this.deleted = deleted;
    }

    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    public int getPostId() {
        return postId;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public String getGraphObjectId() {
        return graphObjectId;
    }

    public String getGraphObjectName() {
        return getName();
    }

    public String getFacebookPostId() {
        return getId();
    }

    public String getError() {
        return error;
    }

    public int getType() {
        return type;
    }

    public int getPostStatus() {
        return postStatus;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * The post on Facebook.
     */
    public String getLink() {
        return getFacebookLink();
    }

    /**
     * The group or page name and the link, for the clipboard.
     */
    public String getSharable() {
        return getGraphObjectName() + "\n" + getLink();
    }

    public static class LogComparator implements Comparator<Log> {

        @Override
        public int compare(Log lhs, Log rhs) {
            // Orders by group or page name, ignoring case.
            return lhs.getGraphObjectName().compareToIgnoreCase(rhs.getGraphObjectName());
        }
    }
}
