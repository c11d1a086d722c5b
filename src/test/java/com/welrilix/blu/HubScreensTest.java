/*
 * Drives the hub's screens end to end under Robolectric: the login screen's gating on network and
 * sign-in, composing a post, picking groups or pages through the account part's picker activities,
 * and sending so the posting services write into GraphStore feeds. Each test builds activities
 * directly, taps their views, then drains started services and the main looper through post, so
 * the asynchronous work runs on the test thread. setUp makes AsyncTasks run inline and resets
 * GraphStore, and tearDown clears the login and any VendorServer, so tests share no login or feed
 * state. Helpers such as chooseTargets, pickTwo and send follow a fixed order of dialogs, so a
 * change in that order on the screens breaks them.
 */
package com.welrilix.blu;

import static com.welrilix.blu.ScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.GraphStore;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.welrilix.blu.database.Accessor;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu_user.GroupsActivity;
import com.welrilix.blu_user.MeGroupsActivity;
import com.welrilix.blu_user.PagesActivity;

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
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import vendor.VendorServer;

/** The hub: its login, the posts list, composing and sending a post through the account part. */
@RunWith(RobolectricTestRunner.class)
public class HubScreensTest {
    /**
     * The Robolectric application; the casts to Application in nextActivity and runServices rely
     * on this to read back the activities and services it started.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by the photo upload test; tearDown stops it when it is non-null.
     */
    private VendorServer vendor;

    @Before
    public void setUp() {
        // Runs AsyncTask work at once on the calling thread, so background loads finish inside
        // idle or waitFor instead of on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // GraphStore holds the feeds and comments the assertions read, so resetting it keeps one
        // test's posts out of the next test's counts.
        GraphStore.reset();
        // The system keeps the last connectivity broadcast (sticky): online.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @After
    public void tearDown() {
        // The current token and profile are static, so without clearing them a later test would
        // start already logged in.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        if (vendor != null) {
            vendor.stop();
        }
    }

