package com.welrilix.blu_user.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The account part's database: categories, the imported groups, my groups, pages and the logs of
 * what PostService did. Every value goes into the SQL as a ? argument.
 */
public class Accessor {

    private static final String TABLE_CATEGORIES = "categories";
    private static final String TABLE_GROUPS = "facebook_groups";
    private static final String TABLE_ME_GROUPS = "me_groups";
    private static final String TABLE_PAGES = "pages";
    private static final String TABLE_LOGS = "logs";

    /**
     * The schema. One helper per application, so threads share one connection.
     */
    private static class Database extends SQLiteOpenHelper {

        private static final String NAME = "blu_user.db";
        private static final int VERSION = 1;

        private static Database instance;
        private final Context context;

        private Database(Context context) {
            super(context, NAME, null, VERSION);
            // The application context is kept, so the cached helper never holds on to an activity.
            this.context = context;
        }

        /**
         * synchronized, so two threads arriving together can't each create a helper and open the
         * file twice.
         */
        static synchronized SQLiteDatabase get(Context context) {
            Context app = context.getApplicationContext();
            // A new helper is made only on the first call or for a different application context.
            if (instance == null || instance.context != app) {
                instance = new Database(app);
            }
            // The first call creates blu_user.db through onCreate. After that the same database
            // object is handed out.
            return instance.getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps the ids of deleted categories from being reused, so a stale
            // category_id never points at a later category.
            db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type INTEGER NOT NULL)");
            createGraphObjectsTable(db, TABLE_GROUPS);
            createGraphObjectsTable(db, TABLE_ME_GROUPS);
            createGraphObjectsTable(db, TABLE_PAGES);
            // facebook_post_id NULL marks a failed post, and deleted holds 0 or 1; fetch filters
            // on both.
            db.execSQL("CREATE TABLE " + TABLE_LOGS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, post_id INTEGER, post_title TEXT,"
                    + " graph_object_id TEXT, graph_object_name TEXT, facebook_post_id TEXT, error TEXT, type INTEGER,"
                    + " post_status INTEGER, deleted INTEGER, privacy TEXT)");
        }

        private static void createGraphObjectsTable(SQLiteDatabase db, String table) {
            // id is the text primary key, so one table holds each id once. A category_id of 0
            // means unclassified.
            db.execSQL("CREATE TABLE " + table + " (id TEXT PRIMARY KEY, name TEXT, image_url TEXT, description TEXT,"
                    + " privacy TEXT, is_selected INTEGER, category_id INTEGER)");
        }

