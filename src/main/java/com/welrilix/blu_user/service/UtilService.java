/*
 * Runs one small maintenance action per start, chosen by the int extra stored under UTIL with a
 * value from Utils, then stops itself. The actions stop PostService or RequestService, delete
 * stored logs for a list of posts, or show a status notification asking the user to log in or
 * upgrade. Other services, such as RequestService, build these intents for their notifications.
 */
package com.welrilix.blu_user.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.welrilix.blu_user.LoginActivity;
import com.welrilix.blu_user.R;
import com.welrilix.blu.SettingsActivity;
import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.notification.Status;

import java.util.List;

public class UtilService extends Service {
    public static final String UTIL = "util service util";

    /**
     * These are the values of the UTIL extra; any value outside 1 to 5 is ignored.
     */
    public static class Utils {
        public static final int ACTION_NO_ACTION = 0;
        public static final int ACTION_STOP_POSTING = 1;
        public static final int ACTION_STOP_REQUEST = 2;
        public static final int ACTION_DELETE_LOGS = 3;
        public static final int ACTION_SHOW_FEATURE_NOTIFICATION = 4;
        public static final int ACTION_SHOW_LOGIN_NOTIFICATION = 5;
    }

    private final int startMode;
    /**
     * Holds the action of the most recent start and is overwritten on each start.
     */
    private int util;

    public UtilService() {
        startMode = START_REDELIVER_INTENT;
        util = 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.log("UtilService:", "OnStartCommand");

        util = intent.getIntExtra(UTIL, Utils.ACTION_NO_ACTION);
        Notification.log("Util:", "" + util);

        switch (util) {
            case Utils.ACTION_STOP_POSTING:
                stopPosting();
                break;
            case Utils.ACTION_STOP_REQUEST:
                stopRequest();
                break;
            case Utils.ACTION_DELETE_LOGS:
                deleteLogs(intent);
                break;
            case Utils.ACTION_SHOW_FEATURE_NOTIFICATION:
                showFeatureNotification(intent);
                break;
            case Utils.ACTION_SHOW_LOGIN_NOTIFICATION:
                showLoginNotification();
                break;
            default:
                break;
        }

        // Stops at once even when deleteLogs has queued work, since that AsyncTask runs on its own
        // thread and is not tied to this service's lifecycle.
        stopSelf();
        return startMode;
    }

    private void showLoginNotification() {
        Intent intentLogin = new Intent(getBaseContext(), LoginActivity.class);
        // The notification's intent opens LoginActivity.
        Notification.showStatus(getBaseContext(), Notification.UTIL_SERVICE_NOTIFICATION, new Status(R.drawable.ic_notification, "BLU", "Click here to log in with Facebook"), intentLogin, true);
    }

    private void showFeatureNotification(Intent intent) {
        String title;
        String message;

        // The default 2 has no title case, so a missing extra shows nothing even when the feature
        // is disabled. An enabled feature also shows nothing.
        int feature = intent.getIntExtra("require_feature", 2);

        if (Constant.Feature.isEnable(getBaseContext(), feature) == false) {
            switch (feature) {
                case 1: {
                    title = "Add posts/comments";
                    break;
                }
                case 0: {
                    title = "Schedule posts";
                    break;
                }
                case 3: {
                    title = "Bump posts";
                    break;
                }
                default:
                    return;
            }

            // For example, disabled feature 3 gives the title "Bump posts" with this message under
            // id 6882, and the intent opens SettingsActivity.
            message = "Feature not available. Go pro";
            Intent intentLogin = new Intent(getBaseContext(), SettingsActivity.class);
            Notification.showStatus(getBaseContext(), 6882, new Status(R.drawable.ic_notification, title, message), intentLogin, true);
        }
    }

    private void stopRequest() {
        Intent intentRequest = new Intent(getBaseContext(), RequestService.class);
        // Asks the system to stop RequestService, whose onDestroy removes its foreground
        // notification.
        getBaseContext().stopService(intentRequest);

        Intent intentDummy = new Intent(getBaseContext(), UtilService.class);
        intentDummy.putExtra(UTIL, Utils.ACTION_NO_ACTION);
    }

    private void stopPosting() {
        Intent intentPost = new Intent(getBaseContext(), PostService.class);
        getBaseContext().stopService(intentPost);

        Intent intentDummy = new Intent(getBaseContext(), UtilService.class);
        intentDummy.putExtra(UTIL, Utils.ACTION_NO_ACTION);
    }

    private void deleteLogs(Intent intent) {
        // Parses the post list on the calling thread and holds it in a final local so the
        // anonymous task can read it.
        final List<Post> posts = Post.getListFromString(intent.getStringExtra(Constant.PostService.POSTS));

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Deletion runs off the main thread through Accessor. Only the count deleted is
                // logged, and nothing is reported back to whoever sent the intent.
                int deleted = Accessor.Logs.deleteByPosts(getBaseContext(), posts);
                Notification.log("Deleted logs:", deleted + "");
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
            }
        }.execute();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
