/*
 * Static helpers that build notifications with NotificationCompat, taking icon, title and text
 * from a Status object. They either post the result through the system NotificationManager under a
 * caller-chosen id or return it without posting. The given Intent is wrapped in a PendingIntent
 * that starts a service, unless the overload called with isActivity true makes it launch an
 * activity instead. Posting again with the same id replaces the earlier notification, and cancel
 * removes it, so the id constants are the keys callers share to update or clear one entry. A debug
 * log wrapper and a short toast complete the set.
 */
package com.welrilix.blu.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

/**
 * Utility class to assist with notifying user what is going on
 */
public class Notification {
    /**
     * Notification ids; because posting reuses an id to replace, each constant here has a distinct
     * value so one kind of notification never overwrites another.
     */
    public static final int ON_GOING_NOTIFICATION_ID = 6889;
    public static final int UTIL_SERVICE_NOTIFICATION = 6882;
    public static final int ALARM_SERVICE = 7822;
    public static final int ALARM_RECEIVER = 3435; //notification sent when alarm fires and alarm service is already running.
    public static final int INITIALIZING_ALARM_NOTIFICATION_ID = 9077;
    public static final int INITIALIZING_ALARMS_NOTIFICATION_ID = 8966;

    public static void log(String title, String message){
        Log.d(title, message);
    }

    /**
     * Posts an auto-cancelling notification, so a tap both starts the intent as a service and
     * dismisses the entry.
     */
    public static void showStatus(Context context, int id, Status status, Intent intent) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(status.getIcon());
        notificationBuilder.setContentTitle(status.getTitle());
        notificationBuilder.setContentText(status.getContent());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(getPendingIntent(context, intent));
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notificationBuilder.build());
    }

    public static void showStatus(Context context, int id, Status status, Intent intent, boolean isActivity) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(status.getIcon());
        notificationBuilder.setContentTitle(status.getTitle());
        notificationBuilder.setContentText(status.getContent());
        notificationBuilder.setAutoCancel(true);
        // With isActivity true a tap launches an activity; otherwise this behaves exactly like the
        // four-argument overload.
        notificationBuilder.setContentIntent(isActivity ? PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) : getPendingIntent(context, intent));
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notificationBuilder.build());
    }

    public static void showProgress(Context context, int id, Status status, int max, int progress, Intent intent) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(status.getIcon());
        notificationBuilder.setContentTitle(status.getTitle());
        notificationBuilder.setContentText(status.getContent());
        notificationBuilder.setAutoCancel(true);
        // Determinate bar: for example max 10 and progress 3 shows it 30% full.
        notificationBuilder.setProgress(max, progress, false);
        notificationBuilder.setContentIntent(getPendingIntent(context, intent));
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means any later call whose intent matches an earlier
     * one by filter (extras are ignored for matching) reuses that PendingIntent and overwrites its
     * extras, so notifications built here from matching intents all carry the latest extras.
     */
    private static PendingIntent getPendingIntent(Context context, Intent intent){
        return PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancel(Context context, int id){
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Builds but does not post; unlike showStatus it leaves auto-cancel off, so the notification
     * stays after a tap.
     */
    public static android.app.Notification getStatusNotification(Context context, Status status, Intent intent) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(status.getIcon());
        notificationBuilder.setContentTitle(status.getTitle());
        notificationBuilder.setContentText(status.getContent());
        notificationBuilder.setContentIntent(getPendingIntent(context, intent));
        return notificationBuilder.build();
    }

    public static android.app.Notification getProgressNotification(Context context, Status status, int max, int progress, Intent intent) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(status.getIcon());
        notificationBuilder.setContentTitle(status.getTitle());
        notificationBuilder.setContentText(status.getContent());
        notificationBuilder.setProgress(max, progress, false);
        notificationBuilder.setContentIntent(getPendingIntent(context, intent));
        return notificationBuilder.build();
    }

    /**
     * Any exception from making or showing the toast is swallowed, so a failure here does not
     * reach the caller.
     */
    public static void toast(Context context, final String message){
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e){}
    }
}