        /**
         * Nothing runs on upgrade. Raising VERSION leaves the existing tables as they are, so a
         * schema change needs its steps here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static class Categories {

        /**
         * Categories of one type (0 groups, 1 my groups, 2 pages) in the order they were made.
         */
        public static List<Category> fetchAll(Context context, int type) {
            List<Category> list = new ArrayList<>();
            // type is bound as a string. The column's INTEGER affinity makes SQLite compare "1"
            // with 1 as numbers.
            Cursor cursor = Database.get(context).query(TABLE_CATEGORIES, new String[]{"id", "name", "type"}, "type = ?",
                    new String[]{"" + type}, null, null, "id");
            while (cursor.moveToNext()) {
                list.add(new Category(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)));
            }
            cursor.close();
            return list;
        }

        /**
         * The new category's id, -1 on failure.
         */
        public static long add(Context context, Category category) {
            ContentValues values = new ContentValues();
            values.put("name", category.getName());
            values.put("type", category.getType());
            // insert returns -1 instead of throwing when the row can't be written.
            return Database.get(context).insert(TABLE_CATEGORIES, null, values);
        }

        public static int update(Context context, Category category) {
            ContentValues values = new ContentValues();
            values.put("name", category.getName());
            // Only the name changes; a category never changes type. The result is the number of
            // rows changed, 0 for an unknown id.
            return Database.get(context).update(TABLE_CATEGORIES, values, "id = ?", new String[]{"" + category.getId()});
        }

        public static int delete(Context context, Category category) {
            // Only the category row goes. Its groups keep the old category_id until
            // Groups.removeCategory resets them.
            return Database.get(context).delete(TABLE_CATEGORIES, "id = ?", new String[]{"" + category.getId()});
        }
    }

    public static class Groups {

        public static List<GraphObject> fetchAll(Context context) {
            return fetchGraphObjects(context, TABLE_GROUPS, null, null);
        }

        /**
         * The groups of one category; 0 is unclassified.
         */
        public static List<GraphObject> fetchAll(Context context, int categoryId) {
            return fetchGraphObjects(context, TABLE_GROUPS, "category_id = ?", new String[]{"" + categoryId});
        }

        public static void addAll(Context context, List<GraphObject> graphObjects) {
            addGraphObjects(context, TABLE_GROUPS, graphObjects);
        }

        public static void update(Context context, List<GraphObject> graphObjects) {
            updateGraphObjects(context, TABLE_GROUPS, graphObjects);
        }

        /**
         * Moves the groups to a category.
         */
        public static void update(Context context, List<GraphObject> graphObjects, int categoryId) {
            // One transaction for the list: either all the moves are written or, if one throws,
            // none are.
            SQLiteDatabase db = Database.get(context);
            db.beginTransaction();
            try {
                for (GraphObject graphObject : graphObjects) {
                    ContentValues values = new ContentValues();
                    values.put("category_id", categoryId);
                    // An id that isn't in the table changes nothing and raises no error.
                    db.update(TABLE_GROUPS, values, "id = ?", new String[]{graphObject.getId()});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Makes the groups of a category unclassified (category 0).
         */
        public static int removeCategory(Context context, int categoryId) {
            ContentValues values = new ContentValues();
            values.put("category_id", 0);
            // The result is how many groups became unclassified, 0 if the category held none.
            return Database.get(context).update(TABLE_GROUPS, values, "category_id = ?", new String[]{"" + categoryId});
        }
    }

    public static class MeGroups {

        public static List<GraphObject> fetchAll(Context context) {
            return fetchGraphObjects(context, TABLE_ME_GROUPS, null, null);
        }

        public static List<GraphObject> fetchAll(Context context, int categoryId) {
            return fetchGraphObjects(context, TABLE_ME_GROUPS, "category_id = ?", new String[]{"" + categoryId});
        }

        public static void addAll(Context context, List<GraphObject> graphObjects) {
            addGraphObjects(context, TABLE_ME_GROUPS, graphObjects);
        }

        public static void update(Context context, List<GraphObject> graphObjects) {
            updateGraphObjects(context, TABLE_ME_GROUPS, graphObjects);
        }
    }

    public static class Pages {

        public static List<GraphObject> fetchAll(Context context) {
            return fetchGraphObjects(context, TABLE_PAGES, null, null);
        }

        public static List<GraphObject> fetchAll(Context context, int categoryId) {
            return fetchGraphObjects(context, TABLE_PAGES, "category_id = ?", new String[]{"" + categoryId});
        }

        public static void addAll(Context context, List<GraphObject> graphObjects) {
            addGraphObjects(context, TABLE_PAGES, graphObjects);
        }

        public static void update(Context context, List<GraphObject> graphObjects) {
            updateGraphObjects(context, TABLE_PAGES, graphObjects);
        }
    }

    public static class Logs {

        /**
         * The new row's id, -1 on failure.
         */
        public static long add(Context context, Log log) {
            ContentValues values = new ContentValues();
            values.put("post_id", log.getPostId());
            values.put("post_title", log.getPostTitle());
            values.put("graph_object_id", log.getGraphObjectId());
            values.put("graph_object_name", log.getGraphObjectName());
            values.put("facebook_post_id", log.getFacebookPostId());
            values.put("error", log.getError());
            values.put("type", log.getType());
            values.put("post_status", log.getPostStatus());
            values.put("deleted", log.isDeleted() ? 1 : 0);
            values.put("privacy", log.getPrivacy());
            // On failure the id is -1, and the log is still given that id.
            long id = Database.get(context).insert(TABLE_LOGS, null, values);
            log.setLogId(id);
            return id;
        }

        public static int delete(Context context, Log log) {
            return Database.get(context).delete(TABLE_LOGS, "id = ?", new String[]{"" + log.getLogId()});
        }

        /**
         * Marks the logs of a Facebook post deleted (or not).
         */
        public static int update(Context context, String facebookPostId, boolean deleted) {
            ContentValues values = new ContentValues();
            values.put("deleted", deleted ? 1 : 0);
            // Every log carrying this Facebook post id changes. The result counts them.
            return Database.get(context).update(TABLE_LOGS, values, "facebook_post_id = ?", new String[]{facebookPostId});
        }

        /**
         * Deletes the logs of the posts and answers how many were deleted.
         */
        public static int deleteByPosts(Context context, List<Post> posts) {
            List<String> args = new ArrayList<>();
            // With no posts or null, this reads "post_id IN ()", which SQLite accepts and which
            // matches nothing, so nothing is deleted.
            String where = "post_id IN (" + placeholders(posts, args) + ")";
            return Database.get(context).delete(TABLE_LOGS, where, args.toArray(new String[args.size()]));
        }

        /**
         * Logs of the posts that are posts (log type 0), in a sub-category of Category.getLogsSubCategories().
         */
        public static List<Log> fetchPostsByPosts(Context context, List<Post> posts, int subCategory) {
            return fetch(context, posts, 0, subCategory);
        }

        /**
         * Logs of the posts that are comments (log type 1), in a sub-category.
         */
        public static List<Log> fetchCommentsByPosts(Context context, List<Post> posts, int subCategory) {
            return fetch(context, posts, 1, subCategory);
        }

        /**
         * All logs of the posts, in a sub-category.
         */
        public static List<Log> fetchAllByPosts(Context context, List<Post> posts, int subCategory) {
            return fetch(context, posts, 2, subCategory);
        }

        /**
         * The successful, not deleted logs of the posts in a category of
         * Category.getLogsCategories() (0 posts: what a bump comments on; 2 all: what a delete
         * deletes), as graph objects whose id is the Facebook post id.
         */
        public static List<GraphObject> fetchAllByPostsToGraphObjects(Context context, List<Post> posts, int category) {
            // Log is a GraphObject, so the logs are copied into a list of that type. Sub-category
            // 0 keeps only successful, not deleted logs.
            return new ArrayList<GraphObject>(fetch(context, posts, category, 0));
        }

        /**
         * category: 0 posts, 1 comments, 2 all. subCategory: 0 successful (a Facebook post id,
         * not deleted), 1 all, 2 failed (no Facebook post id), 3 deleted.
         */
        private static List<Log> fetch(Context context, List<Post> posts, int category, int subCategory) {
            List<String> args = new ArrayList<>();
            String where = "post_id IN (" + placeholders(posts, args) + ")";
            // Category 2 (all) adds no type condition.
            if (category == 0 || category == 1) {
                where += " AND type = ?";
                // Added after the post ids, in the same order as the ? marks in where.
                args.add("" + category);
            }
            // Sub-category 1 (all), and any unknown value, add no condition.
            switch (subCategory) {
                case 0:
                    where += " AND facebook_post_id IS NOT NULL AND deleted = 0";
                    break;
                case 2:
                    where += " AND facebook_post_id IS NULL";
                    break;
                case 3:
                    where += " AND deleted = 1";
                    break;
            }
            List<Log> list = new ArrayList<>();
            Cursor cursor = Database.get(context).query(TABLE_LOGS, new String[]{"id", "post_id", "post_title", "graph_object_id",
                            "graph_object_name", "facebook_post_id", "error", "type", "post_status", "deleted", "privacy"},
                    where, args.toArray(new String[args.size()]), null, null, "id");
            while (cursor.moveToNext()) {
                // deleted reads as true only for 1, matching how add stores it.
                Log log = new Log(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(5), cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9) == 1,
                        cursor.getString(10));
                log.setLogId(cursor.getLong(0));
                list.add(log);
            }
            cursor.close();
            return list;
        }

        /**
         * "?, ?, ..." for the ids of the posts, which are added to args; none for no posts.
         */
        private static String placeholders(List<Post> posts, List<String> args) {
            StringBuilder builder = new StringBuilder();
            if (posts != null) {
                for (Post post : posts) {
                    // args must be empty on entry, or the first mark gets a comma. For example,
                    // three posts give "?, ?, ?" and three ids in args.
                    builder.append(args.isEmpty() ? "?" : ", ?");
                    args.add("" + post.getId());
                }
            }
            return builder.toString();
        }
    }

    private static List<GraphObject> fetchGraphObjects(Context context, String table, String selection, String[] args) {
        List<GraphObject> list = new ArrayList<>();
        Cursor cursor = Database.get(context).query(table, new String[]{"id", "name", "image_url", "is_selected", "category_id",
                "privacy", "description"}, selection, args, null, null, "rowid");
        while (cursor.moveToNext()) {
            list.add(new GraphObject(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1,
                    cursor.getInt(4), cursor.getString(5), cursor.getString(6)));
        }
        cursor.close();
        return list;
    }

    /**
     * The list replaces what the table held. Each object is stored with the category and
     * selection it carries: the fragments copy them from the stored rows (same id) before a
     * refreshed list comes here, so they are kept.
     */
    private static void addGraphObjects(Context context, String table, List<GraphObject> graphObjects) {
        SQLiteDatabase db = Database.get(context);
        db.beginTransaction();
        try {
            // Emptying and refilling happen in one transaction, so an exception part way through
            // leaves the old rows in place.
            db.delete(table, null, null);
            for (GraphObject graphObject : graphObjects) {
                ContentValues values = new ContentValues();
                values.put("id", graphObject.getId());
                values.put("name", graphObject.getName());
                values.put("image_url", graphObject.getImageUrl());
                values.put("description", graphObject.getDescription());
                values.put("privacy", graphObject.getPrivacy());
                values.put("is_selected", graphObject.isSelected() ? 1 : 0);
                values.put("category_id", graphObject.getCategoryId());
                // A repeated id keeps its last copy, which takes the later position in rowid
                // order.
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves the selection and category of each object.
     */
    private static void updateGraphObjects(Context context, String table, List<GraphObject> graphObjects) {
        SQLiteDatabase db = Database.get(context);
        db.beginTransaction();
        try {
            for (GraphObject graphObject : graphObjects) {
                ContentValues values = new ContentValues();
                values.put("is_selected", graphObject.isSelected() ? 1 : 0);
                values.put("category_id", graphObject.getCategoryId());
                // Ids missing from the table are skipped; nothing is inserted here.
                db.update(table, values, "id = ?", new String[]{graphObject.getId()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
