/*
 * Names the database file and its version, and creates the three tables the first time a
 * connection opens where no database file exists. posts and alarms hold one row per item, and each
 * schedules row joins an alarm_id to a post_id. Accessor reads and writes these columns by name,
 * so a change on one side needs the same change on the other.
 */
package com.welrilix.blu.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The hub's database: saved posts, alarms and the schedules joining them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "blu.db";
    /**
     * onUpgrade is empty, so raising this number alone leaves the tables of an existing database
     * as they are.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_POSTS = "posts";
    public static final String TABLE_ALARMS = "alarms";
    public static final String TABLE_SCHEDULES = "schedules";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses the id of a deleted row. Flag columns
        // are INTEGER holding 0 or 1.
        db.execSQL("CREATE TABLE " + TABLE_POSTS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "title TEXT, post TEXT, post_link TEXT, post_picture TEXT, post_name TEXT, "
                + "post_description TEXT, post_caption TEXT, post_type INTEGER, spin INTEGER, "
                + "draft INTEGER, comment INTEGER, creator TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_ALARMS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, year INTEGER, month INTEGER, day INTEGER, hour INTEGER, minute INTEGER, "
                + "recurrence_option TEXT, recurrence_rule TEXT, cancelled INTEGER, graph_objects TEXT, "
                + "graph_object_type INTEGER, counter INTEGER, account TEXT, action INTEGER)");
        // alarm_id and post_id are plain integers with no foreign key, so nothing in the schema
        // ties a schedule row to an existing post or alarm.
        db.execSQL("CREATE TABLE " + TABLE_SCHEDULES + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "alarm_id INTEGER, post_id INTEGER, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
