/*
 * Robolectric tests of the hub's background jobs, which drive receivers and services by hand and
 * read what they started from the shadow application. Helpers store posts, alarms and schedules
 * through Accessor. fire mimics the alarm manager: it calls AlarmReceiver, runs the AlarmService
 * that starts until it stops itself, and returns the next started service, or null when the alarm
 * had nothing to send. report sends the request-7 broadcast and runs the UtilService it starts, so
 * a post's creators and draft flag can then be checked.
 */
package com.welrilix.blu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welrilix.blu.database.Accessor;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.receiver.AlarmReceiver;
import com.welrilix.blu.scheduler.Alarm;
import com.welrilix.blu.scheduler.Recurrence;
import com.welrilix.blu.scheduler.Schedule;
import com.welrilix.blu.service.AlarmService;
import com.welrilix.blu.service.BootService;
import com.welrilix.blu.service.UtilService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The hub's background jobs: alarms fired and re-armed, the account part's report stored. */
@RunWith(RobolectricTestRunner.class)
public class HubJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The first default account; the report tests expect its id to be 3.
     */
    private final Account account = Account.getDefault().get(0);

    @Before
    public void runTasksInPlace() {
        // AsyncTask work runs on the calling thread, so after the main looper idles each service
        // has finished its task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private int storePost(String text, String creator) {
        Post post = new Post("Title " + text, text, null, null, null, null, null, false, true, true);
        post.setCreator(creator);
        // Accessor returns the new row id as a long; the tests use it as an int post id.
        return (int) Accessor.Posts.add(context, post);
    }

    /** A schedule an hour ago, posting to two groups, with the post attached to it. */
    private int storeAlarm(String recurrence, String groupsAsString, int postId) {
        Calendar c = Calendar.getInstance();
        // An hour in the past, so firing finds the time already gone and a repeating alarm must
        // move to a later time.
        c.add(Calendar.HOUR_OF_DAY, -1);
        Alarm alarm = new Alarm(0, "Morning", c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                recurrence, null, false, groupsAsString, Alarm.GraphObjectType.TYPE_GROUP, 0,
                Account.getAsString(account), Alarm.Action.ACTION_POST);
        int alarmId = (int) Accessor.Alarms.add(context, alarm);
        // The schedule links the post to the alarm; this link is how AlarmService finds what to
        // send.
        Accessor.Schedules.add(context, new Schedule(0, alarmId, postId, Schedule.TYPE_POST));
        return alarmId;
    }

    private String twoGroups() {
        // Two open, selected groups, 101 and 102, in the string form alarms store their targets
        // in.
        return GraphObject.getListAsString(Arrays.asList(
                new GraphObject("101", "Group A", null, true, GraphObject.PRIVACY_OPEN),
                new GraphObject("102", "Group B", null, true, GraphObject.PRIVACY_OPEN)));
    }

    /** Fires the alarm as the alarm manager would and runs the AlarmService the receiver starts. */
    private Intent fire(int alarmId) {
        // The intent carries only the alarm id, as the armed alarm's intent does.
        Intent alarmIntent = new Intent(context, AlarmReceiver.class).putExtra(Alarm.ID, alarmId);
        new AlarmReceiver().onReceive(context, alarmIntent);
        // getNextStartedService takes intents off the started-service queue, so each call sees the
        // next one.
        Intent serviceIntent = shadowOf(context).getNextStartedService();
        assertEquals(AlarmService.class.getName(), serviceIntent.getComponent().getClassName());
        ServiceController<AlarmService> service =
                Robolectric.buildService(AlarmService.class, serviceIntent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // RequestService when the alarm had targets and posts, otherwise null.
        return shadowOf(context).getNextStartedService();
    }

    @Test
    public void firedAlarmStartsRequestServiceAndMovesOn() {
        int postId = storePost("Hello groups", null);
        int alarmId = storeAlarm(Recurrence.OPTION.DAILY_STRING, twoGroups(), postId);

        Intent request = fire(alarmId);

        // RequestService belongs to the account part's package but is addressed under the hub's
        // package name.
        assertEquals(new ComponentName("com.welrilix.blu", "com.welrilix.blu_user.service.RequestService"),
                request.getComponent());
        assertEquals(Alarm.Action.ACTION_POST, request.getIntExtra("request_type", -1));
        assertEquals(Alarm.GraphObjectType.TYPE_GROUP, request.getIntExtra("is_group", -1));
        assertEquals(0, request.getIntExtra("require_feature", -1));
        List<GraphObject> groups = GraphObject.getListFromString(request.getStringExtra("graph_objects"));
        assertEquals(Arrays.asList("101", "102"), Arrays.asList(groups.get(0).getId(), groups.get(1).getId()));
        List<Post> posts = Post.getListFromString(request.getStringExtra("posts"));
        assertEquals(1, posts.size());
        assertEquals(postId, posts.get(0).getId());
        assertEquals("Hello groups", posts.get(0).getPost());

        // A daily alarm stays active after firing, counts one run, and is moved to a time after
        // now.
        Alarm stored = Accessor.Alarms.fetchByAlarmId(context, alarmId);
        assertFalse(stored.isCancelled());
        assertEquals(1, stored.getCounter());
        assertTrue(stored.getTimestamp() > System.currentTimeMillis());
    }

    @Test
    public void postSavedWithSpinOffIsHandedOverUnspun() {
        Post plain = new Post("Ride", "Ride {at nine|at ten}", null, null, null, null, null, false, false, true);
        int alarmId = storeAlarm(Recurrence.OPTION.DAILY_STRING, twoGroups(), (int) Accessor.Posts.add(context, plain));

        Post sent = Post.getListFromString(fire(alarmId).getStringExtra("posts")).get(0);
        // The brace text reaches the message untouched, because the post was stored with spinning
        // off.
        assertEquals("Ride {at nine|at ten}", sent.getAsBundle().getString("message"));
    }

    @Test
    public void secondStartOfTheRunningServiceRunsItsOwnAlarm() {
        int first = storeAlarm(Recurrence.OPTION.DAILY_STRING, twoGroups(), storePost("First", null));
        int second = storeAlarm(Recurrence.OPTION.DAILY_STRING, twoGroups(), storePost("Second", null));
        // One service instance receives three start commands, each with its alarm id as start id,
        // before the looper runs any task.
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class).create();
        // a missing alarm, then two alarms started from the notification before the first task is done
        for (int alarmId : new int[]{4242, first, second}) {
            service.withIntent(new Intent(context, AlarmService.class).putExtra(Alarm.ID, alarmId)).startCommand(0, alarmId);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Each stored alarm still starts RequestService with its own post, in start order; the
        // missing 4242 adds nothing.
        assertEquals("First", Post.getListFromString(shadowOf(context).getNextStartedService().getStringExtra("posts")).get(0).getPost());
        assertEquals("Second", Post.getListFromString(shadowOf(context).getNextStartedService().getStringExtra("posts")).get(0).getPost());
        assertEquals(1, Accessor.Alarms.fetchByAlarmId(context, first).getCounter());
    }

    @Test
    public void oneOffAlarmIsCancelledAfterFiringAndNotFiredAgain() {
        int alarmId = storeAlarm(Recurrence.OPTION.ONCE_STRING, twoGroups(), storePost("Once", null));
        // Arms the alarm in AlarmManager so there is exactly one scheduled alarm to be removed.
        new Alarm(alarmId, "", 0, 0, 0, 0, 0, Recurrence.OPTION.ONCE_STRING, null, false, null, 0, 0, null, 0)
                .set(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        assertNotNull(fire(alarmId));

        // A one-off alarm is marked cancelled in the store and removed from AlarmManager; a second
        // firing starts nothing.
        assertTrue(Accessor.Alarms.fetchByAlarmId(context, alarmId).isCancelled());
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        assertNull(fire(alarmId));
    }

    @Test
    public void alarmWithoutTargetsOrPostsOrStoredAlarmStartsNothing() {
        // No target string, a post id that is not stored, and an alarm id never stored each end
        // without a RequestService.
        int noGroups = storeAlarm(Recurrence.OPTION.DAILY_STRING, null, storePost("No groups", null));
        int noPost = storeAlarm(Recurrence.OPTION.DAILY_STRING, twoGroups(), 9999);
        assertNull(fire(noGroups));
        assertNull(fire(noPost));
        assertNull(fire(4242));
        // The counter of the alarm whose post is missing still reaches 1.
        assertEquals(1, Accessor.Alarms.fetchByAlarmId(context, noPost).getCounter());
    }

    @Test
    public void alarmWhileScheduleRunsShowsNotificationInstead() {
        // With the running flag set the receiver starts no service and instead posts the
        // ALARM_RECEIVER notification; alarm id 5 need not exist.
        Settings.setAlarmServiceRunning(context, true);
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class).putExtra(Alarm.ID, 5));
        assertNull(shadowOf(context).getNextStartedService());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(manager).getNotification(Notification.ALARM_RECEIVER);
        assertEquals("Click to start schedule", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void bootRearmsStoredAlarmsNotCancelledOnes() {
        // One daily alarm and one one-off alarm, the one-off marked cancelled before boot.
        int daily = storeAlarm(Recurrence.OPTION.DAILY_STRING, twoGroups(), storePost("Daily", null));
        int once = storeAlarm(Recurrence.OPTION.ONCE_STRING, twoGroups(), storePost("Once", null));
        Alarm cancelled = Accessor.Alarms.fetchByAlarmId(context, once);
        cancelled.setCancelled(true);
        Accessor.Alarms.update(context, cancelled);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot broadcast starts BootService, which is then run by hand.
        Intent boot = shadowOf(context).getNextStartedService();
        assertEquals(BootService.class.getName(), boot.getComponent().getClassName());
        Robolectric.buildService(BootService.class, boot).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<?> armed = shadowOf(alarmManager).getScheduledAlarms();
        // Only the daily alarm is armed again; its PendingIntent's saved intent carries the daily
        // alarm's id.
        assertEquals(1, armed.size());
        Intent fired = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(daily, fired.getIntExtra(Alarm.ID, 0));
    }

    /** The account part's request-7 broadcast, received as the manifest registers it, then UtilService. */
    private void report(List<Post> posts, Account from) {
        // The action and request type the receiver matches, with the posts and the reporting
        // account as strings.
        Intent intent = new Intent("com.welrilix.blu.action.COMMUNICATION");
        intent.putExtra("request_type", 7);
        intent.putExtra("posts", Post.getListAsString(posts));
        intent.putExtra("account", Account.getAsString(from));
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent util = shadowOf(context).getNextStartedService();
        assertEquals(UtilService.class.getName(), util.getComponent().getClassName());
        // The receiver forwards the report to UtilService as ACTION_UPDATE_POSTS.
        assertEquals(UtilService.Utils.ACTION_UPDATE_POSTS, util.getIntExtra(UtilService.UTIL, 0));
        Robolectric.buildService(UtilService.class, util).create().startCommand(0, 1);
    }

    @Test
    public void reportAddsCreatorAndClearsDraft() {
        // A newly stored post is a draft; after the report it is not, and its creators list holds
        // the reporting account.
        int id = storePost("Sent", null);
        assertTrue(Accessor.Posts.fetchById(context, id).isDraft());

        report(Arrays.asList(Accessor.Posts.fetchById(context, id)), account);

        Post stored = Accessor.Posts.fetchById(context, id);
        assertFalse(stored.isDraft());
        List<Account> creators = Account.getListFromString(stored.getCreator());
        assertEquals(1, creators.size());
        assertEquals(3, creators.get(0).getId());
    }

    @Test
    public void reportKeepsCreatorsOnceAndSkipsIncompleteReports() {
        List<Account> one = new ArrayList<>(Arrays.asList(account));
        int id = storePost("Again", Account.getListAsString(one));

        // A repeat report from the same account adds nothing; another account (id 1) makes two
        // creators.
        report(Arrays.asList(Accessor.Posts.fetchById(context, id)), account);
        assertEquals(1, Account.getListFromString(Accessor.Posts.fetchById(context, id).getCreator()).size());

        Account other = new Account(1, "Other", true, null, null, null, false, true);
        report(Arrays.asList(Accessor.Posts.fetchById(context, id)), other);
        assertEquals(2, Account.getListFromString(Accessor.Posts.fetchById(context, id).getCreator()).size());

        // A report without an account starts no UtilService.
        Intent noAccount = new Intent("com.welrilix.blu.action.COMMUNICATION").putExtra("request_type", 7)
                .putExtra("posts", Post.getListAsString(Arrays.asList(Accessor.Posts.fetchById(context, id))));
        context.sendBroadcast(noAccount);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(context).getNextStartedService());
    }
}