    /** Picks item i of the latest list dialog (or of the list in its custom view), as a tap would. */
    private static void choose(int i) {
        // The dialog's own list is used when it has an adapter; otherwise the dialog shows a
        // custom view whose list has the id scroll, as the accounts dialog does. dialog() is read
        // fresh each time, so it is the latest dialog.
        ListView listView = dialog().getListView() != null && dialog().getListView().getAdapter() != null
                ? dialog().getListView() : (ListView) dialog().getCustomView().findViewById(R.id.scroll);
        // A fresh row view is built for position i and passed as the clicked view, with i as both
        // position and id.
        listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, i);
        idle();
    }

    private static void tap(View view) {
        view.performClick();
        idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Setting the text fires the field's watchers; idle then runs whatever they posted.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    /**
     * Logs in directly with the publish and group permissions the posting tests need, skipping
     * LoginActivity's button; null is passed where an Activity would go.
     */
    private void signIn() {
        LoginManager.getInstance().logInWithPublishPermissions(null,
                Arrays.asList("publish_actions", "user_posts", "user_managed_groups", "user_likes"));
        idle();
    }

    private Intent nextActivity() {
        // Each call takes the next started activity off Robolectric's queue, so a test reads it
        // once per expected start; null means nothing was started.
        return shadowOf((Application) context).getNextStartedActivity();
    }

    /** Runs the services the app started, as the system would, until none is waiting. */
    private void runServices() {
        Intent intent;
        // The queue is polled again after each run, so services started by a service are also run
        // before the loop ends.
        while ((intent = shadowOf((Application) context).getNextStartedService()) != null) {
            try {
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Creates the service and delivers one start command with flags 0 and start id 1.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A started component that is not a loadable class fails the test rather than
                // being skipped.
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Lets the posting services run their delayed steps until done says so. */
    private void post(BooleanSupplier done) throws Exception {
        // Each round drains the services, then moves the main looper's clock on two minutes so
        // delayed steps fire, and repeats until done returns true.
        waitFor(() -> {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            return done.getAsBoolean();
        });
        // One last drain runs any service started during the final round.
        runServices();
    }

    private PostActivity compose(int type) {
        // setup() takes the activity to the resumed state; the POST_TYPE extra chooses which form
        // it shows.
        return Robolectric.buildActivity(PostActivity.class,
                new Intent(context, PostActivity.class).putExtra(PostActivity.POST_TYPE, type)).setup().get();
    }

    /** The "To:" line, then the source (0 groups, 2 pages) and the account; answers the picker's intent. */
    private Intent chooseTargets(PostActivity activity, int source) throws Exception {
        tap(activity.findViewById(R.id.tv_post_to));
        choose(source);
        // Account rows can be picked only once the installed check has finished; choosing earlier
        // could pick a row not yet marked installed.
        waitForInstalledAccount();
        choose(0);
        // The intent is kept so the test can hand it back to receiveResult, which then matches the
        // request code the activity used.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker activity lives in this app's package.
        assertEquals(context.getPackageName(), picker.getComponent().getPackageName());
        return picker;
    }

    /** The accounts dialog lists this build's account part once the hub has found it installed. */
    private static void waitForInstalledAccount() throws InterruptedException {
        ListView accounts = (ListView) dialog().getCustomView().findViewById(R.id.scroll);
        // Row 0 is read as an Account and polled until it reports installed.
        waitFor(() -> ((Account) accounts.getAdapter().getItem(0)).isInstalled());
    }

    /** A pull on the list: the listener the fragment set on its refresh layout. */
    private static void pull(Activity activity) throws Exception {
        // Reads the private mListener field of the support SwipeRefreshLayout and calls onRefresh
        // directly, standing in for a pull gesture; a renamed field would throw
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(
                activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        idle();
    }

    /** The account part's picker, started with the hub's intent: the first two rows, then its FAB. */
    private Intent pickTwo(Class<? extends Activity> screen, Intent intent) throws Exception {
        // Built with the hub's intent, so the picker sees the extras chooseTargets produced.
        Activity picker = Robolectric.buildActivity(screen, intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.scroll);
        // The picker sets its adapter later, so the test waits for it before pulling.
        waitFor(() -> list.getAdapter() != null);
        pull(picker);
        // The refresh starts a sync, and the "sync successful" toast is the sign that the rows are
        // loaded.
        waitFor(() -> "sync successful".equals(toast()));
        // Rows 0 and 1 are selected; these two rows decide which targets come back in the result.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        tap(picker.findViewById(R.id.fab));
        // The FAB asks for confirmation before the picker finishes with its result.
        click(DialogAction.POSITIVE);
        assertTrue(picker.isFinishing());
        // The result code is packed into the returned intent under "result code", so callers get
        // code and data from one value for receiveResult.
        return shadowOf(picker).getResultIntent().putExtra("result code", shadowOf(picker).getResultCode());
    }

    /** Sends what the activity holds: the FAB, APPLY on the spin preview, Post or Comment, a title, OK. */
    private void send(PostActivity activity, int postOrComment, String title) {
        // The FAB first opens the spin preview dialog, whose title is checked before APPLY.
        tap(activity.findViewById(R.id.fab));
        assertEquals("Testing spin syntax", dialog().getTitleView().getText().toString());
        click(DialogAction.POSITIVE);
        // Entry 0 is Post and entry 1 is Comment.
        choose(postOrComment);
        dialog().getInputEditText().setText(title);
        // The first positive click confirms the title, the second the final OK.
        click(DialogAction.POSITIVE);
        click(DialogAction.POSITIVE);
    }

    private static List<String> messages(String id) {
        List<String> messages = new ArrayList<>();
        // optString gives an empty string for a post without a message field.
        for (JSONObject post : GraphStore.getFeed(id)) {
            messages.add(post.optString("message"));
        }
        return messages;
    }

    // --- the hub's login ---

    @Test
    public void loginShowsUserAndContinuesOnlyOnlineAndLoggedIn() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored later in the test.
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        // Removing the network and broadcasting no connectivity makes LoginActivity start offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Drops activities started during setup, so nextActivity sees only those started by the
        // taps below.
        shadowOf((Application) context).clearNextStartedActivities();
        assertEquals("Admin", text(activity, R.id.tv_name));
        assertEquals("offline", text(activity, R.id.tv_status));

        // Offline, the continue button shows a toast and starts nothing.
        tap(activity.findViewById(R.id.fab_continue));
        assertEquals("Check network connection", toast());
        assertNull(nextActivity());

        // Restoring the network and broadcasting again lets the activity switch to online once
        // idle delivers it.
        shadowOf(manager).setActiveNetworkInfo(network);
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Online but not logged in, continuing is still refused.
        tap(activity.findViewById(R.id.fab_continue));
        assertEquals("Login with Facebook", toast());
        assertNull(nextActivity());

        // After the login button, the name shown is the one GraphStore holds for its me id.
        tap(activity.findViewById(R.id.login_button));
        assertEquals(GraphStore.getName(GraphStore.getMeId()), text(activity, R.id.tv_name));
        assertEquals("online", text(activity, R.id.tv_status));
        tap(activity.findViewById(R.id.fab_continue));
        assertEquals(PostsActivity.class.getName(), nextActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_policy);
        assertEquals(activity.getString(R.string.action_policy), dialog().getTitleView().getText().toString());
        // Dismissed so that dialog() then returns the help dialog, not the policy one.
        dialog().dismiss();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals("Help", dialog().getTitleView().getText().toString());
    }

    // --- compose and send ---

    @Test
    public void textPostToTwoPickedGroupsLandsInTheirFeedsAndListShowsItSent() throws Exception {
        signIn();
        // Two groups are stored in Settings; the test later expects the post in exactly these two
        // ids' feeds, so pickTwo's first two rows must be these groups.
        Settings.setGroups(context, "{\"data\":[{\"id\":\"200002\"},{\"id\":\"200001\"}]}");
        PostActivity activity = compose(Post.POST_TYPE_TEXT);
        type(activity, R.id.et_post, "Swap day this Saturday");
        Intent picker = chooseTargets(activity, 0);
        assertEquals(GroupsActivity.class.getName(), picker.getComponent().getClassName());
        Intent result = pickTwo(GroupsActivity.class, picker);
        // Delivers the picker's result to the compose activity as if the picker had returned.
        shadowOf(activity).receiveResult(picker, result.getIntExtra("result code", 0), result);
        assertEquals("To: 2 groups", text(activity, R.id.tv_post_to));

        send(activity, 0, "Saturday swap");
        assertTrue(activity.isFinishing());
        // Once sent, the stored post is no longer a draft.
        assertFalse(Accessor.Posts.fetchAll(context).get(0).isDraft()); // handed to the account part, not a draft
        // Both group feeds must hold the text before the list is checked.
        post(() -> messages("200001").contains("Swap day this Saturday") && messages("200002").contains("Swap day this Saturday"));

        PostsActivity posts = Robolectric.buildActivity(PostsActivity.class).setup().get();
        ListView list = (ListView) posts.findViewById(R.id.scroll);
        // The list loads later, so the test waits until it holds the one sent post.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Post sent = (Post) list.getAdapter().getItem(0);
        assertEquals("Saturday swap", sent.getTitle());
        assertFalse(sent.isDraft());
        assertEquals("sent", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_status)).getText().toString());
        assertEquals("1 posts", posts.getSupportActionBar().getSubtitle());
    }

    @Test
    public void postToTwoPickedPages() throws Exception {
        signIn();
        PostActivity activity = compose(Post.POST_TYPE_TEXT);
        type(activity, R.id.et_post, "Open day on Sunday");
        // Source 2 leads to the pages picker.
        Intent picker = chooseTargets(activity, 2);
        assertEquals(PagesActivity.class.getName(), picker.getComponent().getClassName());
        Intent result = pickTwo(PagesActivity.class, picker);
        shadowOf(activity).receiveResult(picker, result.getIntExtra("result code", 0), result);
        assertEquals("To: 2 pages", text(activity, R.id.tv_post_to));

        send(activity, 0, "Open day");
        // Page ids are not fixed; they are read from the "pages" string the picker returned.
        List<GraphObject> pages = GraphObject.getListFromString(result.getStringExtra("pages"));
        post(() -> messages(pages.get(0).getId()).contains("Open day on Sunday")
                && messages(pages.get(1).getId()).contains("Open day on Sunday"));
    }

    @Test
    public void commentGoesOnAPostInEachPickedGroup() throws Exception {
        signIn();
        Settings.setGroups(context, "{\"data\":[{\"id\":\"200002\"},{\"id\":\"200001\"}]}");
        PostActivity activity = compose(Post.POST_TYPE_TEXT);
        type(activity, R.id.et_post, "Count me in");
        Intent picker = chooseTargets(activity, 0);
        Intent result = pickTwo(GroupsActivity.class, picker);
        shadowOf(activity).receiveResult(picker, result.getIntExtra("result code", 0), result);
        // The count of posts before sending, to check that a comment adds none.
        int before = messages("200001").size() + messages("200002").size();

        // Entry 1 sends as a comment instead of a post.
        send(activity, 1, "Replies");
        post(() -> comments("200001").contains("Count me in") && comments("200002").contains("Count me in"));
        // The totals match, so the comments were added to existing posts without creating new
        // ones.
        assertEquals(before, messages("200001").size() + messages("200002").size());
    }

    /**
     * Gathers the message of every comment on every post in the group's feed, looked up by each
     * post's id.
     */
    private static List<String> comments(String groupId) {
        List<String> comments = new ArrayList<>();
        for (JSONObject post : GraphStore.getFeed(groupId)) {
            for (JSONObject comment : GraphStore.getComments(post.optString("id"))) {
                comments.add(comment.optString("message"));
            }
        }
        return comments;
    }

    @Test
    public void sendingWithoutTargetOrTextTakesTheCheckedPath() throws Exception {
        signIn();
        PostActivity activity = compose(Post.POST_TYPE_TEXT);
        // With no target chosen, a toast appears and the source dialog opens.
        tap(activity.findViewById(R.id.fab));
        assertEquals("No account selected", toast());
        assertEquals("Select from", dialog().getTitleView().getText().toString());
        dialog().dismiss();

        Settings.setGroups(context, "{\"data\":[{\"id\":\"200002\"},{\"id\":\"200001\"}]}");
        Intent picker = chooseTargets(activity, 0);
        Intent result = pickTwo(GroupsActivity.class, picker);
        shadowOf(activity).receiveResult(picker, result.getIntExtra("result code", 0), result);
        tap(activity.findViewById(R.id.fab));
        // With targets chosen but no text, sending is refused.
        assertEquals("Fill at least one field", toast());

        type(activity, R.id.et_post, "Hello");
        // The result is replayed with the same request code but an empty groups list, so the only
        // remaining failure is having no targets.
        shadowOf(activity).receiveResult(picker, result.getIntExtra("result code", 0),
                new Intent(result).putExtra("groups", GraphObject.getListAsString(new ArrayList<GraphObject>())));
        tap(activity.findViewById(R.id.fab));
        assertEquals("Select groups or pages", toast());
    }

    // --- drafts, the list ---

    private void saveDraft(String title, String text) {
        PostActivity activity = compose(Post.POST_TYPE_TEXT);
        type(activity, R.id.et_post, text);
        // Backing out of a post with text opens the "Save draft" dialog, where the title is
        // entered.
        activity.onBackPressed();
        idle();
        assertEquals("Save draft", dialog().getTitleView().getText().toString());
        dialog().getInputEditText().setText(title);
        click(DialogAction.POSITIVE);
        assertEquals("Saved", toast());
        assertTrue(activity.isFinishing());
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Post) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void draftsAreListedSearchedSortedAndSelected() throws Exception {
        saveDraft("Morning marketing", "Fresh bread at seven");
        saveDraft("Evening offer", "Half price after six");
        saveDraft("Afternoon market", "Stalls open at two");

        PostsActivity activity = Robolectric.buildActivity(PostsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.scroll);
        // The list loads later; all three saved drafts must appear.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("3 posts", activity.getSupportActionBar().getSubtitle());
        assertEquals("draft", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_status)).getText().toString());

        MaterialSearchView searchView = (MaterialSearchView) activity.findViewById(R.id.search_view);
        searchView.showSearch();
        // The query field is reached as the first child of the search view's first child, so this
        // depends on that library's layout.
        EditText query = (EditText) ((ViewGroup) searchView.getChildAt(0)).getChildAt(0);
        // "MARKET" matches "Morning marketing" and "Afternoon market" regardless of case and drops
        // "Evening offer"; the two stay in the order they were saved.
        query.setText("MARKET");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Morning marketing", "Afternoon market"), titles(list));

        // Sorting puts the filtered titles in alphabetical order, "Afternoon" before "Morning".
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        assertEquals(Arrays.asList("Afternoon market", "Morning marketing"), titles(list));

        // Back closes the search; all three drafts return, still sorted.
        activity.onBackPressed();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Afternoon market", "Evening offer", "Morning marketing"), titles(list));

        // The first click selects every row; the second clears the selection.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        for (int i = 0; i < 3; i++) {
            assertTrue(((Post) list.getAdapter().getItem(i)).isSelected());
        }
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        assertFalse(((Post) list.getAdapter().getItem(0)).isSelected());
    }

    @Test
    public void listOpensNewAndSavedPostsAndSchedulesAPost() throws Exception {
        saveDraft("Morning marketing", "Fresh bread at seven");
        PostsActivity activity = Robolectric.buildActivity(PostsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.scroll);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Post saved = (Post) list.getAdapter().getItem(0);

        tap(activity.findViewById(R.id.fab));
        // The third entry of the FAB's dialog starts PostActivity with POST_TYPE_LINK.
        choose(2);
        Intent intent = nextActivity();
        assertEquals(PostActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Post.POST_TYPE_LINK, intent.getIntExtra(PostActivity.POST_TYPE, 0));

        // Tapping a saved row opens it in PostActivity with its text filled in.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        intent = nextActivity();
        PostActivity opened = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        assertEquals("Fresh bread at seven", text(opened, R.id.et_post));

        // A long press opens a menu whose entry 1 starts AlarmsActivity with the post's id, to
        // schedule it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        choose(1);
        intent = nextActivity();
        assertEquals(AlarmsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(saved.getId(), intent.getIntExtra(AlarmsActivity.POST_ID, 0));
    }

    @Test
    public void aFieldClearedInAnOpenedPostIsSavedEmpty() {
        // A saved link post is passed as the POST extra, so the activity edits it instead of
        // starting blank.
        Post saved = new Post("Menu", "Today's menu", "http://www.example.com/menu", "", "", "", "", false, true, true);
        saved.setPostType(Post.POST_TYPE_LINK);
        PostActivity activity = Robolectric.buildActivity(PostActivity.class,
                new Intent(context, PostActivity.class).putExtra(PostActivity.POST, saved)).setup().get();
        // The link is cleared and the post saved; the stored link must be empty, not the old
        // address.
        type(activity, R.id.et_post_link, "");
        activity.onBackPressed();
        click(DialogAction.POSITIVE);
        assertEquals("", Accessor.Posts.fetchAll(context).get(0).getPostLink());
    }

    // --- link and photo ---

    @Test
    public void linkPreviewOpensWebActivity() {
        PostActivity activity = compose(Post.POST_TYPE_LINK);
        // The braces hold alternatives; the preview resolves them to one, so either address is
        // accepted below.
        type(activity, R.id.et_post_link, "http://www.example.com/{menu|offers}");
        // Typing a link shows the description fields.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_link_description_content).getVisibility());
        tap(activity.findViewById(R.id.iv_preview_link));
        Intent intent = nextActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(Arrays.asList("http://www.example.com/menu", "http://www.example.com/offers")
                .contains(intent.getStringExtra("payment link")));
        assertEquals("Link Preview", intent.getStringExtra("page title"));
    }

    @Test
    public void pickedPhotoIsUploadedAndItsAddressFillsThePictureField() throws Exception {
        // The server's address is read back through the VendorServer.SETTING system property when
        // the uploaded address is checked.
        vendor = VendorServer.start();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A small file named bread.png is written to the public pictures folder for the picker to
        // offer.
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "bread.png"))) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        PostActivity activity = compose(Post.POST_TYPE_LINK);
        // The select photo dialog's FAB opens a list picker, and item 0 picks the file.
        tap(activity.findViewById(R.id.iv_select_photo));
        tap(dialog().getCustomView().findViewById(R.id.fab));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(0);
        idle();
        // The upload finishes later, so the test waits until the picture field is filled.
        waitFor(() -> text(activity, R.id.et_post_picture).length() > 0);
        String address = text(activity, R.id.et_post_picture);
        // The address is wrapped in braces, points under /uploads/ on the server and ends with the
        // file's name.
        assertTrue(address, address.matches("\\{" + System.getProperty(VendorServer.SETTING) + "/uploads/.*bread\\.png\\}"));
        assertEquals("File uploaded", toast());

        // The description fields stay while a link is set, whichever of the two fields changes.
        type(activity, R.id.et_post_link, "http://www.example.com/");
        // Clearing the picture keeps the description fields while the link is set; clearing the
        // link then hides them.
        type(activity, R.id.et_post_picture, "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_link_description_content).getVisibility());
        type(activity, R.id.et_post_link, "");
        assertEquals(View.GONE, activity.findViewById(R.id.ll_link_description_content).getVisibility());
    }

    // --- a user's run ---

    @Test
    public void userGoesFromTheHubsStartToAPostInTwoGroupFeeds() throws Exception {
        // A whole run with no signIn helper: the login button, continue, then the posts screen
        // started from the intent LoginActivity sent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf((Application) context).clearNextStartedActivities();
        tap(login.findViewById(R.id.login_button));
        tap(login.findViewById(R.id.fab_continue));
        ActivityController<PostsActivity> postsScreen =
                Robolectric.buildActivity(PostsActivity.class, nextActivity()).setup();
        PostsActivity posts = postsScreen.get();
        tap(posts.findViewById(R.id.fab));
        // The entry is chosen at the index POST_TYPE_TEXT, so this depends on the dialog's order
        // matching that value.
        choose(Post.POST_TYPE_TEXT);
        // The posts screen is paused and stopped, as when the compose screen covers it.
        postsScreen.pause().stop();
        PostActivity compose = Robolectric.buildActivity(PostActivity.class, nextActivity()).setup().get();
        // The spin text has two outcomes, so the feeds are checked for either one.
        type(compose, R.id.et_post, "Ride {at nine|at ten} on Sunday");

        // The account part asks for the permission to post: OPEN it from the accounts list, log in again.
        tap(compose.findViewById(R.id.tv_post_to));
        // Source 1 leads to the user's own groups, picked later through MeGroupsActivity.
        choose(1);
        waitForInstalledAccount();
        ListView accounts = (ListView) dialog().getCustomView().findViewById(R.id.scroll);
        // A long press on account row 0, with no row view, opens a dialog whose positive button
        // starts the account part's LoginActivity.
        accounts.getOnItemLongClickListener().onItemLongClick(accounts, null, 0, 0);
        idle();
        click(DialogAction.POSITIVE);
        Intent open = nextActivity();
        assertEquals(com.welrilix.blu_user.LoginActivity.class.getName(), open.getComponent().getClassName());
        Activity account = Robolectric.buildActivity(com.welrilix.blu_user.LoginActivity.class, open).setup().get();
        // The login button is tapped twice and a dialog confirmed before the token is expected to
        // carry publish_actions.
        tap(account.findViewById(R.id.login_button));
        tap(account.findViewById(R.id.login_button));
        click(DialogAction.POSITIVE);
        idle();
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));

        // The "To:" line is opened again, now with the posting permission in place.
        Intent picker = chooseTargets(compose, 1);
        assertEquals(MeGroupsActivity.class.getName(), picker.getComponent().getClassName());
        Intent result = pickTwo(MeGroupsActivity.class, picker);
        shadowOf(compose).receiveResult(picker, result.getIntExtra("result code", 0), result);
        assertEquals("To: 2 groups", text(compose, R.id.tv_post_to));
        send(compose, 0, "Sunday ride");

        // The picked groups come back as a string under "me_groups", parsed here for their ids.
        List<GraphObject> groups = GraphObject.getListFromString(result.getStringExtra("me_groups"));
        // Each group is checked on its own, and either spin outcome is accepted in each feed.
        post(() -> messages(groups.get(0).getId()).contains("Ride at nine on Sunday") || messages(groups.get(0).getId()).contains("Ride at ten on Sunday"));
        post(() -> messages(groups.get(1).getId()).contains("Ride at nine on Sunday") || messages(groups.get(1).getId()).contains("Ride at ten on Sunday"));
    }
}
