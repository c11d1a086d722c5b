/*
 * Opens the account part's pickers, import screen, category managers and bump and delete pickers
 * with the intents the hub sends, then drives them by list taps, menu items, dialog buttons and
 * pulls to refresh. AsyncTasks run inline, while other screen work runs on worker threads, so most
 * checks poll with waitFor. Several tests hold the lock on Accessor's nested Database class to
 * keep a first load waiting while they act on the screen. setUp signs in through GraphStore and
 * installs a default uncaught-exception handler that collects worker failures in crashes; tearDown
 * restores the handler and signs out. Reflection reaches SwipeRefreshLayout's listener, a
 * fragment's currentPage and GraphStore's objects map, to fire pulls and change Graph data in the
 * middle of a sync.
 */
package com.welrilix.blu_user;

import static com.welrilix.blu.ScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.GraphStore;
import com.facebook.Profile;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.subscription.Subscription;
import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.Log;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The account part's pickers, import, categories, bump and delete screens, as the hub opens them. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** What the screens' worker threads threw; on a device each one ends the app. */
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
    /**
     * The handler in place before setUp, put back in tearDown so later tests keep the usual
     * behaviour.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collecting instead of printing lets a test assert that no worker thread threw.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GraphStore.reset();
        String me = GraphStore.getMeId();
        AccessToken.setCurrentAccessToken(new AccessToken("token", me,
                new HashSet<>(Arrays.asList("user_managed_groups", "user_likes", "publish_actions"))));
        Profile.setCurrentProfile(new Profile(me, GraphStore.getName(me)));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** Picks item i of the latest list dialog, as a tap on it would. */
    private static void choose(int i) {
        ListView listView = dialog().getListView();
        // getView builds a fresh row view for the click; the position and the id passed are both
        // i.
        listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, i);
        idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts a screen of the account part with the intent the hub sends: its component by name. */
    private <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) {
        // Copies the given extras into a new intent and names the component by package and class
        // name, as the hub's start does.
        Intent intent = new Intent(extras).setComponent(new ComponentName(context.getPackageName(), screen.getName()));
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The screen once its first list is shown. */
    private <T extends Activity> T open(Class<T> screen, Intent extras) throws InterruptedException {
        T activity = launch(screen, extras).get();
        // The adapter is set only when the first list load ends, so the screen returned is ready
        // for taps.
        waitFor(() -> list(activity).getAdapter() != null);
        return activity;
    }

    /** The account part's store, held by the test: a list fetched meanwhile waits for it. */
    private static Object store() throws ClassNotFoundException {
        // Looked up by its binary name with "$"; the Class object returned is the monitor the
        // tests' synchronized blocks hold.
        return Class.forName(Accessor.class.getName() + "$Database");
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.scroll);
    }

    private static void tap(Activity activity, int position) {
        ListView listView = list(activity);
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        idle();
    }

    private static void menu(Activity activity, int id) {
        // clickMenuItem calls the screen's option handler; idle then runs what it posted.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private static void search(Activity activity, String text) throws InterruptedException {
        menu(activity, R.id.action_search);
        ((EditText) activity.findViewById(R.id.et_search)).setText(text);
        // Returns only once the filter leaves exactly one row, which every caller expects.
        waitFor(() -> list(activity).getAdapter().getCount() == 1);
    }

    /** A pull on the list: the listener the fragment set on its refresh layout. */
    private static void pull(Activity activity) throws Exception {
        // mListener is a private field of the support SwipeRefreshLayout; calling its onRefresh
        // starts the fragment's sync without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        ListView listView = list(activity);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Every screen tested fills its list with GraphObjects, the Log rows of the bump and
            // delete pickers included.
            names.add(((GraphObject) listView.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static List<String> names(List<? extends GraphObject> list) {
        List<String> names = new ArrayList<>();
        for (GraphObject graphObject : list) {
            names.add(graphObject.getName());
        }
        return names;
    }

    private static List<String> selected(List<GraphObject> list) {
        List<String> names = new ArrayList<>();
        for (GraphObject graphObject : list) {
            if (graphObject.isSelected()) {
                names.add(graphObject.getName());
            }
        }
        return names;
    }

    /** The FAB, then OK on the selection preview. */
    private static void confirmSelection(Activity activity) {
        activity.findViewById(R.id.fab).performClick();
        idle();
        // The FAB first shows a preview titled "Selection"; its positive button returns the
        // result.
        assertEquals("Selection", dialog().getTitleView().getText().toString());
        click(DialogAction.POSITIVE);
    }

    private void storeGroups(int count) {
        List<GraphObject> groups = new ArrayList<>();
        // Counts down so rows are stored in reverse name order and the tests can check that the
        // screen sorts them; for i = 3 the id is "210013" and the name "Group D", and with count
        // 25 the names run from "Group Z" down to "Group B".
        for (int i = count; i > 0; i--) {
            groups.add(new GraphObject("2100" + (10 + i), "Group " + (char) ('A' + i), "", false, 0, "OPEN", ""));
        }
        Accessor.Groups.addAll(context, groups);
    }

    @Test
    public void groupsPickerFillsFromImportedIdsAndReturnsSelectionAsThisAccount() throws Exception {
        // The imported ids in the JSON form Settings stores; the list stays empty until a pull
        // fetches their names.
        Settings.setGroups(context, "{\"data\":[{\"id\":\"200006\"},{\"id\":\"200003\"}]}");
        GroupsActivity activity = open(GroupsActivity.class, new Intent().putExtra("alarm_position", 4));
        assertEquals(0, list(activity).getAdapter().getCount());

        // a Sort tapped between the name answers, which write rows by position, is refused
        pull(activity);
        // Steps the looper task by task until the first name answer is in and the second row still
        // shows the placeholder "Group", so the Sort below falls between the two answers.
        while (!(names(activity).size() == 2 && !"Group".equals(names(activity).get(0)) && "Group".equals(names(activity).get(1)))) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        menu(activity, R.id.action_sort);
        waitFor(() -> "sync successful".equals(toast()));
        List<String> stored = new ArrayList<>();
        for (GraphObject group : Accessor.Groups.fetchAll(context)) {
            stored.add(group.getId() + " " + group.getName());
        }
        // Compared as sets because the table's order is not checked; the pairs show each name
        // reached the row of its own id despite the Sort.
        assertEquals(new HashSet<>(Arrays.asList("200006 Running Mates", "200003 Book Circle")), new HashSet<>(stored));
        assertEquals(Arrays.asList("Running Mates", "Book Circle"), names(activity));

        tap(activity, 1);
        // The subtitle counts selected rows over rows shown.
        assertEquals("1/2 groups", activity.getSupportActionBar().getSubtitle());
        confirmSelection(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Constant.GroupsActivity.SELECTED_GROUPS, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Arrays.asList("Book Circle"), names(GraphObject.getListFromString(result.getStringExtra("groups"))));
        // The alarm_position passed in comes back unchanged for the hub.
        assertEquals(4, result.getIntExtra("alarm_position", 0));
        Account account = Account.getFromString(result.getStringExtra("account"));
        assertEquals(Constant.Account.ACCOUNT_ID, account.getId());
        assertEquals("Robin Field", account.getUsername());
        // The selection is written to the groups table off the UI thread, so it is polled.
        waitFor(() -> selected(Accessor.Groups.fetchAll(context)).equals(Arrays.asList("Book Circle")));
    }

    @Test
    public void groupsPickerWithNothingImportedOffersImport() throws Exception {
        GroupsActivity activity = open(GroupsActivity.class, new Intent());
        pull(activity);
        // The notice appears after the pull finds no imported ids.
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals("No Facebook groups found. Please import groups.", dialog().getContentView().getText().toString());
        click(DialogAction.POSITIVE);
        // The notice's positive button opens the import screen.
        assertEquals(ImportGroupsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myGroupsPickerFillsFromMeGroupsAndKeepsSelectionInItsOwnTable() throws Exception {
        MeGroupsActivity activity = open(MeGroupsActivity.class, new Intent());
        pull(activity);
        waitFor(() -> "sync successful".equals(toast()));
        assertEquals(Arrays.asList("Book Circle", "Cycling Club", "Garden Swap"), names(activity));
        // The my-groups sync leaves the pages table untouched.
        assertTrue(Accessor.Pages.fetchAll(context).isEmpty());

        tap(activity, 0);
        confirmSelection(activity);
        assertEquals(Constant.MeGroupsActivity.SELECTED_ME_GROUPS, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Arrays.asList("Book Circle"), names(GraphObject.getListFromString(result.getStringExtra("me_groups"))));
        assertEquals(Constant.Account.ACCOUNT_ID, Account.getFromString(result.getStringExtra("account")).getId());
        // This screen keeps its selection in the MeGroups table, apart from Groups.
        waitFor(() -> selected(Accessor.MeGroups.fetchAll(context)).equals(Arrays.asList("Book Circle")));
    }

    @Test
    public void myGroupsPickerWithoutPermissionAsksForItAndLogsIn() throws Exception {
        // A token with no permissions, so the pull has to ask first.
        AccessToken.setCurrentAccessToken(new AccessToken("token", GraphStore.getMeId(), new HashSet<String>()));
        MeGroupsActivity activity = open(MeGroupsActivity.class, new Intent());
        pull(activity);
        assertEquals("Allow BLU to access your Facebook groups that you manage?", dialog().getContentView().getText().toString());
        click(DialogAction.POSITIVE);
        // Accepting logs in again, and the new current token holds the permission asked for.
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("user_managed_groups"));
    }

    @Test
    public void pagesPickerPagesThroughMeLikesAndReturnsThisAccount() throws Exception {
        // stored before: a page chosen and classified, and one no longer liked
        Accessor.Pages.addAll(context, Arrays.asList(new GraphObject("300002", "Corner Bakery", "", true, 4, "", ""),
                new GraphObject("300007", "Car Dealer", "", false, 0, "", "")));
        // A token without user_likes makes the first pull ask for access to pages.
        AccessToken.setCurrentAccessToken(new AccessToken("token", GraphStore.getMeId(), new HashSet<>(Arrays.asList("publish_actions"))));
        PagesActivity activity = open(PagesActivity.class, new Intent());
        pull(activity);
        assertEquals("Allow BLU to access your Facebook pages?", dialog().getContentView().getText().toString());
        click(DialogAction.POSITIVE);
        // The second pull runs with the permission granted by the first.
        pull(activity);
        waitFor(() -> "sync successful".equals(toast()));
        assertEquals(6, Accessor.Pages.fetchAll(context).size());
        // The earlier selection and category 4 of Corner Bakery survive the sync.
        assertEquals(Arrays.asList("Corner Bakery"), selected(Accessor.Pages.fetchAll(context, 4)));
        assertEquals(6, list(activity).getAdapter().getCount());
        // The list is sorted by name, so "City Library" comes first.
        assertEquals("City Library", names(activity).get(0));

        tap(activity, 0);
        confirmSelection(activity);
        assertEquals(Constant.PagesActivity.SELECTED_PAGES, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result lists every selected page, the one tapped now and the one kept from before.
        assertEquals(Arrays.asList("City Library", "Corner Bakery"), names(GraphObject.getListFromString(result.getStringExtra("pages"))));
        Account account = Account.getFromString(result.getStringExtra("account"));
        assertEquals(Constant.Account.ACCOUNT_ID, account.getId());
        assertEquals(context.getPackageName(), account.getPackageName());
    }

    @Test
    public void searchSortAndSelectAllUpToTheFreePlanMaximum() throws Exception {
        // Stores Group B to Group Z in reverse order.
        storeGroups(25);
        GroupsActivity activity = open(GroupsActivity.class, new Intent());
        List<String> names = names(activity);
        assertEquals(25, names.size());
        List<String> sorted = new ArrayList<>(names);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, names);

        menu(activity, R.id.action_select_all);
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals("Remove Ads", dialog().getTitleView().getText().toString());
        // Select all stops at the free plan's maximum of 20 and shows the Remove Ads dialog.
        assertEquals(20, Settings.getMaxSelections(context));
        assertEquals("20/25 groups", activity.getSupportActionBar().getSubtitle());

        dialog().dismiss();
        // Row 24 (Group Z) is unselected, and a tap on it would be the 21st selection, so it is
        // refused with the same dialog and the count stays at 20.
        tap(activity, 24);
        assertEquals("Remove Ads", dialog().getTitleView().getText().toString());
        assertEquals("20/25 groups", activity.getSupportActionBar().getSubtitle());

        // A second select all clears the whole selection.
        menu(activity, R.id.action_select_all);
        waitFor(() -> "0/25 groups".equals(activity.getSupportActionBar().getSubtitle()));

        // a tap on the one row a search shows selects that row alone
        menu(activity, R.id.action_search);
        EditText search = (EditText) activity.findViewById(R.id.et_search);
        assertTrue(search.isShown());
        // Only "Group Z" matches, so the search ignores case.
        search.setText("group z");
        waitFor(() -> list(activity).getAdapter().getCount() == 1);
        // and its REFRESH still stores every group
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, 0, 0);
        assertEquals("GROUP Z", dialog().getTitleView().getText().toString());
        click(DialogAction.POSITIVE);
        waitFor(() -> "sync successful".equals(toast()));
        // The refresh stored all 25 groups although only one row was shown.
        assertEquals(25, Accessor.Groups.fetchAll(context).size());
        tap(activity, 0);
        // The tap selected the one filtered row alone: 1 of 1 shown.
        assertEquals("1/1 groups", activity.getSupportActionBar().getSubtitle());
        menu(activity, R.id.action_search);
        // Closing the search brings back all 25 rows in sorted order.
        waitFor(() -> list(activity).getAdapter().getCount() == 25);
        assertEquals(sorted, names(activity));
        confirmSelection(activity);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Arrays.asList("Group Z"), names(GraphObject.getListFromString(result.getStringExtra("groups"))));
    }

    @Test
    public void groupsPickerBeforeItsFirstLoadAfterARotationAndOnAPull() throws Exception {
        storeGroups(2);
        // select all and the FAB while the first load waits for the database
        ActivityController<GroupsActivity> controller;
        // While the lock is held the first load cannot finish, so select all and the FAB act on an
        // empty screen; the FAB answers with the toast.
        synchronized (store()) {
            controller = launch(GroupsActivity.class, new Intent());
            shadowOf(controller.get()).clickMenuItem(R.id.action_select_all);
            controller.get().findViewById(R.id.fab).performClick();
        }
        assertEquals("Select at least one group", toast());

        // after a rotation the retained fragment reports to the new activity
        GroupsActivity activity = controller.recreate().get();
        waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 2);
        tap(activity, 0);
        assertEquals("1/2 groups", activity.getSupportActionBar().getSubtitle());

        // a pull changes the list shown only on the UI thread, with a notice to it: the ListView
        // never counts other rows than its adapter (its next layout would throw)
        Settings.setGroups(context, "{\"data\":[{\"id\":\"200006\"},{\"id\":\"200003\"},{\"id\":\"200001\"}]}");
        pull(activity);
        // Just after the pull starts, the ListView's count still matches its adapter's.
        assertEquals(list(activity).getAdapter().getCount(), list(activity).getCount());
        waitFor(() -> "sync successful".equals(toast()));
        assertEquals(3, list(activity).getAdapter().getCount());
    }

    @SuppressWarnings("unchecked")
    private static JSONObject stored(String id) throws Exception {
        // GraphStore keeps its objects in a private static map by id; the JSONObject returned is
        // the stored one, so a put changes what later fetches return.
        Field objects = GraphStore.class.getDeclaredField("objects");
        objects.setAccessible(true);
        return ((Map<String, JSONObject>) objects.get(null)).get(id);
    }

    private static void pullAndWait(Activity activity) throws Exception {
        // Clears older toasts, so the wait below sees this pull's "sync successful".
        ShadowToast.reset();
        pull(activity);
        waitFor(() -> "sync successful".equals(toast()));
    }

    /** A pull whose next page comes back empty: once the first page is in, the ids on the next lose key. */
    private static void pullToAnEmptyLastPage(FragmentActivity activity, String key, String... ids) throws Exception {
        // currentPage is read from the screen's fragment, found by its tag.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(HostActivity.FRAGMENT_TAG);
        Field currentPage = fragment.getClass().getDeclaredField("currentPage");
        currentPage.setAccessible(true);
        ShadowToast.reset();
        pull(activity);
        // Steps the looper task by task until the first page is in (currentPage leaves 0),
        // checking at each step that the counts agree.
        while (currentPage.getInt(fragment) == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            // the list shown changes only on the UI thread, with a notice to it
            assertEquals(list(activity).getAdapter().getCount(), list(activity).getCount());
        }
        for (String id : ids) {
            // Setting the key to false on these ids drops them from the next page, which then
            // comes back empty.
            stored(id).put(key, false);
        }
        waitFor(() -> "sync successful".equals(toast()));
        // An empty next page is reported with "no more data".
        assertTrue(ShadowToast.showedToast("no more data"));
    }

    @Test
    public void myGroupsAndPagesPickersSyncFromTheFirstPageAgainAfterAnEmptyLastPage() throws Exception {
        for (String id : Arrays.asList("200004", "200005", "200006", "200007")) {
            // Four more groups become administered, so the my-groups fetch returns more of them.
            stored(id).put("administrator", true);
        }
        // Cycling Club is stored selected under category 4, and the checks below show both survive
        // the sync.
        Accessor.MeGroups.addAll(context, Arrays.asList(new GraphObject("200002", "Cycling Club", "", true, 4, "", "")));
        MeGroupsActivity groups = open(MeGroupsActivity.class, new Intent());
        pullToAnEmptyLastPage(groups, "administrator", "200006", "200007");
        assertEquals(5, Accessor.MeGroups.fetchAll(context).size());
        assertEquals(Arrays.asList("Cycling Club"), selected(Accessor.MeGroups.fetchAll(context, 4)));
        // Renamed in GraphStore after the empty last page; the next pull must start from the first
        // page again to pick up the new name.
        stored("200001").put("name", "Seed Swap");
        pullAndWait(groups);
        assertTrue(names(Accessor.MeGroups.fetchAll(context)).contains("Seed Swap"));

        PagesActivity pages = open(PagesActivity.class, new Intent());
        pullToAnEmptyLastPage(pages, "liked", "300006");
        assertEquals(5, Accessor.Pages.fetchAll(context).size());
        stored("300001").put("name", "Town Library");
        pullAndWait(pages);
        assertTrue(names(Accessor.Pages.fetchAll(context)).contains("Town Library"));
    }

    @Test
    public void categoriesAreRefusedOnTheFreePlan() throws Exception {
        storeGroups(2);
        GroupsActivity groups = open(GroupsActivity.class, new Intent());
        menu(groups, R.id.action_categories);
        assertEquals("Groups Management", dialog().getTitleView().getText().toString());

        MeGroupsActivity meGroups = open(MeGroupsActivity.class, new Intent());
        menu(meGroups, R.id.action_categories);
        assertEquals("Groups I admin Management", dialog().getTitleView().getText().toString());
    }

    @Test
    public void paidPlanCreatesChoosesAndAppliesGroupCategories() throws Exception {
        Subscription.setSubscription(context, new Subscription(Subscription.PAID, "Jan 01, 2030"));
        storeGroups(3);
        Accessor.Categories.add(context, new Category(0, "Work", 0));

        ManageGroupsActivity manage = open(ManageGroupsActivity.class, new Intent());
        menu(manage, R.id.action_categories);
        // The categories dialog's negative button opens the input for a new category.
        click(DialogAction.NEGATIVE);
        dialog().getInputEditText().setText("Friends");
        click(DialogAction.POSITIVE);
        assertEquals("Friends added!", toast());

        // Selects the first sorted row (Group B), then the FAB and its dialogs place it in
        // Friends.
        tap(manage, 0);
        manage.findViewById(R.id.fab).performClick();
        idle();
        click(DialogAction.POSITIVE);
        choose(3);
        click(DialogAction.POSITIVE);
        // Applying the category switches the screen to it, so the title reads Friends and only
        // Group B is listed.
        waitFor(() -> "Friends".equals(manage.getTitle().toString()));
        assertEquals(Arrays.asList("Group B"), names(manage));

        // the last category is restored when Manage groups and the picker open again
        ManageGroupsActivity again = open(ManageGroupsActivity.class, new Intent());
        waitFor(() -> "Friends".equals(again.getTitle().toString()));
        GroupsActivity groups = open(GroupsActivity.class, new Intent());
        waitFor(() -> "Friends".equals(groups.getTitle().toString()));
        assertEquals(Arrays.asList("Group B"), names(groups));

        menu(groups, R.id.action_categories);
        // The first entry shows every group again: three rows.
        choose(0);
        click(DialogAction.POSITIVE);
        waitFor(() -> list(groups).getAdapter().getCount() == 3);
        menu(groups, R.id.action_categories);
        // The negative button of the picker's categories dialog opens Manage groups.
        click(DialogAction.NEGATIVE);
        assertEquals(ManageGroupsActivity.class.getName(), shadowOf(groups).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void manageGroupsBeforeItsFirstLoadAfterARotationAndAsAPullStarts() throws Exception {
        storeGroups(3);
        Settings.setGroups(context, "{\"data\":[{\"id\":\"200006\"},{\"id\":\"200003\"}]}");
        // select all and the FAB while the first load waits for the database
        ActivityController<ManageGroupsActivity> controller;
        // As in the groups picker test, the lock keeps the first load waiting while select all and
        // the FAB act on an empty screen.
        synchronized (store()) {
            controller = Robolectric.buildActivity(ManageGroupsActivity.class).setup();
            shadowOf(controller.get()).clickMenuItem(R.id.action_select_all);
            controller.get().findViewById(R.id.fab).performClick();
        }
        assertEquals("Select at least one group", toast());
        waitFor(() -> list(controller.get()).getAdapter() != null);
        // a rotation: the retained screen reports to the new activity
        controller.recreate();
        ManageGroupsActivity manage = controller.get();
        waitFor(() -> list(manage).getAdapter() != null && list(manage).getAdapter().getCount() == 3);
        tap(manage, 0);
        assertEquals("1/3 groups", manage.getSupportActionBar().getSubtitle());

        // a row tapped as a pull starts is still one of the rows shown
        pull(manage);
        // Position 2 exists only among the three stored rows, so the tap is checked against the
        // rows shown when the pull starts.
        tap(manage, 2);
        waitFor(() -> "sync successful".equals(toast()));
        // After the sync the list holds the two imported ids' names.
        assertEquals(Arrays.asList("Running Mates", "Book Circle"), names(manage));
    }

    @Test
    public void pagesCategoriesAreManagedInTheirOwnList() throws Exception {
        Subscription.setSubscription(context, new Subscription(Subscription.PAID, "Jan 01, 2030"));
        Accessor.Categories.add(context, new Category(0, "Work", 0)); // a groups category, not listed here
        Accessor.Pages.addAll(context, Arrays.asList(new GraphObject("300001", "City Library", "", false, 0, "", ""),
                new GraphObject("300002", "Corner Bakery", "", false, 0, "", "")));
        PagesActivity pages = open(PagesActivity.class, new Intent());
        menu(pages, R.id.action_categories);
        click(DialogAction.NEGATIVE);
        assertEquals(ManagePagesActivity.class.getName(), shadowOf(pages).getNextStartedActivity().getComponent().getClassName());

        ManagePagesActivity manage = open(ManagePagesActivity.class, new Intent());
        menu(manage, R.id.action_categories);
        click(DialogAction.NEGATIVE);
        dialog().getInputEditText().setText("Food");
        click(DialogAction.POSITIVE);
        // Argument 2 lists the pages categories and 0 the groups ones, so Food is filed under
        // pages and Work stays alone under groups.
        Category food = Accessor.Categories.fetchAll(context, 2).get(0);
        assertEquals(1, Accessor.Categories.fetchAll(context, 0).size());

        tap(manage, 1);
        manage.findViewById(R.id.fab).performClick();
        idle();
        choose(1);
        waitFor(() -> "Food".equals(manage.getTitle().toString()));
        // The row tapped (Corner Bakery) is the only page in Food.
        assertEquals(Arrays.asList("Corner Bakery"), names(Accessor.Pages.fetchAll(context, food.getId())));

        menu(manage, R.id.action_categories);
        // Two picks in the categories dialog remove Food: the title returns to All, no pages
        // category is left and both pages are back in category 0.
        choose(2);
        choose(0);
        waitFor(() -> "All".equals(manage.getTitle().toString()));
        assertTrue(Accessor.Categories.fetchAll(context, 2).isEmpty());
        assertEquals(2, Accessor.Pages.fetchAll(context, 0).size());
    }

    @Test
    public void importFromPastedTextFillsTheGroups() throws Exception {
        ImportGroupsActivity activity = Robolectric.buildActivity(ImportGroupsActivity.class).setup().get();
        waitFor(() -> dialog() != null && "Import from".equals(dialog().getTitleView().getText().toString()));
        // The second option of "Import from" is pasted text.
        choose(1);
        ((EditText) dialog().getCustomView().findViewById(R.id.et_groups)).setText("{\"data\": [{\"id\": \"200003\"}, {\"id\": \"200001\"}]}");
        click(DialogAction.POSITIVE);
        waitFor(() -> "Save as default?".equals(dialog().getContentView().getText().toString()));
        // The text is stored as compact JSON, its spaces removed.
        assertEquals("{\"data\":[{\"id\":\"200003\"},{\"id\":\"200001\"}]}", Settings.getGroups(context));
        click(DialogAction.POSITIVE);
        waitFor(() -> "sync successful".equals(toast()));
        // Saving as default syncs the names from GraphStore, in sorted order.
        assertEquals(Arrays.asList("Book Circle", "Garden Swap"), names(Accessor.Groups.fetchAll(context)));

        // a row tapped as a pull starts is the row shown, and its REFRESH waits for the sync
        pull(activity);
        // A null view is passed, since the list's click handling does not need one here.
        list(activity).performItemClick(null, 1, 1);
        MaterialDialog row = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("GARDEN SWAP", row.getTitleView().getText().toString());
        row.getActionButton(DialogAction.POSITIVE).performClick();
        // The REFRESH says "Wait..." while the pull's sync is still running.
        assertEquals("Wait...", toast());
        waitFor(() -> "Save as default?".equals(dialog().getContentView().getText().toString()));
        assertEquals(Arrays.asList("Book Circle", "Garden Swap"), names(activity));

        // a Save while a search shows one row stores every group
        click(DialogAction.NEGATIVE);
        search(activity, "garden");
        menu(activity, R.id.action_save);
        click(DialogAction.POSITIVE);
        waitFor(() -> "sync successful".equals(toast()));
        // The save stores both groups, not just the one the search shows.
        assertEquals(Arrays.asList("Book Circle", "Garden Swap"), names(Accessor.Groups.fetchAll(context)));
    }

    @Test
    public void importRefusesMalformedTextAndReadsAPickedFile() throws Exception {
        ActivityController<ImportGroupsActivity> controller = Robolectric.buildActivity(ImportGroupsActivity.class).setup();
        waitFor(() -> dialog() != null && "Import from".equals(dialog().getTitleView().getText().toString()));
        choose(1);
        MaterialDialog input = dialog();
        ((EditText) input.getCustomView().findViewById(R.id.et_groups)).setText("groups: 200001, 200002");
        click(DialogAction.POSITIVE);
        // A dialog stays open after each refusal, so the same input is reused for the next
        // attempt.
        assertEquals("Check text format", toast());
        assertTrue(input.isShowing());
        ((EditText) input.getCustomView().findViewById(R.id.et_groups)).setText("{\"groups\":[]}");
        click(DialogAction.POSITIVE);
        assertEquals("Ensure text contains Facebook groups ids", toast());
        // Neither refused text was saved.
        assertNull(Settings.getGroups(context));
        input.dismiss();

        // after a rotation, the file is asked for and read by the new screen
        ImportGroupsActivity activity = controller.recreate().get();
        activity.findViewById(R.id.fab).performClick();
        idle();
        // The first option asks the system for a file with ACTION_GET_CONTENT.
        choose(0);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        File file = new File(context.getCacheDir(), "picked.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"data\":[{\"id\":\"200002\"}]}");
        }
        // Delivers the picked file's Uri to the recreated screen, which must read it into its
        // input dialog.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        // Compared after trim, so whitespace around the text read from the file does not matter.
        assertEquals("{\"data\":[{\"id\":\"200002\"}]}", ((EditText) dialog().getCustomView().findViewById(R.id.et_groups)).getText().toString().trim());
    }

    private Intent storeLogs() {
        Post post = new Post("Swap day", "Swap day on Saturday", null, null, null, null, null, false, false, false);
        post.setId(7);
        // Post 7 has one successful row and one failed row; the row for post 8 must stay hidden
        // because only post 7 is in the intent.
        Accessor.Logs.add(context, new Log(7, "Swap day", "200001", "Garden Swap", "200001_1003", null, 0, 1, false, "OPEN"));
        Accessor.Logs.add(context, new Log(7, "Swap day", "200002", "Cycling Club", null, "(#200) not allowed", 0, 0, false, "CLOSED"));
        Accessor.Logs.add(context, new Log(8, "Other", "200003", "Book Circle", "200003_1010", null, 0, 1, false, "OPEN"));
        return new Intent().putExtra("posts", Post.getListAsString(Arrays.asList(post))).putExtra("alarm_position", 2);
    }

    @Test
    public void bumpPickerListsTheLoggedPostsAndReturnsTheChosenOnes() throws Exception {
        BumpActivity activity = open(BumpActivity.class, storeLogs());
        assertEquals(Arrays.asList("Garden Swap", "Cycling Club"), names(activity));

        tap(activity, 1);
        // The failed row cannot be selected.
        assertEquals("Failed posts cannot be selected", toast());
        tap(activity, 0);
        confirmSelection(activity);

        assertEquals(Constant.BumpActivity.SELECTED_POSTS, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        List<GraphObject> chosen = GraphObject.getListFromString(result.getStringExtra(Constant.BumpActivity.GRAPH_OBJECTS));
        // The chosen object's id is the Graph post id stored in the log row.
        assertEquals("200001_1003", chosen.get(0).getId());
        assertEquals(1, chosen.size());
        assertEquals(7, Post.getListFromString(result.getStringExtra("posts")).get(0).getId());
        assertEquals(2, result.getIntExtra("alarm_position", 0));
        assertEquals(Constant.Account.ACCOUNT_ID, Account.getFromString(result.getStringExtra("account")).getId());
    }

    @Test
    public void deletePickerListsTheLoggedPostsAndReturnsTheChosenOnes() throws Exception {
        DeleteActivity activity = open(DeleteActivity.class, storeLogs());
        assertEquals(Arrays.asList("Garden Swap", "Cycling Club"), names(activity));

        menu(activity, R.id.action_select_all);
        // Select all selects the one selectable row and ends with the "max!" toast.
        waitFor(() -> "max!".equals(toast()));
        confirmSelection(activity);

        assertEquals(Constant.DeleteActivity.SELECTED_POSTS, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        List<GraphObject> chosen = GraphObject.getListFromString(result.getStringExtra(Constant.DeleteActivity.GRAPH_OBJECTS));
        assertEquals(1, chosen.size());
        assertEquals("200001_1003", chosen.get(0).getId());
    }

    @Test
    public void bumpPickerTapsAndDeletesTheRowASearchShows() throws Exception {
        Intent logs = storeLogs();
        BumpActivity activity = open(BumpActivity.class, logs);
        search(activity, "cycling");

        tap(activity, 0);
        assertEquals("Failed posts cannot be selected", toast());

        ListView listView = list(activity);
        Object shown = listView.getAdapter();
        // A long click on the row shown opens "Log info"; two positive clicks delete it, and the
        // list is refilled with a new adapter.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        waitFor(() -> dialog() != null);
        assertEquals("Log info", dialog().getTitleView().getText().toString());
        click(DialogAction.POSITIVE);
        click(DialogAction.POSITIVE);
        waitFor(() -> listView.getAdapter() != shown);
        List<Log> kept = Accessor.Logs.fetchAllByPosts(context, Post.getListFromString(logs.getStringExtra("posts")), 1);
        // Only the Garden Swap row is left for post 7.
        assertEquals(Arrays.asList("Garden Swap"), names(kept));
    }

    @Test
    public void deletePickerSelectsOnlyTheRowsASearchShows() throws Exception {
        DeleteActivity activity = open(DeleteActivity.class, storeLogs());
        search(activity, "cycling");

        tap(activity, 0);
        assertEquals("Failed posts or comments cannot be selected", toast());
        menu(activity, R.id.action_select_all);
        waitFor(() -> "max!".equals(toast()));
        // Select all over a search that shows only the failed row selects nothing: 0 of 1.
        assertEquals("0/1 all logs", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void bumpAndDeletePickersWhileTheirFirstListLoads() throws Exception {
        Intent logs = storeLogs();
        for (Class<? extends Activity> screen : Arrays.asList(BumpActivity.class, DeleteActivity.class)) {
            Activity activity;
            synchronized (store()) {
                activity = launch(screen, logs).get();
                menu(activity, R.id.action_select_all);
                activity.findViewById(R.id.fab).performClick();
                // The toast is checked inside the lock, while the list is still empty.
                assertEquals("Select at least one post", toast());
            }
            waitFor(() -> list(activity).getAdapter() != null);

            // leaving while the list loads
            ListView left;
            // The screen is destroyed while its first load waits; once the lock is released the
            // load finishes after the screen is gone.
            synchronized (store()) {
                ActivityController<? extends Activity> controller = launch(screen, logs);
                left = list(controller.get());
                controller.pause().stop().destroy();
            }
            // Waits for either a crash or the adapter being set, then requires that no worker
            // thread threw.
            waitFor(() -> !crashes.isEmpty() || left.getAdapter() != null);
            assertEquals(Collections.emptyList(), crashes);
        }
    }

    @Test
    public void turnedBumpAndDeletePickersLabelTheNewScreen() throws Exception {
        Intent logs = storeLogs();
        for (Class<? extends Activity> screen : Arrays.asList(BumpActivity.class, DeleteActivity.class)) {
            ActivityController<? extends Activity> turned = launch(screen, logs);
            waitFor(() -> list(turned.get()).getAdapter() != null);
            turned.recreate();
            waitFor(() -> list(turned.get()).getAdapter() != null);
            tap(turned.get(), 0);
            // String.valueOf copes with a null subtitle; "1/2" shows the recreated screen counting
            // its own selection.
            assertTrue(String.valueOf(((HostActivity) turned.get()).getSupportActionBar().getSubtitle()).startsWith("1/2 "));
        }
    }
}
