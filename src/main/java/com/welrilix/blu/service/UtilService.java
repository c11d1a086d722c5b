/*
 * Dispatches single commands sent as intents. Each start reads an int code from the UTIL extra and
 * runs the matching action synchronously on the main thread. It then calls stopSelf. The actions
 * stop AlarmService or BootService and post a status, merge an account into the creators of stored
 * posts and mark them non-draft, or broadcast this app's version. AlarmService and BootService
 * attach intents with these codes to their notifications.
 */
package com.welrilix.blu.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.welrilix.blu.R;
import com.welrilix.blu.database.Accessor;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.notification.Status;
import com.welrilix.blu.version.Version;

import java.util.ArrayList;
import java.util.List;

public class UtilService extends Service {

    private final int startMode = START_REDELIVER_INTENT;

    private int util = 0;

    public static final String UTIL = "util_service_util";

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing extra reads as ACTION_NO_ACTION. That code and any unknown code fall through
        // to stopSelf with no other effect.
        util = intent.getIntExtra(UTIL, Utils.ACTION_NO_ACTION);

        switch (util) {
            case Utils.ACTION_NO_ACTION:
                break;
            case Utils.ACTION_STOP_SCHEDULE:
                stopScheduling();
                break;
            case Utils.ACTION_STOP_SCHEDULE_ON_BOOT:
                stopSchedulingOnBoot();
                break;
            case Utils.ACTION_UPDATE_POSTS:
                updatePosts(intent);
                break;
            case Utils.ACTION_REQUEST_VERSION:
                requestVersion();
                break;
            default:
                break;
        }

        // Every action above finishes before this line, so stopping right away loses no work.
        stopSelf();
        return startMode;
    }

    /**
     * The version is built from resources and sent as a string under "key_version".
     * FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps in the stopped state, such as apps
     * never launched, get the broadcast.
     */
    private void requestVersion() {
        String app = getBaseContext().getResources().getString(R.string.app_name_main);
        String name = getBaseContext().getResources().getString(R.string.current_version);
        int number = getBaseContext().getResources().getInteger(R.integer.version_number);

        Version version = new Version(app, name, number, true);

        Intent intent = new Intent("com.welrilix.blu.ACTION.REQUEST.VERSION");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("key_version", Version.toString(version));
        sendBroadcast(intent);

        Notification.log("UtilService", "version info: ");
    }

    /**
     * Stopping AlarmService runs its onDestroy, which clears its running flag and removes its
     * notification. The new status carries an intent with ACTION_NO_ACTION, which onStartCommand
     * ignores.
     */
    private void stopScheduling() {
        Intent intentSchedule = new Intent(getBaseContext(), AlarmService.class);
        getBaseContext().stopService(intentSchedule);

        Intent intent = new Intent(getBaseContext(), UtilService.class);
        intent.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_NO_ACTION);
        Notification.showStatus(getBaseContext(), Notification.UTIL_SERVICE_NOTIFICATION, new Status(R.drawable.ic_notification, "BLU", "Schedule initializing stopped..."), intent);
    }

    private void stopSchedulingOnBoot() {
        Intent intentSchedules = new Intent(getBaseContext(), BootService.class);
        getBaseContext().stopService(intentSchedules);

        Intent intent = new Intent(getBaseContext(), UtilService.class);
        intent.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_NO_ACTION);
        Notification.showStatus(getBaseContext(), Notification.UTIL_SERVICE_NOTIFICATION, new Status(R.drawable.ic_notification, "BLU", "Schedules initializing stopped..."), intent);
    }

    /**
     * Both extras must parse, or nothing is updated. Each incoming post is matched to its stored
     * copy by id, and only the stored copy's creator list is read.
     */
    private void updatePosts(Intent intent) {
        List<Post> posts = Post.getListFromString(intent.getStringExtra("posts"));
        Account account = Account.getFromString(intent.getStringExtra("account"));

        Notification.log("UtilService", "Updating");

        if (posts == null || account == null) {
            return;
        }

        for (int i = 0; i < posts.size(); i++) {
            Post post = Accessor.Posts.fetchById(getBaseContext(), posts.get(i).getId());

            if (post == null) {
                Notification.log("UtilService", "post is null");
                continue;
            }

            // If the stored creator list is missing, empty or starts with null, it is replaced by
            // a list holding only this account. Otherwise the account is appended when isSubSetOf
            // returns false.
            if (Account.getListFromString(post.getCreator()) == null || Account.getListFromString(post.getCreator()).size() < 1 || Account.getListFromString(post.getCreator()).get(0) == null) {
                List<Account> accounts = new ArrayList<>();
                accounts.add(account);
                posts.get(i).setCreator(Account.getListAsString(accounts));
            } else {
                List<Account> accounts = Account.getListFromString(post.getCreator());
                if (!account.isSubSetOf(accounts)) {
                    accounts.add(account);
                    posts.get(i).setCreator(Account.getListAsString(accounts));
                }
            }

            // Every post found in the database is saved as non-draft, even when its creator list
            // did not change.
            posts.get(i).setDraft(false);

            Accessor.Posts.update(getBaseContext(), posts.get(i));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }

    /**
     * These codes are shared with intents built in AlarmService and BootService and in this class.
     * They must stay distinct because onStartCommand switches on them.
     */
    public static class Utils {
        public static final int ACTION_NO_ACTION = 0;
        public static final int ACTION_STOP_SCHEDULE = 2;
        public static final int ACTION_STOP_SCHEDULE_ON_BOOT = 3;
        public static final int ACTION_UPDATE_POSTS = 4;
        public static final int ACTION_REQUEST_VERSION = 5;
    }
}
