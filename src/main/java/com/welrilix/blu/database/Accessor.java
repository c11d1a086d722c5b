/*
 * Maps posts, alarms and schedules between model objects and rows of the three tables that
 * DatabaseHelper creates. Each public method opens its own connection through a new
 * DatabaseHelper, does one query or write, and closes it before returning, all under one shared
 * lock, so these calls never touch the database at the same time. Writes turn model fields into
 * ContentValues keyed by column name, and reads build models back by column name, so the names
 * here must match the table definitions. Schedules link an alarm to a post by their ids, and
 * fetchBySchedules follows that link.
 */
package com.welrilix.blu.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrilix.blu.helper.Post;
import com.welrilix.blu.scheduler.Alarm;
import com.welrilix.blu.scheduler.Schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the hub's database: posts, alarms and schedules.
 */
public class Accessor {

    /**
     * One lock is shared by all three nested classes, so a call in Posts also waits for a call in
     * Alarms or Schedules. Every connection is opened and closed inside it.
     */
    private static final Object LOCK = new Object();

    /**
     * Flags are stored as 0 or 1 and read back as true for any non-zero value.
     */
    private static boolean getBoolean(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
    }

    /**
     * Columns are looked up by name, so a column missing from the result throws instead of reading
     * the wrong column.
     */
    private static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Rows of the posts table. The database assigns the id on insert, and a Post gets it back only
     * through a read.
     */
    public static class Posts {

        /**
         * The id is left out, so insert lets the database assign one and update never changes it;
         * flags are written as 1 or 0.
         */
        private static ContentValues getValues(Post post) {
            ContentValues values = new ContentValues();
            values.put("title", post.getTitle());
            values.put("post", post.getPost());
            values.put("post_link", post.getPostLink());
            values.put("post_picture", post.getPostPicture());
            values.put("post_name", post.getPostName());
            values.put("post_description", post.getPostDescription());
            values.put("post_caption", post.getPostCaption());
            values.put("post_type", post.getPostType());
            values.put("spin", post.isSpin() ? 1 : 0);
            values.put("draft", post.isDraft() ? 1 : 0);
            values.put("comment", post.isComment() ? 1 : 0);
            values.put("creator", post.getCreator());
            return values;
        }

        /**
         * Reads the row the cursor is on, so the cursor must already be moved onto a row.
         */
        private static Post getPost(Cursor cursor) {
            Post post = new Post();
            post.setId(getInt(cursor, "id"));
            post.setTitle(getString(cursor, "title"));
            post.setPost(getString(cursor, "post"));
            post.setPostLink(getString(cursor, "post_link"));
            post.setPostPicture(getString(cursor, "post_picture"));
            post.setPostName(getString(cursor, "post_name"));
            post.setPostDescription(getString(cursor, "post_description"));
            post.setPostCaption(getString(cursor, "post_caption"));
            post.setPostType(getInt(cursor, "post_type"));
            post.setSpin(getBoolean(cursor, "spin"));
            post.setDraft(getBoolean(cursor, "draft"));
            post.setComment(getBoolean(cursor, "comment"));
            post.setCreator(getString(cursor, "creator"));
            return post;
        }

        /**
         * @return the new post's id, 0 on failure
         */
        public static long add(Context context, Post post) {
            synchronized (LOCK) {
                SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
                // SQLiteDatabase.insert returns -1 on failure. Ids from the AUTOINCREMENT key are
                // positive, so the mapped 0 cannot be mistaken for a real row.
                long id = db.insert(DatabaseHelper.TABLE_POSTS, null, getValues(post));
                db.close();
                return id < 0 ? 0 : id;
            }
        }

        public static void update(Context context, Post post) {
            synchronized (LOCK) {
                SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
                // Rows are matched by the post's id; if no row has that id, nothing is written and
                // no error is raised.
                db.update(DatabaseHelper.TABLE_POSTS, getValues(post), "id = ?",
                        new String[]{String.valueOf(post.getId())});
                db.close();
            }
        }

        public static Post fetchById(Context context, int id) {
            synchronized (LOCK) {
                SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
                Cursor cursor = db.query(DatabaseHelper.TABLE_POSTS, null, "id = ?",
                        new String[]{String.valueOf(id)}, null, null, null);
                // A missing id gives null, not an exception.
                Post post = cursor.moveToFirst() ? getPost(cursor) : null;
                cursor.close();
                db.close();
                return post;
            }
        }

        public static List<Post> fetchAll(Context context) {
            synchronized (LOCK) {
                SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
                // Rows come in id order, which is insert order under AUTOINCREMENT.
                Cursor cursor = db.query(DatabaseHelper.TABLE_POSTS, null, null, null, null, null, "id");
                List<Post> posts = new ArrayList<>();
                while (cursor.moveToNext()) {
                    posts.add(getPost(cursor));
                }
                cursor.close();
                db.close();
                return posts;
            }
        }

