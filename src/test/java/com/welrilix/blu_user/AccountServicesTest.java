/*
 * Runs the account part's RequestService and PostService under Robolectric against GraphStore,
 * with AsyncTasks executed inline and the paused main looper advanced by hand. Each test saves a
 * hub post, builds the request intent the hub would send, and passes it to send, which runs
 * RequestService and then the PostService it starts. runToEnd advances time until the job stops
 * itself and the expected log rows exist. The assertions read GraphStore feeds and comments, the
 * account part's Logs table, the hub's Posts table and notifications by id. Every PostService
 * controller is kept in jobs, so signOut destroys any that are still running; signOut also clears
 * the vendor URL property that paid sets.
 */
package com.welrilix.blu_user;

import static com.welrilix.blu.ScreenSteps.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphStore;
import com.facebook.Profile;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.helper.PostSettings;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.subscription.Subscription;
import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Log;
import com.welrilix.blu_user.service.PostService;
import com.welrilix.blu_user.service.RequestService;
import com.welrilix.blu_user.service.UtilService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The account part's services: RequestService hands the hub's requests to PostService, which posts,
 * comments, bumps and deletes through the Graph stand-in, logs each attempt and reports to the hub.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {
    /**
     * Group ids known to GraphStore; posting to NOT_A_MEMBER gives a Graph error whose text
     * contains "not a member".
     */
    private static final String GARDEN = "200001";
    private static final String CYCLING = "200002";
    private static final String NOT_A_MEMBER = "200008";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Controllers of started PostServices; signOut destroys whatever a test leaves here so their
     * receivers and handlers cannot reach the next test.
     */
    private final List<ServiceController<PostService>> jobs = new ArrayList<>();

    @Before
    public void signInOnline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GraphStore.reset();
        String me = GraphStore.getMeId();
        // The granted permissions include publishing and managed groups, so jobs start without
        // pausing for a login.
        AccessToken.setCurrentAccessToken(new AccessToken("token", me, GraphStore.grantPermissions(me,
                Arrays.asList("email", "user_posts", "user_managed_groups", "publish_actions"))));
        Profile.setCurrentProfile(new Profile(me, GraphStore.getName(me)));
        // the system keeps the connectivity broadcast sticky; PostService gets it on registering
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Resets the update-status option to never, so a value left by an earlier test cannot
        // change how jobs run.
        PostSettings.resetOption(context, PostSettings.OPTION_UPDATE_STATUS, PostSettings.OPTION_UPDATE_STATUS_NEVER);
    }

    @After
    public void signOut() {
        for (ServiceController<PostService> job : jobs) {
            job.destroy();
        }
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        // paid() points this property at a closed port; clearing it keeps later tests on the
        // default.
        System.clearProperty("blu.vendor.url");
    }

    /** A post as PostActivity saves it before handing it over: a draft made by this account. */
    private Post hubPost(String text) {
        Post post = new Post("Title", text, null, null, null, null, null, false, true, true);
        // The creator starts as the default account; once the reports reach the hub, the stored
        // post's first creator must be this account's id.
        post.setCreator(Account.getListAsString(Account.getDefault()));
        // Writes the row id from the hub's database back into the post, narrowed to int, so the
        // request and later lookups by post id refer to this row.
        post.setId((int) com.welrilix.blu.database.Accessor.Posts.add(context, post));
        return post;
    }

    private GraphObject group(String id) {
        // Targets take the name GraphStore holds for the id, so log rows carry names such as
        // "Cycling Club".
        return new GraphObject(id, GraphStore.getName(id), null, true, GraphObject.PRIVACY_OPEN);
    }

    /** The request the hub sends (PostActivity, AlarmService) to the account part's RequestService. */
    private Intent request(int requestType, int feature, List<GraphObject> targets, Post post) {
        Intent intent = new Intent();
        // The extras mirror the hub's request: lists travel as strings from getListAsString, and
        // the service is named by a class-name string.
        intent.putExtra("require_feature", feature);
        intent.putExtra("is_group", 0);
        intent.putExtra("request_type", requestType);
        intent.putExtra("graph_objects", GraphObject.getListAsString(targets));
        intent.putExtra("posts", Post.getListAsString(Arrays.asList(post)));
        intent.setComponent(new ComponentName(context.getPackageName(), "com.welrilix.blu_user.service.RequestService"));
        return intent;
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents for other services met
        // on the way are consumed; the loop returns null once the queue is empty.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** RequestService as the system runs it, then the PostService it starts. */
    private ServiceController<PostService> send(Intent request) {
        // RequestService is created, started once and destroyed, as the system runs a short
        // request; what matters here is the PostService intent it leaves queued.
        Robolectric.buildService(RequestService.class, request).create().startCommand(0, 1).destroy();
        // If RequestService started no PostService, nextStarted gives null and the service is
        // built with a null intent.
        ServiceController<PostService> job = Robolectric.buildService(PostService.class, nextStarted(PostService.class));
        // Registered before create, so signOut destroys it even when startCommand throws.
        jobs.add(job);
        return job.create().startCommand(0, 1);
    }

    /** Lets the post delays pass until the job stops itself and its last log is written. */
    private void runToEnd(ServiceController<PostService> job, BooleanSupplier logged) throws Exception {
        waitFor(() -> {
            // Each round moves the paused looper's clock on by five seconds, so the delays between
            // posts pass without real waiting; waitFor repeats the round until both conditions
            // hold.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Both are required because the service can stop before its last log row is written,
            // or write every row before it stops.
            return shadowOf(job.get()).isStoppedBySelf() && logged.getAsBoolean();
        });
        job.destroy();
        // Removed after destroy, so signOut does not destroy it a second time.
        jobs.remove(job);
    }

    private List<Log> logs(Post post) {
        // With 1 as the last argument this reads every row for the post, including failed and bump
        // rows, as bumpCommentsOnTheLoggedPost shows; graphErrorIsLoggedAndTheJobGoesOn passes 2
        // to read only the failed one.
        return Accessor.Logs.fetchAllByPosts(context, Arrays.asList(post), 1);
    }

    private List<String> messages(List<JSONObject> items) {
        List<String> messages = new ArrayList<>();
        for (JSONObject item : items) {
            // optString yields "" for items without a message, which leaves counts of a given
            // message unchanged.
            messages.add(item.optString("message"));
        }
        return messages;
    }

    private String notification(int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(manager).getNotification(id);
        // Null when nothing with that id is showing, so callers can compare the text directly.
        return shown == null ? null : shadowOf(shown).getContentText().toString();
    }

    /** What the hub's CommunicationReceiver started, run as the system would. */
    private void runHubUtilServices() {
        Intent intent;
        // Runs each queued hub UtilService in turn, as the system would after the hub's receiver
        // starts them; intents for other services are dropped along the way.
        while ((intent = nextStarted(com.welrilix.blu.service.UtilService.class)) != null) {
            Robolectric.buildService(com.welrilix.blu.service.UtilService.class, intent).create().startCommand(0, 1);
        }
    }

    /** A paid plan set by the test; the vendor is out of reach, so the check keeps it. */
    private void paid() throws Exception {
        Subscription.setSubscription(context, new Subscription(Subscription.PAID, "Jan 01, 2030"));
        Settings.setEmail(context, "robin.field@example.com");
        int port;
        // Binding port 0 gets a free port from the system; once the socket closes nothing listens
        // there, so the subscription check cannot reach the vendor.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("blu.vendor.url", "http://127.0.0.1:" + port);
    }

    private Post postedTo(String groupId, String text) throws Exception {
        Post post = hubPost(text);
        // One target group, so the job is finished when exactly one log row exists.
        runToEnd(send(request(0, 2, Arrays.asList(group(groupId)), post)), () -> logs(post).size() == 1);
        return post;
    }

    @Test
    public void postToTwoGroupsLandsInFeedsLogsAndHubPost() throws Exception {
        Post post = hubPost("Seeds for everyone");

        ServiceController<PostService> job = send(request(0, 2, Arrays.asList(group(GARDEN), group(CYCLING)), post));
        // Two targets give one log row per group, two in all.
        runToEnd(job, () -> logs(post).size() == 2);

        assertEquals("Seeds for everyone", GraphStore.getFeed(GARDEN).get(0).optString("message"));
        assertEquals("Seeds for everyone", GraphStore.getFeed(CYCLING).get(0).optString("message"));
        List<Log> logs = logs(post);
        assertEquals(2, logs.size());
        // The first row carries the Graph id of the post now at the head of the first group's
        // feed; the new post sits at index 0, ahead of the feed's earlier items.
        assertEquals(GraphStore.getFeed(GARDEN).get(0).optString("id"), logs.get(0).getFacebookPostId());
        assertEquals("Cycling Club", logs.get(1).getGraphObjectName());
        // The summary reports successes over targets: 2 of 2 here.
        assertEquals("Completed. Posted to 2/2 groups", notification(6889));

        // the reports (request 7) reached the hub, which marked its post as posted by this account
        runHubUtilServices();
        // Read back from the hub's own Posts table, not the account part's database.
        Post stored = com.welrilix.blu.database.Accessor.Posts.fetchById(context, post.getId());
        assertFalse(stored.isDraft());
        assertEquals(Constant.Account.ACCOUNT_ID, Account.getListFromString(stored.getCreator()).get(0).getId());
    }

    @Test
    public void connectivityChangeWhileAPostIsSentSendsItOnce() throws Exception {
        Post post = hubPost("Once only");
        ServiceController<PostService> job = send(request(0, 2, Arrays.asList(group(GARDEN), group(CYCLING)), post));
        // after the delay the request to the second group goes out, and the network changes
        while (!notification(6889).contains("Cycling Club")) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Calls every registered receiver directly, PostService's included, instead of going
        // through a system broadcast.
        for (BroadcastReceiver receiver : shadowOf(context).getReceiversForIntent(change)) {
            receiver.onReceive(context, change);
        }

        runToEnd(job, () -> logs(post).size() > 1);
        // A count of exactly 1 shows the connectivity change did not send the post to the second
        // group a second time.
        assertEquals(1, java.util.Collections.frequency(messages(GraphStore.getFeed(CYCLING)), "Once only"));
    }

    @Test
    public void requestWhileAJobRunsOffersToStopIt() throws Exception {
        Post post = hubPost("First");
        send(request(0, 2, Arrays.asList(group(GARDEN)), post));

        // A second request while the first job is still running; this RequestService is not
        // destroyed, since all it should do is raise a notification.
        Robolectric.buildService(RequestService.class, request(0, 2, Arrays.asList(group(CYCLING)), hubPost("Second")))
                .create().startCommand(0, 1);

        // No second PostService was queued; the request only produced the offer to stop the
        // current job.
        assertNull(nextStarted(PostService.class));
        assertEquals("Click to stop current", notification(7867));
    }

    @Test
    public void bumpCommentsOnTheLoggedPost() throws Exception {
        Post post = postedTo(GARDEN, "Swap list");
        String facebookId = logs(post).get(0).getFacebookPostId();
        // where the post failed, there is nothing to bump
        Accessor.Logs.add(context, new Log(post.getId(), "Title", NOT_A_MEMBER, "Old Classmates", null, "(#200) not a member", 0, 0, false, "CLOSED"));
        paid();

        // Empty targets: the bump works from the post's log rows, and it is finished once a third
        // row (posted, failed, bump) exists.
        runToEnd(send(request(2, 0, new ArrayList<GraphObject>(), post)), () -> logs(post).size() > 2);

        // Exactly one comment, carrying the post's message, lands under the logged post; the
        // failed row got none.
        assertEquals(Arrays.asList("Swap list"), messages(GraphStore.getComments(facebookId)));
        assertEquals(3, logs(post).size());
        // The row the bump adds has type 1.
        assertEquals(1, logs(post).get(2).getType());
    }

    @Test
    public void deleteRemovesTheLoggedPost() throws Exception {
        Post post = postedTo(GARDEN, "Wrong group");
        paid();

        // Finished when the post's first log row is marked deleted.
        runToEnd(send(request(3, 0, new ArrayList<GraphObject>(), post)), () -> logs(post).get(0).isDeleted());

        assertFalse(messages(GraphStore.getFeed(GARDEN)).contains("Wrong group"));
        assertEquals("Completed. Deleted 1/1 posts", notification(6889));
    }

    @Test
    public void scheduledJobRefusedOnFreePlanRunsWhenPaid() throws Exception {
        Post post = hubPost("Every morning");

        // This request, with require_feature 0, is refused while no paid plan is stored.
        ServiceController<PostService> refused = send(request(0, 0, Arrays.asList(group(GARDEN)), post));

        // The refused job stops itself at once instead of posting.
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        Intent feature = nextStarted(UtilService.class);
        // The job asks the account part's UtilService for util 4, which shows the go-pro
        // notification checked below.
        assertEquals(4, feature.getIntExtra(UtilService.UTIL, 0));
        Robolectric.buildService(UtilService.class, feature).create().startCommand(0, 1);
        assertEquals("Feature not available. Go pro", notification(6882));
        // The feed still holds only its two earlier items, so nothing was posted.
        assertEquals(2, GraphStore.getFeed(GARDEN).size());

        // Destroyed here, so the job started next is the only one running.
        refused.destroy();
        jobs.remove(refused);
        paid();
        runToEnd(send(request(0, 0, Arrays.asList(group(GARDEN)), post)), () -> logs(post).size() == 1);
        assertEquals("Every morning", GraphStore.getFeed(GARDEN).get(0).optString("message"));
    }

    @Test
    public void jobPausesOfflineAndLoggedOutThenGoesOn() throws Exception {
        // This sticky broadcast replaces the connected one from setup, so PostService reads the
        // network as down when it registers.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Post post = hubPost("Later");
        ServiceController<PostService> job = send(request(0, 2, Arrays.asList(group(GARDEN)), post));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused. Waiting for internet connection", notification(6889));

        AccessToken token = AccessToken.getCurrentAccessToken();
        // The token is cleared while offline; when the network returns, the job must then pause to
        // wait for a login.
        AccessToken.setCurrentAccessToken(null);
        shadowOf(Looper.getMainLooper()).idle();
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused. Log in with Facebook", notification(6889));
        Intent login = nextStarted(UtilService.class);
        // util 5 asks the account part's UtilService for the log-in notification.
        assertEquals(5, login.getIntExtra(UtilService.UTIL, 0));
        Robolectric.buildService(UtilService.class, login).create().startCommand(0, 1);
        assertEquals("Click here to log in with Facebook", notification(6882));
        // Still two items: neither pause posted anything.
        assertEquals(2, GraphStore.getFeed(GARDEN).size());

        AccessToken.setCurrentAccessToken(token);
        // Restoring the same token lets the paused job carry on to its one post.
        runToEnd(job, () -> logs(post).size() == 1);
        assertEquals("Later", GraphStore.getFeed(GARDEN).get(0).optString("message"));
    }

    @Test
    public void accountInfoAnswersWithThisAccount() {
        // Request type 9 asks for this account's details; the answer comes back as a broadcast
        // with request type 10.
        Intent intent = new Intent().putExtra("request_type", 9)
                .setComponent(new ComponentName(context.getPackageName(), "com.welrilix.blu_user.service.RequestService"));

        Robolectric.buildService(RequestService.class, intent).create().startCommand(0, 1);

        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // The answer is the last broadcast sent.
        Intent answer = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.welrilix.blu.action.COMMUNICATION", answer.getAction());
        assertEquals(10, answer.getIntExtra("request_type", 0));
        Account account = Account.getFromString(answer.getStringExtra("account"));
        assertEquals(Constant.Account.ACCOUNT_ID, account.getId());
        assertEquals("Robin Field", account.getUsername());
        assertTrue(account.isLoggedIn());
        assertEquals(context.getString(R.string.facebook_app_name), account.getAppName());
    }

    @Test
    public void graphErrorIsLoggedAndTheJobGoesOn() throws Exception {
        // With retries set to never, the failing group is logged once and the job moves on to the
        // next group.
        PostSettings.resetOption(context, PostSettings.OPTION_RETRY, PostSettings.OPTION_RETRY_NEVER);
        Post post = hubPost("Ride on Sunday");

        runToEnd(send(request(0, 2, Arrays.asList(group(NOT_A_MEMBER), group(CYCLING)), post)), () -> logs(post).size() == 2);

        // Argument 2 selects the failed rows only.
        List<Log> failed = Accessor.Logs.fetchAllByPosts(context, Arrays.asList(post), 2);
        assertEquals(1, failed.size());
        assertEquals(NOT_A_MEMBER, failed.get(0).getGraphObjectId());
        assertTrue(failed.get(0).getError().contains("not a member"));
        assertEquals("Ride on Sunday", GraphStore.getFeed(CYCLING).get(0).optString("message"));
    }

    /** The hub's request to add (5) or remove (4) a post of the running job. */
    private void change(int requestType, Post post) {
        // Add and remove requests carry the single post in a "post" extra beside the usual list.
        Intent intent = request(requestType, 2, new ArrayList<GraphObject>(), post).putExtra("post", Post.getAsString(post));
        Robolectric.buildService(RequestService.class, intent).create().startCommand(0, 1).destroy();
        // Idling lets the running PostService apply the change and update its notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsAddedAndRemovedWhileAJobRuns() throws Exception {
        Post first = hubPost("First");
        ServiceController<PostService> job = send(request(0, 2, Arrays.asList(group(GARDEN), group(CYCLING)), first));
        Post second = hubPost("Second");

        change(5, second);
        assertEquals("1 post added. Current total: 2", notification(6889));
        change(4, first);
        assertEquals("1 post removed. Current total: 1", notification(6889));
        change(4, second);
        assertEquals("1 post removed. Current total: 0", notification(6889));
        // Removing the last post leaves the job with nothing to do, so it stops itself.
        assertTrue(shadowOf(job.get()).isStoppedBySelf());
    }
}
