/*
 * Runs one scheduled alarm per start. A foreground notification goes up first. The "alarm id"
 * extra drives a background load of the alarm, its account, graph objects, schedules and posts. If
 * every piece is present and the account's package is installed, an explicit intent carrying that
 * data starts a service in that package. In every case the alarm then goes through updateAlarm and
 * the service stops itself. A Settings flag marks the service as running from onCreate until
 * onDestroy.
 */
package com.welrilix.blu.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.welrilix.blu.R;
import com.welrilix.blu.database.Accessor;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.scheduler.Alarm;
import com.welrilix.blu.scheduler.Schedule;

import java.util.List;

public class AlarmService extends Service {

    private final int startMode = START_STICKY;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Settings.setAlarmServiceRunning(getBaseContext(), true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent intentStop = new Intent(getBaseContext(), UtilService.class);
        intentStop.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_STOP_SCHEDULE);
        // The notification's intent carries ACTION_STOP_SCHEDULE for UtilService, which calls
        // stopService on this class.
        startForeground(Notification.INITIALIZING_ALARM_NOTIFICATION_ID, Notification.getStatusNotification(getBaseContext(), new com.welrilix.blu.notification.Status(R.drawable.ic_notification, "Schedule", "Initializing..."), intentStop));

        final int alarmId = intent != null ? intent.getIntExtra("alarm id", 0) : 0;
        // stopSelf does not end this method. The task below still runs, but finish starts out
        // true, so it skips all loading and calls updateAlarm(null, null), which returns at once.
        if (alarmId == 0) {
            stopSelf();
        }

        new AsyncTask() {

            // These belong to this start's task, so a later start of the running service can
            // neither leave its finish flag set here nor overwrite this alarm.
            private Alarm alarm = null;

            // finish starts true only for id 0. It is then set at the first missing or unusable
            // piece, and later steps check it.
            private boolean finish = alarmId == 0;

            private List<GraphObject> graphObjects = null;
            private List<Schedule> schedules = null;
            private List<Post> posts = null;

            private Account account = null;

            @Override
            protected Object doInBackground(Object[] params) {

                // Each check stops the chain at the first failure. Only an invalid alarm is also
                // cancelled and saved here, and it still goes through updateAlarm afterwards.
                if (!finish) {
                    alarm = Accessor.Alarms.fetchByAlarmId(getBaseContext(), alarmId);

                    if (alarm == null) {
                        finish = true;
                    } else if (alarm.isCancelled()) {
                        finish = true;
                    } else if (!alarm.valid()) {
                        alarm.setCancelled(true);
                        alarm.cancel(getBaseContext());
                        Accessor.Alarms.update(getBaseContext(), alarm);
                        finish = true;
                    } else {
                        account = Account.getFromString(alarm.getAccount());

                        if (account == null) {
                            finish = true;
                        } else {
                            // Graph objects are required only for post and comment actions. Other
                            // actions continue even when the list is null or empty.
                            graphObjects = alarm.getGraphObjectsAsList();

                            // posting and commenting need at least one graph object
                            if ((alarm.getAction() == Alarm.Action.ACTION_POST || alarm.getAction() == Alarm.Action.ACTION_COMMENT) && (graphObjects == null || graphObjects.size() < 1)) {
                                finish = true;
                            } else {
                                schedules = Accessor.Schedules.fetchByAlarmId(getBaseContext(), alarmId);

                                if (schedules == null || schedules.size() < 1) {
                                    finish = true;
                                }

                                // Posts are fetched only when schedules exist. Otherwise posts
                                // stays null, and the next check sets finish a second time.
                                if (schedules != null && schedules.size() > 0) {
                                    posts = Accessor.Posts.fetchBySchedules(getBaseContext(), schedules);
                                }

                                if (posts == null || posts.size() < 1) {
                                    finish = true;
                                }
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                // This runs on the main thread after doInBackground. Both branches end with
                // updateAlarm and stopSelf, so the alarm is re-saved whether or not anything was
                // sent.
                if (finish) {
                    updateAlarm(alarm, graphObjects);
                    stopSelf();
                } else {
                    // If the account's package is not installed, nothing is sent, but the alarm is
                    // still updated below.
                    if(isPackageInstalled(account.getPackageName())) {
                        // The target is explicit: the account's package plus a fixed class name.
                        // Graph objects and posts travel as the strings from their getListAsString
                        // methods, and "require_feature" is always 0.
                        Intent intent = new Intent();
                        intent.putExtra("is_group", alarm.getGraphObjectType());
                        intent.putExtra("request_type", alarm.getAction());
                        intent.putExtra("require_feature", 0);
                        intent.putExtra("graph_objects", GraphObject.getListAsString(graphObjects));
                        intent.putExtra("posts", Post.getListAsString(posts));
                        intent.setComponent(new ComponentName(account.getPackageName(), "com.welrilix.blu_user.service.RequestService"));
                        getBaseContext().startService(intent);
                    }

                    updateAlarm(alarm, graphObjects);
                    stopSelf();
                }
            }
        }.execute();

        return startMode;
    }

    /**
     * The GET_ACTIVITIES flag only shapes the returned info, which is discarded. The call serves
     * purely as an existence check that returns false when the package is unknown.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves the alarm after a run on a separate background task. A null alarm, from id 0 or a
     * failed fetch, is skipped. Otherwise update() is called first. Then a delete action that had
     * graph objects, or any alarm that is no longer valid, is cancelled. The alarm is saved in
     * every non-null case.
     */
    private void updateAlarm(final Alarm alarm, final List<GraphObject> graphObjects) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                if (alarm == null) {
                    return null;
                }

                alarm.update();

                if (alarm.getAction() == Alarm.Action.ACTION_DELETE && graphObjects != null && graphObjects.size() > 0) {
                    alarm.setCancelled(true);
                    alarm.cancel(getBaseContext());
                } else if (!alarm.valid()) {
                    alarm.setCancelled(true);
                    alarm.cancel(getBaseContext());
                }
                Accessor.Alarms.update(getBaseContext(), alarm);
                return null;
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This clears the running flag set in onCreate and removes the foreground notification.
        Settings.setAlarmServiceRunning(getBaseContext(), false);
        stopForeground(true);
    }
}