        /**
         * The posts the schedules name, in the schedules' order.
         */
        public static List<Post> fetchBySchedules(Context context, List<Schedule> schedules) {
            // Makes one query per schedule, each taking and releasing the lock on its own. This
            // method holds no lock itself, so writes can happen between the lookups. A schedule
            // whose post id has no row is skipped, so the result can be shorter than the input.
            List<Post> posts = new ArrayList<>();
            for (int i = 0; i < schedules.size(); i++) {
                Post post = fetchById(context, schedules.get(i).getPostId());
                if (post != null) {
                    posts.add(post);
                }
            }
            return posts;
        }
    }

    public static class Alarms {

        /**
         * Same rule as for posts: the id is left out and flags are written as 1 or 0.
         */
        private static ContentValues getValues(Alarm alarm) {
            ContentValues values = new ContentValues();
            values.put("name", alarm.getName());
            values.put("year", alarm.getYear());
            values.put("month", alarm.getMonth());
            values.put("day", alarm.getDay());
            values.put("hour", alarm.getHour());
            values.put("minute", alarm.getMinute());
            values.put("recurrence_option", alarm.getRecurrenceOption());
            values.put("recurrence_rule", alarm.getRecurrenceRule());
            values.put("cancelled", alarm.isCancelled() ? 1 : 0);
            values.put("graph_objects", alarm.getGraphObjects());
            values.put("graph_object_type", alarm.getGraphObjectType());
            values.put("counter", alarm.getCounter());
            values.put("account", alarm.getAccount());
            values.put("action", alarm.getAction());
            return values;
        }

        private static Alarm getAlarm(Cursor cursor) {
            // The argument order must match the Alarm constructor, and the cursor must sit on a
            // row.
            return new Alarm(getInt(cursor, "id"), getString(cursor, "name"), getInt(cursor, "year"),
                    getInt(cursor, "month"), getInt(cursor, "day"), getInt(cursor, "hour"),
                    getInt(cursor, "minute"), getString(cursor, "recurrence_option"),
                    getString(cursor, "recurrence_rule"), getBoolean(cursor, "cancelled"),
                    getString(cursor, "graph_objects"), getInt(cursor, "graph_object_type"),
                    getInt(cursor, "counter"), getString(cursor, "account"), getInt(cursor, "action"));
        }

        /**
         * @return the new alarm's id, 0 on failure
         */
        public static long add(Context context, Alarm alarm) {
            synchronized (LOCK) {
                SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
                // Same -1-to-0 mapping as for posts.
                long id = db.insert(DatabaseHelper.TABLE_ALARMS, null, getValues(alarm));
                db.close();
                return id < 0 ? 0 : id;
            }
        }

        public static void update(Context context, Alarm alarm) {
            synchronized (LOCK) {
                SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
                db.update(DatabaseHelper.TABLE_ALARMS, getValues(alarm), "id = ?",
                        new String[]{String.valueOf(alarm.getId())});
                db.close();
            }
        }

        public static Alarm fetchByAlarmId(Context context, int alarmId) {
            synchronized (LOCK) {
                SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
                Cursor cursor = db.query(DatabaseHelper.TABLE_ALARMS, null, "id = ?",
                        new String[]{String.valueOf(alarmId)}, null, null, null);
                // A missing id gives null.
                Alarm alarm = cursor.moveToFirst() ? getAlarm(cursor) : null;
                cursor.close();
                db.close();
                return alarm;
            }
        }

        public static List<Alarm> fetchAll(Context context) {
            synchronized (LOCK) {
                SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
                // Rows come in id order, and cancelled alarms are included.
                Cursor cursor = db.query(DatabaseHelper.TABLE_ALARMS, null, null, null, null, null, "id");
                List<Alarm> alarms = new ArrayList<>();
                while (cursor.moveToNext()) {
                    alarms.add(getAlarm(cursor));
                }
                cursor.close();
                db.close();
                return alarms;
            }
        }
    }

    public static class Schedules {

        /**
         * @return the new schedule's id, 0 on failure
         */
        public static long add(Context context, Schedule schedule) {
            synchronized (LOCK) {
                SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
                // Only the two link ids and the type are stored; the database assigns the
                // schedule's own id.
                ContentValues values = new ContentValues();
                values.put("alarm_id", schedule.getAlarmId());
                values.put("post_id", schedule.getPostId());
                values.put("type", schedule.getType());
                long id = db.insert(DatabaseHelper.TABLE_SCHEDULES, null, values);
                db.close();
                return id < 0 ? 0 : id;
            }
        }

        public static List<Schedule> fetchByAlarmId(Context context, int alarmId) {
            synchronized (LOCK) {
                SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
                // All schedules of one alarm in insert order, or an empty list when the alarm has
                // none.
                Cursor cursor = db.query(DatabaseHelper.TABLE_SCHEDULES, null, "alarm_id = ?",
                        new String[]{String.valueOf(alarmId)}, null, null, "id");
                List<Schedule> schedules = new ArrayList<>();
                while (cursor.moveToNext()) {
                    schedules.add(new Schedule(getInt(cursor, "id"), getInt(cursor, "alarm_id"),
                            getInt(cursor, "post_id"), getInt(cursor, "type")));
                }
                cursor.close();
                db.close();
                return schedules;
            }
        }
    }
}
