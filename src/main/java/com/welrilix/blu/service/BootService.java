/*
 * Re-registers stored alarms, for example after a reboot. A foreground notification goes up, each
 * non-cancelled alarm from the database gets set on a background thread, and the service then
 * stops itself. The notification's intent asks UtilService to stop this service early.
 */
package com.welrilix.blu.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.welrilix.blu.R;
import com.welrilix.blu.database.Accessor;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.scheduler.Alarm;

import java.util.List;

public class BootService extends Service {

    /**
     * START_STICKY restarts deliver a null intent. onStartCommand never reads the intent, so a
     * restart simply sets every alarm again.
     */
    private final int startMode = START_STICKY;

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
        Intent intentStop = new Intent(getBaseContext(), UtilService.class);
        intentStop.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_STOP_SCHEDULE_ON_BOOT);
        startForeground(Notification.INITIALIZING_ALARMS_NOTIFICATION_ID, Notification.getStatusNotification(getBaseContext(), new com.welrilix.blu.notification.Status(R.drawable.ic_notification, "Schedules", "Initializing..."), intentStop));

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // A null or empty list sets nothing. Cancelled alarms are skipped, so they stay
                // unregistered.
                List<Alarm> alarms = Accessor.Alarms.fetchAll(getBaseContext());
                if (alarms != null && alarms.size() >= 1) {
                    for (int i = 0; i < alarms.size(); i++) {
                        if (!alarms.get(i).isCancelled()) {
                            alarms.get(i).set(getBaseContext());
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Stopping only after the loop means the notification stays up until every alarm
                // has been set. onDestroy then removes it.
                stopSelf();
            }
        }.execute();
        return startMode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }
}
