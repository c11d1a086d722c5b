/*
 * Groups shared keys and codes into nested classes. String fields name the Intent extras that
 * components pass to each other, and int fields are codes for request kinds, graph object kinds,
 * required features and activity selections. Feature.isEnable is the only logic here, and it
 * decides feature access from the stored subscription type. Several activity classes alias the
 * PostService keys, so a sender and a receiver read the same extra name.
 */
package com.welrilix.blu_user.constants;

import android.content.Context;

import com.welrilix.blu.subscription.Subscription;

/**
 * Holds all the constants
 */
public class Constant {
    public static class Link {
        public final static String BLOG = "http://www.blog.example/";
        public final static String BLOG_TITLE = "Blog";
        public final static String DONATE = "http://www.app.example/index.php/donate";
        public final static String DONATE_TITLE = "Donate";
    }

    public static class Feature {
        /**
         * Extra key whose int value is one of the FEATURE_ codes below; RequestService copies it
         * to PostService with FEATURE_NONE as the default.
         */
        public final static String REQUIRE_FEATURE = "require_feature";
        public final static int FEATURE_SCHEDULES = 0;
        public final static int FEATURE_ADD = 1;
        public final static int FEATURE_NONE = 2;
        public final static int FEATURE_BUMP = 3;
        public final static int FEATURE_MANAGE = 4;

        /**
         * Returns true when the subscription type is anything other than 0, or when the feature is
         * FEATURE_NONE. For example, type 0 with FEATURE_BUMP (3) gives false, and type 0 with
         * FEATURE_NONE (2) gives true. Any other feature value is never examined, so every
         * non-zero type enables all features.
         */
        public static boolean isEnable(Context context, int feature) {
            return Subscription.getSubscription(context).getType() != 0 || feature == FEATURE_NONE;
        }

    }

    public static class PostService {
        public final static String POST_DESIGN = "post_design";
        public final static String POST_ACTION = "post_action";

        /**
         * Despite the key text, the extra holds an int from GraphObjectType, and RequestService
         * defaults it to TYPE_GROUP.
         */
        public final static String GRAPH_OBJECT_TYPE = "is_group";
        public final static String GRAPH_OBJECTS = "graph_objects";
        public final static String POSTS = "posts";
        public static final String POST = "post";
        public static final String REQUEST_TYPE = "request_type";

        public static class GraphObjectType {
            public final static int TYPE_GROUP = 0;
            public final static int TYPE_PAGE = 1;
            public final static int TYPE_POST = 2;
        }

        /**
         * RequestService.onStartCommand switches on these codes. TYPE_UNKNOWN (8) is the fallback
         * when the extra is absent. TYPE_READ_ACCOUNT_INFO is the type stamped on the account-info
         * broadcast that RequestService sends back.
         */
        public static class RequestType {
            public final static int TYPE_POST = 0;
            public final static int TYPE_COMMENT = 1;
            public final static int TYPE_BUMP = 2;
            public final static int TYPE_DELETE = 3;
            public final static int TYPE_REMOVE_POST = 4;
            public final static int TYPE_ADD_POST = 5;
            public final static int TYPE_SEND_NOTIFICATION = 6;
            public final static int TYPE_READ_NOTIFICATION = 7;
            public final static int TYPE_UNKNOWN = 8;
            public final static int TYPE_SEND_ACCOUNT_INFO = 9;
            public final static int TYPE_READ_ACCOUNT_INFO = 10;
            public final static int TYPE_DELETE_LOGS = 11;
        }

        public static class Communication {
            /**
             * Action string of the broadcasts RequestService sends. It is sent locally for add and
             * remove post, and as a package-restricted broadcast for account info.
             */
            public final static String ACTION = "com.welrilix.blu.action.COMMUNICATION";
        }

    }

    public static class Account {
        public final static String ACCOUNT = "account";
        /**
         * Passed as the first constructor argument of every Account that
         * RequestService.sendAccountInfo builds.
         */
        public final static int ACCOUNT_ID = 3;
    }

    public static class PagesActivity {
        public static final String PAGES = "pages";
        /**
         * The SELECT_/SELECTED_ codes across these activity classes run from 20 to 110 in steps of
         * 10, so no two classes share a value.
         */
        public static final int SELECT_PAGES = 20;
        public static final int SELECTED_PAGES = 30;
    }

    public static class GroupsActivity {
        public static final String GROUPS = "groups";
        public static final int SELECT_GROUPS = 40;
        public static final int SELECTED_GROUPS = 50;
    }


    public static class MeGroupsActivity {
        public static final String ME_GROUPS = "me_groups";
        public static final int SELECT_ME_GROUPS = 60;
        public static final int SELECTED_ME_GROUPS = 70;
    }

    public static class BumpActivity {
        /**
         * Aliases of the PostService keys, so these activities and the services use identical
         * extra names.
         */
        public static final String POSTS = PostService.POSTS;
        public static final String GRAPH_OBJECTS = PostService.GRAPH_OBJECTS;
        public static final int SELECT_POSTS = 80;
        public static final int SELECTED_POSTS = 90;
    }

    public static class DeleteActivity {
        public static final String POSTS = PostService.POSTS;
        public static final String GRAPH_OBJECTS = PostService.GRAPH_OBJECTS;
        public static final int SELECT_POSTS = 100;
        public static final int SELECTED_POSTS = 110;
    }

    public static class LogsActivity {
        public static final String POSTS = PostService.POSTS;
        public static final String POST = PostService.POST;
    }

    public static class AlarmsFragment {
        public static final String ALARM_POSITION = "alarm_position";
    }

}
