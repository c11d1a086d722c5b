/*
 * Drives AlarmsActivity under Robolectric to check schedules (alarms) end to end: creating one
 * through its chain of dialogs, then storing, arming, listing, searching, sorting, cancelling and
 * re-setting it, and attaching posts to it in select mode. Each test seeds rows through Accessor,
 * starts the activity and walks the dialogs with the shared ScreenSteps helpers. Where the
 * activity launches a picker for result, the test answers it with receiveResult. It then checks
 * the stored rows, the toast and the shadow AlarmManager together. Because AsyncTask work runs
 * inline, idle() is enough to finish saves, but list filtering still needs waitFor polling.
 */
package com.welrilix.blu;

import static com.welrilix.blu.ScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.welrilix.blu.database.Accessor;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.scheduler.Alarm;
import com.welrilix.blu.scheduler.Recurrence;
import com.welrilix.blu.scheduler.Schedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Schedules: create one through the account part's picker, list, search, sort, cancel, attach posts. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, the repeat interval a DAILY
     * schedule is expected to arm with; the 24L keeps the product in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The same context is passed to every Accessor call and to Alarm.set, so the rows a test seeds
     * are the ones the activity reads; the last test relies on the store starting empty in each
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow records what the code under test armed or removed, so tests can assert on the
     * interval, the trigger time and the PendingIntent without a real alarm firing.
     */
    private final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /**
     * Running before every test means each save or set call finishes inside the idle() that
     * follows the click, rather than on a pool thread the assertions would race.
     */
    @Before
    public void runTasksInline() {
        // AsyncTask work runs on the calling thread; its onPostExecute on the next idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void createDailyScheduleWithTwoGroupsThenListSearchSortAndArm() throws Exception {
        // The seeded schedule takes index 0, so the one created below is expected at index 1 and
        // the subtitle starts at 1.
        Accessor.Alarms.add(context, alarm("Weekend offers", Alarm.Action.ACTION_POST));
        // No intent means no POST_ID extra, so the activity opens in plain list mode with the
        // title Schedules rather than Select.
        AlarmsActivity activity = start(null);
        assertEquals("Schedules", activity.getTitle().toString());
        assertEquals("1 schedules", activity.getSupportActionBar().getSubtitle().toString());

        // The FAB starts the creation chain: name, then date and time, recurrence, action, target
        // kind and account. Each step shows a new dialog, which is why dialog() is called again
        // after every click.
        activity.findViewById(R.id.fab).performClick();
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText("Morning groups");
        click(DialogAction.POSITIVE);
        dialog = dialog();
        ((DatePicker) dialog.getCustomView().findViewById(R.id.dp_date)).updateDate(2031, 0, 15);
        ((TimePicker) dialog.getCustomView().findViewById(R.id.tp_time)).setCurrentHour(9);
        ((TimePicker) dialog.getCustomView().findViewById(R.id.tp_time)).setCurrentMinute(30);
        // Confirming the date step opens the recurrence list; pick takes an int position, so these
        // option and action constants also serve as the row index in their lists.
        click(DialogAction.POSITIVE);
        pick(Recurrence.OPTION.DAILY);
        pick(Alarm.Action.ACTION_POST);
        pick(0); // All Groups
        pick(0); // the account part

        // alarm_position -1 marks a new schedule rather than a row in the list; the bump test gets
        // 0 for the first row.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.welrilix.blu_user.GroupsActivity", picker.getComponent().getClassName());
        // The picker class sits in another Java package but inside this application's package, so
        // the result comes back to this activity.
        assertEquals(context.getPackageName(), picker.getComponent().getPackageName());
        assertEquals(-1, picker.getIntExtra("alarm_position", 0));
        // The reply mirrors what the picker returns: the chosen groups serialised by GraphObject,
        // the same -1 position, and the first default account serialised by Account.
        shadowOf(activity).receiveResult(picker, 50, new Intent()
                .putExtra("groups", GraphObject.getListAsString(groups("101", "102")))
                .putExtra("alarm_position", -1)
                .putExtra("account", Account.getAsString(Account.getDefault().get(0))));
        // Running the looper lets onActivityResult finish the save and the arming before anything
        // is read back.
        idle();

        // Index 1 because the seeded alarm keeps index 0; the group targets arrive as a list and
        // the account as its serialised string.
        Alarm stored = Accessor.Alarms.fetchAll(context).get(1);
        assertEquals("Morning groups", stored.getName());
        assertEquals(Recurrence.OPTION.DAILY_STRING, stored.getRecurrenceOption());
        assertEquals(Alarm.Action.ACTION_POST, stored.getAction());
        assertEquals(Alarm.GraphObjectType.TYPE_GROUP, stored.getGraphObjectType());
        assertEquals(2, stored.getGraphObjectsAsList().size());
        assertEquals("102", stored.getGraphObjectsAsList().get(1).getId());
        assertEquals(3, Account.getFromString(stored.getAccount()).getId());
        assertEquals(Arrays.asList(2031, 0, 15, 9, 30), Arrays.asList(stored.getYear(), stored.getMonth(),
                stored.getDay(), stored.getHour(), stored.getMinute()));
        assertFalse(stored.isCancelled());
        // The toast comes last in the save path, so seeing Saved also shows that the flow reached
        // its end.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // DAILY arms a repeating alarm with a one-day interval. The trigger must fall within
        // 60,000 ms of the stored timestamp, which tolerates seconds that the date and time
        // pickers cannot set.
        ShadowAlarmManager.ScheduledAlarm armed = alarmManager.peekNextScheduledAlarm();
        assertEquals(DAY, armed.getIntervalMs());
        assertTrue(Math.abs(stored.getTimestamp() - armed.getTriggerAtMs()) < 60000);
        // The PendingIntent's saved intent carries the schedule's database id under Alarm.ID,
        // which links the fired alarm back to its row.
        assertEquals(stored.getId(), shadowOf(armed.operation).getSavedIntent().getIntExtra(Alarm.ID, 0));

        ListView list = (ListView) activity.findViewById(R.id.scroll);
        // The adapter and the subtitle both reflect the new row without restarting the activity.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2 schedules", activity.getSupportActionBar().getSubtitle().toString());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Morning groups", text(row, R.id.tv_name));
        assertEquals("POST", text(row, R.id.tv_action));
        assertEquals("DAILY", text(row, R.id.tv_recurrence));
        // The time cell is formatted as day, short month, year and a 24-hour time with a
        // zero-padded hour: 9:30 becomes 09:30.
        assertEquals("15 Jan 2031, 09:30", text(row, R.id.tv_time));

        MaterialSearchView searchView = (MaterialSearchView) activity.findViewById(R.id.search_view);
        searchView.showSearch();
        // The query field is reached by position, as the first child of the search view's first
        // child, because the view exposes no id for it.
        EditText query = (EditText) ((ViewGroup) searchView.getChildAt(0)).getChildAt(0);
        // The lowercase query morn still matches Morning groups, so the filter ignores case.
        // Filtering runs off the main thread, so the test polls until one row is shown.
        query.setText("morn");
        waitFor(() -> shows(list, 1, "Morning groups"));
        searchView.closeSearch();
        // Closing the search restores both rows in insertion order, with the seeded Weekend offers
        // first.
        waitFor(() -> shows(list, 2, "Weekend offers"));

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        // After sorting, Morning groups comes before Weekend offers, an order consistent with
        // sorting by name from A to Z.
        waitFor(() -> shows(list, 2, "Morning groups"));
        assertEquals("Weekend offers", ((Alarm) list.getAdapter().getItem(1)).getName());
    }

    @Test
    public void cancelledScheduleIsDisarmedAndCanBeSetAgain() {
        Alarm alarm = alarm("Evening", Alarm.Action.ACTION_COMMENT);
        // The id Accessor returns is written back so that set() arms the alarm under that id; the
        // test therefore starts with exactly one armed alarm.
        alarm.setId((int) Accessor.Alarms.add(context, alarm));
        alarm.set(context);
        AlarmsActivity activity = start(null);
        ListView list = (ListView) activity.findViewById(R.id.scroll);

        // For an active schedule, tapping the row opens a dialog whose positive button cancels it.
        list.performItemClick(null, 0, 0);
        click(DialogAction.POSITIVE); // CANCEL SCHEDULE
        // Cancelling does three things checked here: it sets the cancelled flag in the row,
        // removes the armed alarm, and shows CANCELLED in place of the time.
        assertTrue(Accessor.Alarms.fetchByAlarmId(context, alarm.getId()).isCancelled());
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
        assertEquals("CANCELLED", text(list.getAdapter().getView(0, null, list), R.id.tv_time));

        // On a cancelled schedule the same dialog offers SET, and confirming it clears the flag
        // and arms exactly one alarm again.
        list.performItemClick(null, 0, 0);
        MaterialDialog dialog = dialog();
        assertEquals("SET", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        click(DialogAction.POSITIVE);
        assertFalse(Accessor.Alarms.fetchByAlarmId(context, alarm.getId()).isCancelled());
        assertEquals(1, alarmManager.getScheduledAlarms().size());
    }

    @Test
    public void selectModeAttachesThePostToTheChosenSchedules() {
        // The Post body Hello groups is read back below through fetchBySchedules, which proves the
        // link goes from schedule to post.
        int postId = (int) Accessor.Posts.add(context, new Post("Launch", "Hello groups", "", "", "", "", "", false, true, true));
        int alarmId = (int) Accessor.Alarms.add(context, alarm("Daily post", Alarm.Action.ACTION_POST));
        int otherId = (int) Accessor.Alarms.add(context, alarm("Daily comment", Alarm.Action.ACTION_COMMENT));
        // The POST_ID extra puts the activity in select mode, where the FAB attaches the post
        // instead of creating a schedule.
        ActivityController<AlarmsActivity> screen = Robolectric.buildActivity(AlarmsActivity.class,
                new Intent(context, AlarmsActivity.class).putExtra(AlarmsActivity.POST_ID, postId)).setup();
        AlarmsActivity activity = screen.recreate().get(); // a rotation keeps the select mode
        idle();
        // Select mode must survive the recreate above, so the title is checked on the new
        // instance.
        assertEquals("Select", activity.getTitle().toString());

        activity.findViewById(R.id.fab).performClick();
        // With nothing selected the FAB only toasts: no Schedule row is written and the activity
        // stays open.
        assertEquals("Select at least one schedule", ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) activity.findViewById(R.id.scroll);
        list.performItemClick(null, 0, 0);
        assertEquals("1 selected", activity.getSupportActionBar().getSubtitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        // Select all counts every row, including the one already chosen, so the count goes from 1
        // to 2 rather than 3.
        assertEquals("2 selected", activity.getSupportActionBar().getSubtitle().toString());
        // With a selection, the FAB writes one Schedule row per chosen alarm linking the post,
        // then finishes the activity.
        activity.findViewById(R.id.fab).performClick();
        idle();

        List<Schedule> schedules = Accessor.Schedules.fetchByAlarmId(context, alarmId);
        assertEquals(1, schedules.size());
        assertEquals(postId, schedules.get(0).getPostId());
        // The schedule's type follows the alarm's action: the POST alarm yields TYPE_POST here,
        // and the COMMENT alarm yields TYPE_COMMENT below.
        assertEquals(Schedule.TYPE_POST, schedules.get(0).getType());
        assertEquals("Hello groups", Accessor.Posts.fetchBySchedules(context, schedules).get(0).getPost());
        assertEquals(Schedule.TYPE_COMMENT, Accessor.Schedules.fetchByAlarmId(context, otherId).get(0).getType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bumpScheduleTakesItsTargetsFromTheBumpPickerOverItsPosts() {
        int postId = (int) Accessor.Posts.add(context, new Post("Launch", "Hello groups", "", "", "", "", "", false, true, true));
        // A bump schedule is stored with the group target type from the helper; the reply below
        // replaces that type.
        int alarmId = (int) Accessor.Alarms.add(context, alarm("Bump launch", Alarm.Action.ACTION_BUMP));
        AlarmsActivity activity = start(null);
        ListView list = (ListView) activity.findViewById(R.id.scroll);

        // no post attached yet
        list.performItemClick(null, 0, 0);
        // Without a linked post, the TARGETS button stops at a toast and opens no picker.
        click(DialogAction.NEGATIVE); // TARGETS
        assertEquals("No posts attached to this schedule", ShadowToast.getTextOfLatestToast());

        // Linking the post through a TYPE_BUMP Schedule row makes the post available to the bump
        // picker.
        Accessor.Schedules.add(context, new Schedule(0, alarmId, postId, Schedule.TYPE_BUMP));
        list.performItemClick(null, 0, 0);
        click(DialogAction.NEGATIVE);
        pick(0); // the account part

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.welrilix.blu_user.BumpActivity", picker.getComponent().getClassName());
        // Unlike creation, the position here is the tapped row, 0, and the posts extra carries the
        // linked post serialised by Post.
        assertEquals(0, picker.getIntExtra("alarm_position", -1));
        assertEquals(postId, Post.getListFromString(picker.getStringExtra("posts")).get(0).getId());
        // The bump picker answers with graph_objects holding post ids rather than groups; this is
        // why the stored target type becomes TYPE_POST.
        shadowOf(activity).receiveResult(picker, 90, new Intent()
                .putExtra("graph_objects", GraphObject.getListAsString(groups("101_555")))
                .putExtra("posts", picker.getStringExtra("posts"))
                .putExtra("alarm_position", 0)
                .putExtra("account", Account.getAsString(Account.getDefault().get(0))));
        idle();

        Alarm stored = Accessor.Alarms.fetchByAlarmId(context, alarmId);
        assertEquals(Alarm.GraphObjectType.TYPE_POST, stored.getGraphObjectType());
        assertEquals("101_555", stored.getGraphObjectsAsList().get(0).getId());
        assertNotNull(Account.getFromString(stored.getAccount()));
        // Saving new targets arms the existing schedule, leaving exactly one alarm.
        assertEquals(1, alarmManager.getScheduledAlarms().size());
    }

    @Test
    public void scheduleWithNoNameOrNoTargetIsNotStored() {
        AlarmsActivity activity = start(null);

        activity.findViewById(R.id.fab).performClick();
        MaterialDialog dialog = dialog();
        // A name of only spaces counts as empty, so the input is trimmed before it is checked.
        dialog.getInputEditText().setText("   ");
        click(DialogAction.POSITIVE);
        assertEquals("Enter schedule name", ShadowToast.getTextOfLatestToast());
        // assertSame shows that the name dialog is still the latest one, so the chain stopped at
        // the name step.
        assertSame(dialog, dialog()); // no next step

        activity.findViewById(R.id.fab).performClick();
        dialog = dialog();
        dialog.getInputEditText().setText("Empty");
        click(DialogAction.POSITIVE);
        // The second click accepts the date and time left at their defaults.
        click(DialogAction.POSITIVE);
        pick(Recurrence.OPTION.ONCE);
        pick(Alarm.Action.ACTION_COMMENT);
        // Position 2 in the target list is All Pages, so the picker launched is the pages screen
        // instead of the groups screen.
        pick(2); // All Pages
        pick(0);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.welrilix.blu_user.PagesActivity", picker.getComponent().getClassName());

        // An empty pages list is refused at save time with a toast; nothing is stored and nothing
        // is armed.
        shadowOf(activity).receiveResult(picker, 30, new Intent()
                .putExtra("pages", GraphObject.getListAsString(new ArrayList<GraphObject>()))
                .putExtra("alarm_position", -1)
                .putExtra("account", Account.getAsString(Account.getDefault().get(0))));
        idle();
        assertEquals("Select groups or pages", ShadowToast.getTextOfLatestToast());
        assertTrue(Accessor.Alarms.fetchAll(context).isEmpty());
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
    }

    /**
     * The idle after setup lets work posted during create, start and resume finish, such as
     * loading the list.
     */
    private AlarmsActivity start(Intent intent) {
        AlarmsActivity activity = Robolectric.buildActivity(AlarmsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * A daily, not cancelled schedule that targets groups, dated in 2031 so its time is in the
     * future; only the name and action vary.
     */
    private static Alarm alarm(String name, int action) {
        return new Alarm(0, name, 2031, 5, 1, 8, 0, Recurrence.OPTION.DAILY_STRING, null, false, null,
                Alarm.GraphObjectType.TYPE_GROUP, 0, null, action);
    }

    /**
     * Each id becomes a GraphObject named Group plus the id, with the open privacy constant; the
     * tests assert on the ids.
     */
    private static List<GraphObject> groups(String... ids) {
        List<GraphObject> list = new ArrayList<>();
        for (String id : ids) {
            list.add(new GraphObject(id, "Group " + id, "", true, GraphObject.PRIVACY_OPEN));
        }
        return list;
    }

    private static void pick(int which) {
        MaterialDialog dialog = dialog();
        ListView list = dialog.getListView();
        // Calls the dialog's own item handler with a row view built by the adapter, just as a tap
        // on position which would. The idle afterwards lets the next dialog in the chain appear.
        dialog.onItemClick(list, list.getAdapter().getView(which, null, list), which, which);
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // the adapter filters on its own thread: wait until the list shows count rows, first on top
    private static boolean shows(ListView list, int count, String first) {
        // Checks both the count and the first name, so a list that has the right size but is not
        // yet sorted or filtered does not pass.
        return list.getAdapter().getCount() == count && first.equals(((Alarm) list.getAdapter().getItem(0)).getName());
    }
}
