/*
 * Handles a fired alarm broadcast by reading its alarm id extra. For a nonzero id it either starts
 * AlarmService with that id, or, when Settings reports the service already running, posts a
 * notification whose tap starts the service later.
 */
package com.welrilix.blu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrilix.blu.R;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.notification.Status;
import com.welrilix.blu.scheduler.Alarm;
import com.welrilix.blu.service.AlarmService;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int alarmId = intent.getIntExtra(Alarm.ID, 0);
        // Id 0 is the default when the extra is missing, so such broadcasts are ignored.
        if (alarmId != 0){
            Intent intentAlarmService = new Intent(context, AlarmService.class);
            intentAlarmService.putExtra(Alarm.ID, alarmId);
            if (Settings.isAlarmServiceRunning(context)){
                Notification.showStatus(context, Notification.ALARM_RECEIVER,
                        new Status(R.drawable.ic_notification, "Schedule", "Click to start schedule"),
                        intentAlarmService);
            } else {
                context.startService(intentAlarmService);
            }
        }
    }
}
