/*
 * Runs a foreground Android service that works through a list of posts against a list of Facebook
 * groups, pages or post ids, creating posts, commenting or deleting through the Graph API one
 * target at a time. The start intent fills postList and graphObjectList, and registering the
 * connectivity receiver then starts the chain, because that receiver's first delivery calls
 * startPosting. Each request's callback logs the result, advances position or counts a retry, and
 * arms a delay whose Handler calls startPosting again, so each step normally begins only after the
 * previous one ends. Progress, pauses and the final summary all replace a single notification with
 * id 6889, and a broadcast to the app's UI carries the post list and account after each post
 * choice. Local broadcasts can remove or add posts while a run is going on.
 */
package com.welrilix.blu_user.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.welrilix.blu_user.R;
import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Account;
import com.welrilix.blu_user.helper.Comment;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.Feed;
import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Log;
import com.welrilix.blu_user.helper.Permission;
import com.welrilix.blu_user.helper.Post;
import com.welrilix.blu_user.helper.PostSettings;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.helper.Utils;
import com.welrilix.blu_user.notification.Notification;
import com.welrilix.blu_user.notification.Status;
import com.welrilix.blu_user.receiver.CommunicationReceiver;
import com.welrilix.blu_user.subscription.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All run state lives in fields shared by the main thread, AsyncTask background steps and the
 * logging thread. position selects the target, where -1 means the user's own timeline and any
 * other value is an index into graphObjectList, while currentPostPosition selects which entry of
 * postList is sent to that target.
 */
public class PostService extends Service {

    /**
     * START_STICKY lets the system recreate the service after it is killed; such a restart can
     * deliver a null intent, which onStartCommand turns into an INTENT_NULL stop.
     */
    private final int startMode = START_STICKY;

    /**
     * Codes stored in feedError for the ways a feed fetch for commenting can fail: no entries in
     * the data, a null or empty list, or an entry without an id.
     */
    private final int FEED_NO_ERROR = 0;
    private final int NO_FEED = 1;
    private final int NULL_FEED = 2;
    private final int NULL_FEED_ID = 3;
    int feedError = FEED_NO_ERROR;

    /**
     * Set in onStartCommand from the connectivity type and kept current by connectionReceiver;
     * startPosting only pauses while it is false.
     */
    private boolean isOnline = false;
    /**
     * Scratch flag for notifyReceiver's removal: true when an entry with the received post's id
     * was taken out of postList.
     */
    private boolean result = false;
    /**
     * Cleared in onDestroy and mirrored to Settings. Once false, startPosting and its overloads
     * stop instead of sending, which ends chains that outlive the service, such as a pending delay
     * callback.
     */
    private boolean isRunning = true;
    /**
     * Set only when the last pass has finished; onDestroy picks the Completed or Failed wording
     * from it.
     */
    private boolean isSuccessful = false;

    /**
     * The is_group extra; 0 makes the summary say groups, any other value says pages.
     */
    private int graphObjectsType = 0;
    /**
     * The request_type extra: 0 creates posts, 1 comments on entries fetched from each target's
     * feed, 2 comments directly on the listed ids, 3 deletes the listed ids.
     */
    private int requestType = 0;
    /**
     * Copy of requestType sent to the UI as post_action; the initializer only gives 0 until
     * handleIntent sets both fields.
     */
    private int initialRequestType = requestType;
    /**
     * -1 targets the timeline, 0 up to graphObjectList.size() - 1 is the current target, and size
     * means the pass is over. It advances only after a success or after retries run out.
     */
    private int position = -1;
    /**
     * Extra passes already started. A pass repeats while this is below
     * postSettings.getLoopCount(), so a loop count of 0 gives one pass and a loop count of 2 gives
     * three.
     */
    private int loopCounter = 0;
    /**
     * Retries spent on the current target. While it is above zero the request builders keep
     * currentPostPosition, so a retry resends the same post.
     */
    private int tryCounter = 0;
    /**
     * Index of the post last chosen by a request builder; it starts at 0, so in sequential order
     * the first request sends index 1 when there are at least two posts.
     */
    private int currentPostPosition = 0;

    /**
     * The post last chosen; read by startPosting for isComment, by the request builders for the
     * body and by log() for the log entry.
     */
    private Post post;
    /**
     * Targets of the run, taken from the start intent or, for request types 2 and 3 without passed
     * targets, loaded from the stored logs.
     */
    private List<GraphObject> graphObjectList = new ArrayList<>();
    private List<Post> postList = new ArrayList<>();
    /**
     * Ids from the latest feed fetch; publishComment picks one at random to comment on.
     */
    private List<Feed> feedList = new ArrayList<>();

    /**
     * Drives the random post order in the request builders and the random feed entry in
     * publishComment.
     */
    private Random random;
    private PostSettings postSettings;

    /**
     * Text logged as the error when a feed step fails with no Graph response, since log() then has
     * no response error to read.
     */
    private String feedErrorString = "";
    /**
     * Reason shown after "Failed. " in the final notification when no target index was advanced;
     * starts as UNKNOWN and is overwritten by each stop path.
     */
    private String error = Error.UNKNOWN;

    /**
     * Takes local broadcasts from the app while a run is active; it is registered only once
     * handleIntent has accepted the intent. request_type 4 removes a post, 5 adds one and 6 only
     * refreshes the UI; the default 8 and any other value match no case and are ignored.
     */
    private BroadcastReceiver notifyReceiver = new CommunicationReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Notification.log("receiver", "notify onreceive");
            switch (intent.getIntExtra("request_type", 8)) {
                case 4:
                    Post newPost = Post.getFromString(intent.getStringExtra("post"));

                    if(newPost != null){
                        // doInBackground does nothing, so the removal itself runs in onPostExecute
                        // on the main thread, as the other onPostExecute steps that read postList
                        // do.
                        new AsyncTask<Void, Void, Void>(){

                            @Override
                            protected Void doInBackground(Void... voids) {
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                result = false;
                                // Matches by id; when no entry matches, result stays false and the
                                // count update and empty check in publishResults are skipped.
                                for(int i = 0; i < postList.size(); i++){
                                    if(postList.get(i).getId() == newPost.getId()){
                                        result = postList.remove(i) != null;
                                    }
                                }
                                Notification.log("post service", "remove post not null before: " + result);
                                if(result){
                                   publishResults();

                                }
                                // The UI is refreshed even when nothing was removed; notifyUI
                                // stops the service itself if the list is now empty.
                                notifyUI(currentPostPosition);
                            }
                        }.execute();
                    }

                    Notification.log("post service", "onreceive");

                    break;
                case 5:
                    // Adding is gated by the same feature check as the start intent; a missing
                    // feature is handed to UtilService with util code 4 and the post is dropped.
                    int feature = intent.getIntExtra("require_feature", 2);
                    Notification.log("Feature required", "" + feature);
                    if(!Constant.Feature.isEnable(getBaseContext(), feature)){
                        intent = new Intent(getBaseContext(), UtilService.class);
                        intent.putExtra("util service util", 4);
                        intent.putExtra("require_feature", feature);
                        getBaseContext().startService(intent);
                        break;
                    }

                    Post addedPost = Post.getFromString(intent.getStringExtra("post"));

                    if(addedPost != null){
                        if(postList == null){
                            break;
                        }

                        // Appended at the end, so sequential order reaches the new post after the
                        // ones already queued. The progress bar reuses the run's target count and
                        // position, falling back to 100 and 0 when there are no targets or the run
                        // is still on the timeline.
                        postList.add(addedPost);
                        // The post_design extra overwrites the random-posting setting, which the
                        // request builders read again each time they choose a post.
                        Settings.setRandomPosting(getBaseContext(), intent.getBooleanExtra("post_design", false));
                        Notification.log("post service", "add post not null");

                        publishProgress(new Status(
                                R.drawable.ic_notification,
                                getResources().getString(R.string.app_name),
                                "1 post added. Current total: " + postList.size()),

                                graphObjectList != null ? graphObjectList.size() : 100,
                                position != -1 ? position : 0);

                        notifyUI(currentPostPosition);
                    }

                    Notification.log("post service", "onReceive");
                    break;
                case 6:
                    // No change to the lists; only rebroadcasts the current state to the UI.
                    notifyUI(currentPostPosition);
                    Notification.log("post service", "notify onreceive");
                    break;
            }
        }
    };

    /**
     * Reports a removal with the new post count and stops with ALL_REMOVED once postList is empty,
     * since the Graph chain has no post left to send.
     */
    private void publishResults(){

        publishProgress(new Status(
                R.drawable.ic_notification,
                getResources().getString(R.string.app_name),
                "1 post removed. Current total: " + (postList != null ? postList.size() : 0)),

                graphObjectList != null ? graphObjectList.size() : 100,
                position != -1 ? position : 0);


        if(postList == null || postList.size() == 0){
            error = Error.ALL_REMOVED;
            stopSelf();
        }
    }

    private ProfileTracker profileTracker;
    private AccessTokenTracker accessTokenTracker;

    /**
     * Kind of request being sent, written into each log entry: 0 post, 1 comment, 2 delete.
     */
    private int type = 0;
    /**
     * Set in handleIntent's background step when posts or targets are missing, so onPostExecute
     * stops without registering receivers.
     */
    private boolean stopped = false;
    /**
     * True between a finished request and its delay callback; startPosting sends nothing
     * meanwhile, so a connectivity or login event cannot start a second request alongside the
     * delayed one.
     */
    private boolean isOnDelay = false;
    /**
     * When true, startPosting and startPosting(GraphRequest) send nothing and record
     * PROFILE_CHANGED, while startDeleting also stops the service.
     */
    private boolean isProfileChanged = false;
    /**
     * Written by accessTokenTracker; it starts false, so until a token change is seen the service
     * acts as logged in.
     */
    private boolean isAccessTokenNull = false;


    @Override
    public void onCreate(){
        // Records in Settings that the service is running; onDestroy records the opposite.
        Settings.setPostServiceRunning(getBaseContext(), isRunning);
        FacebookSdk.sdkInitialize(getApplicationContext());

        // A non-null new profile is only announced in the notification; the run is neither paused
        // nor stopped here.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                if(currentProfile != null){
                    publishProgress(new Status(
                            R.drawable.ic_notification,
                            getResources().getString(R.string.app_name),
                            "User profile changed"),

                            graphObjectList != null ? graphObjectList.size() : 100,
                            position == -1 ? 0 : position);
                }

                try{
                    FacebookSdk.sdkInitialize(PostService.this);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };

        // A token appearing after none, while online, restarts the chain that startPosting paused
        // with "Log in with Facebook".
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                isAccessTokenNull = currentAccessToken == null;

                if(isOnline && oldAccessToken == null && !isAccessTokenNull){
                    startPosting();
                }
            }
        };

        // Both trackers stay active until onDestroy stops them.
        profileTracker.startTracking();
        accessTokenTracker.startTracking();
    }

    /**
     * Started only, not bound: returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Enters the foreground at once under id 6889, the id every later progress update reuses, then
     * validates the intent and hands it to the asynchronous setup in handleIntent. Each start
     * command resets random and postSettings.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's action sends ACTION_STOP_POSTING to UtilService.
        Intent stopIntent = new Intent(getBaseContext(), UtilService.class);
        stopIntent.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_STOP_POSTING);

        startForeground(6889, Notification.getProgressNotification(this,

                new Status(
                        R.drawable.ic_notification,
                        getResources().getString(R.string.app_name),
                        "Posting is about to start"),

                100,
                0,

                stopIntent));

        // Here only mobile and Wi-Fi count as online, while connectionReceiver later counts any
        // connection.
        isOnline = Utils.getConnectivityStatus(this) == Utils.TYPE_MOBILE ||
                Utils.getConnectivityStatus(this) == Utils.TYPE_WIFI;

        random = new Random();
        postSettings = new PostSettings(this);

        // Runs in the background and is not awaited; posting setup goes on meanwhile.
        checkSubscription();

        if(intent != null){
            // Each start names the feature it needs, 2 when the extra is absent; a disabled
            // feature is passed to UtilService with util code 4 and the service stops.
            int feature = intent.getIntExtra("require_feature", 2);
            if(!Constant.Feature.isEnable(getBaseContext(), feature)){
                intent = new Intent(getBaseContext(), UtilService.class);
                intent.putExtra("util service util", 4);
                intent.putExtra("require_feature", feature);
                getBaseContext().startService(intent);
                Notification.log("Feature required", "" + feature);
                error = Error.FEATURE_REQUIRED;
                stopSelf();
            }else{
                handleIntent(intent);
            }
        }else{
            // Covers the null intent a sticky restart can deliver.
            error = Error.INTENT_NULL;
            stopSelf();
        }

        return startMode;
    }

    /**
     * Refreshes the stored subscription for the saved email, or resets it when no email is saved,
     * off the main thread; exceptions from starting the task are only printed.
     */
    private void checkSubscription(){
        try{
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if(Settings.getEmail(getBaseContext()) != null){
                        Subscription.refresh(getBaseContext(), Settings.getEmail(getBaseContext()));
                    }else{
                        Subscription.reset(getBaseContext());
                    }

                    return null;
                }
            }.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses posts and targets off the main thread and, for request types 2 and 3, fills missing
     * targets from the logs. Back on the main thread it either stops with a reason or registers
     * both receivers; the connectivity receiver's first delivery is what calls startPosting.
     */
    private void handleIntent(final Intent intent){

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                requestType = intent.getIntExtra("request_type", 0);
                initialRequestType = requestType;

                graphObjectsType = intent.getIntExtra("is_group", 0);
                postList = Post.getListFromString(intent.getStringExtra("posts"));
                graphObjectList = GraphObject.getListFromString(intent.getStringExtra("graph_objects"));


                // A run needs at least one post; cases 0 and 1 also need at least one passed
                // target.
                if(postList != null && postList.size() >= 1){
                    switch (requestType){
                        // The break inside the if leaves the switch, so the posts are not marked
                        // when the run is stopping.
                        case 0:
                            boolean isComment = false;
                            if(!(graphObjectList != null && graphObjectList.size() >= 1)){
                                stopped = true;
                                error = Error.NO_GROUPS_OR_PAGES_PASSED;
                                stopSelf();
                                break;
                            }

                            for(int i = 0; i < postList.size(); i++){
                                postList.get(i).setComment(isComment);
                            }

                            break;
                        // Comment flag true means startPosting fetches each target's feed and
                        // comments on one of its entries.
                        case 1:
                            isComment = true;
                            if(!(graphObjectList != null && graphObjectList.size() >= 1)){
                                stopped = true;
                                error = Error.NO_GROUPS_OR_PAGES_PASSED;
                                stopSelf();
                                break;
                            }

                            for(int i = 0; i < postList.size(); i++){
                                postList.get(i).setComment(isComment);
                            }

                            break;
                        // Without passed targets, ids come from the logs with mode 0 and the posts
                        // are marked as comments; when targets are passed, the posts keep the
                        // comment flag they arrived with.
                        case 2:
                            isComment = true;
                            if(!(graphObjectList != null && graphObjectList.size() >= 1)){
                                graphObjectList = Accessor.Logs.fetchAllByPostsToGraphObjects(getBaseContext(), postList, 0);

                                for(int i = 0; i < postList.size(); i++){
                                    postList.get(i).setComment(isComment);
                                }
                            }
                            break;
                        // Targets come from the logs with mode 2; posts are not re-marked because
                        // deleting sends no post content.
                        case 3:
                            if(!(graphObjectList != null && graphObjectList.size() >= 1)){
                                graphObjectList = Accessor.Logs.fetchAllByPostsToGraphObjects(getBaseContext(), postList, 2);
                            }
                            break;
                    };
                }else{
                    // An empty list rather than null, so later size() calls such as notifyUI's
                    // keep working.
                    postList = new ArrayList<>();
                    stopped = true;
                    error = Error.NO_POST_PASSED;
                    stopSelf();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A stop decided in the background is reported as NULL_PARAMETERS_PASSED,
                // replacing the reason set there.
                if(stopped){
                    error = Error.NULL_PARAMETERS_PASSED;
                    stopSelf();
                }else if(graphObjectList != null && graphObjectList.size() >= 1){
                    // The feature is checked again after the background step, with the same
                    // handling as in onStartCommand.
                    int feature = intent.getIntExtra("require_feature", 2);
                    if(!Constant.Feature.isEnable(getBaseContext(), feature)){
                        Intent intent = new Intent(getBaseContext(), UtilService.class);
                        intent.putExtra("util service util", 4);
                        intent.putExtra("require_feature", feature);
                        getBaseContext().startService(intent);
                        Notification.log("Feature required", "" + feature);
                        error = Error.FEATURE_REQUIRED;
                        stopSelf();
                    }else{
                        // The first post is set before any request builder runs, because
                        // startPosting reads post.isComment() before a builder chooses a post.
                        post = postList.get(0);
                        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(notifyReceiver, new IntentFilter("com.welrilix.blu.action.COMMUNICATION"));
                        // Registering for connectivity delivers the current state at once, which
                        // starts posting.
                        registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                }else{
                    stopped = true;
                    error = Error.NO_GROUPS_OR_PAGES_PASSED;
                    stopSelf();
                }
            }
        }.execute();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // From here on, any callback still pending ends at the isRunning check instead of sending.
        isRunning = false;
        Settings.setPostServiceRunning(getBaseContext(), isRunning);
        // Removes the foreground notification; the summary below is then posted under the same id
        // 6889 with no stop action.
        stopForeground(true);

        profileTracker.stopTracking();
        accessTokenTracker.stopTracking();

        // Both receivers are registered only when handleIntent succeeds, so unregistering throws
        // when the service stopped earlier; the exception is caught and printed.
        try{
            unregisterReceiver(connectionReceiver);
            LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(notifyReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        String statusTitle = "";

        // position counts targets reached in the current pass, for example 5 of 5 done gives
        // "Posted to 5/5 groups" and a failure after three gives "3/5". position 0 or -1 falls to
        // the timeline wording.
        if(position > 0 && graphObjectList != null && graphObjectList.size() > 0){
            //If posting is stopped because it is succeeded then
            if(isSuccessful){
                if(requestType == 0){
                    statusTitle = "Completed. Posted to " + position + "/" + graphObjectList.size() + (graphObjectsType == 0 ? " groups" : " pages");
                }else if(requestType == 1 || requestType == 2){
                    statusTitle = "Completed. Commented on " + position + "/" + graphObjectList.size() + " posts";
                }else if(requestType == 3){
                    statusTitle = "Completed. Deleted " + position + "/" + graphObjectList.size() + " posts";
                }
            }else{
                if(requestType == 0){
                    statusTitle = "Failed to complete. Posted to " + position + "/" + graphObjectList.size() + (graphObjectsType == 0 ? " groups" : " pages");
                }else if(requestType == 1 || requestType == 2){
                    statusTitle = "Failed to complete. Commented on " + position + "/" + graphObjectList.size() + " posts";
                }else if(requestType == 3){
                    statusTitle = "Failed to complete. Deleted " + position + "/" + graphObjectList.size() + " posts";
                }
            }


            //Update the notification
            publishProgress(new Status(
                    R.drawable.ic_notification,
                    getResources().getString(R.string.app_name),
                    statusTitle),

                    graphObjectList.size(),
                    position,

                    false);
        }else{
            // Reached when no target index advanced past 0, as with a timeline-only post or an
            // early stop.
            if(isSuccessful){
                statusTitle = "Completed. Posted to your timeline";

                //Update the notification
                publishProgress(new Status(
                        R.drawable.ic_notification,
                        getResources().getString(R.string.app_name),
                        statusTitle),

                        100,
                        100,

                        false);


            }else{
                // Shows the recorded Error text, such as "Failed. No post passed".
                statusTitle = "Failed. " + error;

                //Update the notification
                publishProgress(new Status(
                        R.drawable.ic_notification,
                        getResources().getString(R.string.app_name),
                        statusTitle),

                        0,
                        100,

                        false);

            }
        }
    }

    /**
     * Readable stop reasons; the recorded one is appended to "Failed. " in the final notification.
     */
    private class Error{
        public static final String UNKNOWN = "Unknown error";
        public static final String NONE = "No error";
        public static final String INTENT_NULL = "Null intent";
        public static final String PROFILE_CHANGED = "Profile changed";
        public static final String SERVICE_STATE_CHANGED = "State changed";
        public static final String NO_POST_PASSED = "No post passed";
        public static final String NO_GROUPS_OR_PAGES_PASSED = "No groups or pages passed";
        public static final String NULL_PARAMETERS_PASSED = "Null parameters passed";
        public static final String FEATURE_REQUIRED = "Feature required";
        public static final String ALL_REMOVED = "All posts removed";
    }

    /**
     * Decides and sends the next step. Being offline, missing a token or missing permissions only
     * updates the notification; connectionReceiver or accessTokenTracker restarts the chain later.
     * With position -1 it posts to the timeline or moves to target 0; inside the targets it picks
     * by requestType and post.isComment(); past the end it starts another pass or finishes.
     */
    private void startPosting(){
        if(!isOnline){
            publishProgress(new Status(
                    R.drawable.ic_notification,
                    getResources().getString(R.string.app_name),
                    "Paused. Waiting for internet connection"),

                    graphObjectList != null ? graphObjectList.size() : 100,
                    position != -1 ? position : 0);

        }else if(isAccessTokenNull){
            // UtilService shows a login notification; accessTokenTracker resumes posting when a
            // token appears.
            Intent intent = new Intent(getBaseContext(), UtilService.class);
            intent.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_SHOW_LOGIN_NOTIFICATION);
            startService(intent);

            publishProgress(new Status(
                    R.drawable.ic_notification,
                    getResources().getString(R.string.app_name),
                    "Paused. Log in with Facebook"),

                    graphObjectList != null ? graphObjectList.size() : 100,
                    position != -1 ? position : 0);

        }else if(!Permission.isPermissionApproved(getBaseContext(), R.string.perm_publish) ||
                !Permission.isPermissionApproved(getBaseContext(), R.string.perm_posts)){

            // Both the publish and posts permissions must be approved; this pause is not retried
            // on a timer.
            publishProgress(new Status(
                    R.drawable.ic_notification,
                    getResources().getString(R.string.app_name),
                    "Paused. Grant permissions"),

                    graphObjectList != null ? graphObjectList.size() : 100,
                    position != -1 ? position : 0);

        }
        else if(isRunning){
            if(isProfileChanged){
                //Do not start posting here if profile changed
                error = Error.PROFILE_CHANGED;
            }else if(!isAccessTokenNull){
                if(isOnline){
                    // During a delay nothing is sent; the delay callback calls this method again.
                    if(!isOnDelay){
                        if(position == -1){
                            // Reduces to (update status off and targets present) or requestType !=
                            // 0. So requestType 0 with update status on posts to the timeline
                            // first, while types 1 to 3 always start at target 0.
                            if(!postSettings.isUpdateStatus() && (postSettings.isUpdateStatus() || graphObjectList != null && graphObjectList.size() != 0) || requestType != 0){
                                position += 1;
                                startPosting();
                            }else{
                                type = 0;
                                Notification.log("Post isComment", "" + post.isComment());
                                // Commenting on the timeline first fetches the user's own feed,
                                // then comments on a random entry.
                                if(post.isComment()){
                                    type = 1;
                                    // The shown number is the index sequential order takes next,
                                    // plus one: with 3 posts and currentPostPosition 0 it shows
                                    // 2/3, and at 2 it wraps to 1/3.
                                    publishProgress(new Status(
                                            R.drawable.ic_notification,
                                            getResources().getString(R.string.app_name),
                                            "Commenting (" + ((currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size()) + ") on a post in your timeline."),

                                            100,
                                            0);

                                    getFeed("me");
                                }else{
                                    publishProgress(new Status(
                                            R.drawable.ic_notification,
                                            getResources().getString(R.string.app_name),
                                            "Posting (" + ((currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size()) + ") to your timeline."),

                                            100,
                                            0);

                                    // Sends the post to me/feed, or me/photos for a photo post;
                                    // callback handles the result.
                                    getGraphRequest().executeAsync();
                                }
                            }
                        } else if(graphObjectList != null && position < graphObjectList.size()){
                            // For type 2 each target id is the post to comment on;
                            // getGraphRequest(id) picks which post's text is sent.
                            if(requestType == 2){
                                type = 1;
                                publishProgress(new Status(
                                        R.drawable.ic_notification,
                                        getResources().getString(R.string.app_name),
                                        "Commenting (" + ((currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size()) + ") on a post in " + graphObjectList.get(position).getName() + "."),

                                        graphObjectList.size(),
                                        position != -1 ? position : 0);

                                startPosting(getGraphRequest(graphObjectList.get(position).getId()));
                            }else if(requestType == 3){
                                // For type 3 each target id is deleted; startDeleting rechecks the
                                // state before executing.
                                type = 2;
                                publishProgress(new Status(
                                        R.drawable.ic_notification,
                                        getResources().getString(R.string.app_name),
                                        "Deleting a post in " + graphObjectList.get(position).getName() + "."),

                                        graphObjectList.size(),
                                        position != -1 ? position : 0);

                                startDeleting(getDeleteGraphRequest(graphObjectList.get(position).getId()));
                            }else{
                                type = 0;
                                Notification.log("Post isComment", "" + post.isComment());
                                // Comments go to a random entry of the target's feed, fetched
                                // first by getFeed.
                                if(post.isComment()){
                                    type = 1;
                                    publishProgress(new Status(
                                            R.drawable.ic_notification,
                                            getResources().getString(R.string.app_name),
                                            "Commenting (" + ((currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size()) + ") on a post in " + graphObjectList.get(position).getName() + "."),

                                            graphObjectList.size(),
                                            position != -1 ? position : 0);

                                    getFeed(graphObjectList.get(position).getId());
                                }else{
                                    publishProgress(new Status(
                                            R.drawable.ic_notification,
                                            getResources().getString(R.string.app_name),
                                            "Posting (" + ((currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size()) + ") to " + graphObjectList.get(position).getName() + "."),

                                            graphObjectList.size(),
                                            position != -1 ? position : 0);

                                    // Posts to the target's feed or photos edge as chosen in
                                    // getGraphRequest().
                                    getGraphRequest().executeAsync();
                                }

                            }
                        }else if(graphObjectList != null  && position >= graphObjectList.size()){
                            //The same loop count is used for posting, commenting and deleting
                            if(loopCounter < postSettings.getLoopCount()){
                                // Every new pass restarts at target 0; the timeline step is not
                                // repeated.
                                position = 0;
                                loopCounter += 1;
                                startPosting();
                            }else{
                                // Only this path, and its copies in the two overloads, marks the
                                // run as successful.
                                isSuccessful = true;
                                error = Error.NONE;
                                stopSelf();
                            }
                        }
                    }
                } else{
                    publishProgress(new Status(
                            R.drawable.ic_notification,
                            getResources().getString(R.string.app_name),
                            "Paused. Waiting for internet connection"),

                            graphObjectList != null ? graphObjectList.size() : 100,
                            position != -1 ? position : 0);
                }
            } else {
                Intent intent = new Intent(getBaseContext(), UtilService.class);
                intent.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_SHOW_LOGIN_NOTIFICATION);
                startService(intent);

                publishProgress(new Status(
                        R.drawable.ic_notification,
                        getResources().getString(R.string.app_name),
                        "Paused. Log in with Facebook"),

                        graphObjectList != null ? graphObjectList.size() : 100,
                        position != -1 ? position : 0);
            }
        } else {
            // Reached once onDestroy has cleared isRunning.
            error = Error.SERVICE_STATE_CHANGED;
            stopSelf();
        }
    }

    /**
     * Gate for a prepared DELETE request, called by startPosting for request type 3 while position
     * is inside the targets. It rechecks running, profile, login, connectivity and delay before
     * executing; unlike startPosting, a changed profile stops the service here.
     */
    private void startDeleting(GraphRequest graphRequest){
        if(isRunning){
            if(isProfileChanged){
                //Do not start deleting here if profile changed. Only trap it here to stop the service
                error = Error.PROFILE_CHANGED;
                stopSelf();
            }else if(!isAccessTokenNull){
                if(isOnline){
                    if(!isOnDelay){
                        if(position == -1){
                            if(!postSettings.isUpdateStatus() && (postSettings.isUpdateStatus() || graphObjectList != null && graphObjectList.size() != 0)){
                                position += 1;
                                startPosting(graphRequest);
                            }else{
                                publishProgress(new Status(
                                        R.drawable.ic_notification,
                                        getResources().getString(R.string.app_name),
                                        "Deleting a post in your timeline."),

                                        100,
                                        0);

                                // The result arrives in callback, which logs it and arms the next
                                // delay.
                                graphRequest.executeAsync();
                            }
                        } else if(graphObjectList != null && position < graphObjectList.size()){
                            publishProgress(new Status(
                                    R.drawable.ic_notification,
                                    getResources().getString(R.string.app_name),
                                    "Deleting a post in " + graphObjectList.get(position).getName() + "."),

                                    graphObjectList.size(),
                                    position != -1 ? position : 0);

                            graphRequest.executeAsync();
                        }else if(graphObjectList != null  && position >= graphObjectList.size()){
                            //The same loop count is used for posting, commenting and deleting
                            if(loopCounter < postSettings.getLoopCount()){
                                position = 0;
                                loopCounter += 1;
                                startPosting();
                            }else{
                                isSuccessful = true;
                                error = Error.NONE;
                                stopSelf();
                            }
                        }
                    }
                } else {
                    publishProgress(new Status(
                            R.drawable.ic_notification,
                            getResources().getString(R.string.app_name),
                            "Paused. Waiting for internet connection"),

                            graphObjectList != null ? graphObjectList.size() : 100,
                            position != -1 ? position : 0);

                }
            }else{
                Intent intent = new Intent(getBaseContext(), UtilService.class);
                intent.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_SHOW_LOGIN_NOTIFICATION);
                startService(intent);
                publishProgress(new Status(
                        R.drawable.ic_notification,
                        getResources().getString(R.string.app_name),
                        "Paused. Log in with Facebook"),

                        graphObjectList != null ? graphObjectList.size() : 100,
                        position != -1 ? position : 0);
            }
        } else {
            error = Error.SERVICE_STATE_CHANGED;
            stopSelf();
        }
    }

    /**
     * Gate for a prepared comment request, called by startPosting for request type 2 and by
     * publishComment once a feed entry is chosen; same checks as startDeleting, but a changed
     * profile only records the reason.
     */
    private void startPosting(GraphRequest graphRequest){
        if(isRunning){
            if(isProfileChanged){
                //Do not start posting here if profile changed
                error = Error.PROFILE_CHANGED;
            }else if(!isAccessTokenNull){
                if(isOnline){
                    if(!isOnDelay){
                        if(position == -1){
                            if(!postSettings.isUpdateStatus() && (postSettings.isUpdateStatus() || graphObjectList != null && graphObjectList.size() != 0)){
                                position += 1;
                                startPosting(graphRequest);
                            }else{
                                publishProgress(new Status(
                                        R.drawable.ic_notification,
                                        getResources().getString(R.string.app_name),
                                        "Commenting (" + ((currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size()) + ") on a post on your timeline."),

                                        100,
                                        0);

                                graphRequest.executeAsync();
                            }
                        } else if(graphObjectList != null && position < graphObjectList.size()){
                            publishProgress(new Status(
                                    R.drawable.ic_notification,
                                    getResources().getString(R.string.app_name),
                                    "Commenting (" + ((currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size()) + ") on a post on " + graphObjectList.get(position).getName() + "."),

                                    graphObjectList.size(),
                                    position != -1 ? position : 0);

                            // The comment's result arrives in callback like a post's.
                            graphRequest.executeAsync();
                        }else if(graphObjectList != null  && position >= graphObjectList.size()){
                            //The same loop count is used for posting, commenting and deleting
                            if(loopCounter < postSettings.getLoopCount()){
                                position = 0;
                                loopCounter += 1;
                                startPosting();
                            }else{
                                isSuccessful = true;
                                error = Error.NONE;
                                stopSelf();
                            }
                        }
                    }
                } else {

                    publishProgress(new Status(
                            R.drawable.ic_notification,
                            getResources().getString(R.string.app_name),
                            "Paused. Waiting for internet connection"),

                            graphObjectList != null ? graphObjectList.size() : 100,
                            position != -1 ? position : 0);
                }
            }else{
                Intent intent = new Intent(getBaseContext(), UtilService.class);
                intent.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_SHOW_LOGIN_NOTIFICATION);
                startService(intent);

                publishProgress(new Status(
                        R.drawable.ic_notification,
                        getResources().getString(R.string.app_name),
                        "Paused. Log in with Facebook"),

                        graphObjectList != null ? graphObjectList.size() : 100,
                        position != -1 ? position : 0);
            }
        } else {
            error = Error.SERVICE_STATE_CHANGED;
            stopSelf();
        }
    }


    /**
     * Shared by every post, comment and delete request: a response without an error counts as
     * success, any other goes through the retry logic.
     */
    GraphRequest.Callback callback = new GraphRequest.Callback(){
        @Override
        public void onCompleted(GraphResponse graphResponse) {
            Notification.log("Callback Results", graphResponse.toString());
            if(graphResponse.getError() == null){
                onRequestSuccessful(graphResponse);
            }else{
                onRequestFailed(graphResponse);
            }
        }
    };

    /**
     * Builds the DELETE for one target id. The post choice only moves the UI's current marker,
     * since the request carries no body.
     */
    private GraphRequest getDeleteGraphRequest(String id){
        // A fresh attempt (tryCounter 0) moves to another post; retries keep the same one.
        if(tryCounter == 0){
            // nextInt gives 0 to size - 1; a repeat of the current index is bumped by one and
            // wrapped, e.g. size 3, current 2, random 2 gives 3, which wraps to 0.
            if(Settings.isRandomPosting(getBaseContext())){
                int randomPosition = random.nextInt(postList.size());
                if(randomPosition == currentPostPosition){
                    randomPosition += 1;
                }
                currentPostPosition = randomPosition;
            }else{
                currentPostPosition += 1;
            }
            // In sequential order this makes the sequence 1, 2, 0, 1 for three posts.
            currentPostPosition = currentPostPosition >= postList.size() ? 0 : currentPostPosition;
        }

        if(postList.size() > 0){
            post = postList.get(currentPostPosition);
        }else{
            error = Error.NO_POST_PASSED;
            stopSelf();
        }

        // Marks the chosen post as current in the UI before the request is sent.
        notifyUI(currentPostPosition);

        String graphPath = "/" + id;

        return new GraphRequest(AccessToken.getCurrentAccessToken(),
                graphPath,
                null,
                HttpMethod.DELETE,
                callback);

    }

    /**
     * Builds the POST for a new post: the post chosen as in getDeleteGraphRequest, sent to the
     * timeline when position is -1 or to the current target otherwise.
     */
    private GraphRequest getGraphRequest(){
        if(tryCounter == 0){
            if(Settings.isRandomPosting(getBaseContext())){
                int randomPosition = random.nextInt(postList.size());
                if(randomPosition == currentPostPosition){
                    randomPosition += 1;
                }
                currentPostPosition = randomPosition;
            }else{
                currentPostPosition += 1;
            }
            currentPostPosition = currentPostPosition >= postList.size() ? 0 : currentPostPosition;
        }

        if(postList.size() > 0){
            post = postList.get(currentPostPosition);
        }else{
            error = Error.NO_POST_PASSED;
            stopSelf();
        }

        notifyUI(currentPostPosition);

        String graphPath;

        // Post type 1 goes to the photos edge, any other type to the feed edge.
        if(post.getPostType() != 1){
            if(position == -1){
                graphPath = "me/feed";
            }else{
                graphPath = graphObjectList.get(position).getId() + "/feed";
            }
        }else{
            //me/photos for timeline. <id>/photos for groups and pages
            if(position == -1){
                graphPath = "me/photos";
            }else{
                graphPath = graphObjectList.get(position).getId() + "/photos";
            }
        }


        // The body is the post's own bundle; the request uses whatever access token is current at
        // build time.
        return new GraphRequest(AccessToken.getCurrentAccessToken(),
                graphPath,
                post.getAsBundle(),
                HttpMethod.POST,
                callback);
    }

    /**
     * Builds the POST that comments the chosen post, via Comment.getAsBundle, on the given post
     * id, which is a target id for type 2 or a feed entry id for comments fetched from feeds.
     */
    private GraphRequest getGraphRequest(String id){

        if(tryCounter == 0){
            if(Settings.isRandomPosting(getBaseContext())){
                int randomPosition = random.nextInt(postList.size());
                if(randomPosition == currentPostPosition){
                    randomPosition += 1;
                }
                currentPostPosition = randomPosition;
            }else{
                currentPostPosition += 1;
            }
            currentPostPosition = currentPostPosition >= postList.size() ? 0 : currentPostPosition;
        }

        if(postList.size() > 0){
            post = postList.get(currentPostPosition);
        }else{
            error = Error.NO_POST_PASSED;
            stopSelf();
        }

        notifyUI(currentPostPosition);

        String graphPath = "/" + id + "/comments";

        return new GraphRequest(AccessToken.getCurrentAccessToken(),
                graphPath,
                Comment.getAsBundle(post),
                HttpMethod.POST,
                callback);
    }

    /**
     * With posts present, flags every post and then broadcasts the list; an empty list stops the
     * service with NO_POST_PASSED instead.
     */
    private void notifyUI(final int pos){
        if(postList.size() < 1){
            error = Error.NO_POST_PASSED;
            stopSelf();
            return;
        }

        Notification.log("PostService", "NotifyUI");
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... voids) {
                // Every post is marked as part of the run and only index pos as current; these
                // flags reach the UI inside the serialized list.
                for(int i = 0; i < postList.size(); i++){
                    postList.get(i).setIsBeingPosted(true);
                    postList.get(i).setIsCurrentlyPosted(i == pos);
                    Notification.log("PostService Sorting for: " + pos, i + " assigned state " + postList.get(i).isBeingPosted());
                    Notification.log("PostService Sorting for: " + pos, i + " assigned current state " + postList.get(i).isCurrentlyPosted());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread once the flags are set, so the broadcast carries the
                // updated list.
                updateUI();
                Notification.log("PostService", "NotifyUI - OnPostExecute");
            }
        }.execute();
    }

    /**
     * Gathers login, subscription and default app details and broadcasts them with the serialized
     * post list for the app's screens.
     */
    private void updateUI(){
        String currentProfileName = "User";
        String currentPicture = null;
        String defaultAppName, defaultAppId;
        // Without a default app the broadcast names "None" with id "0".
        defaultAppName = FacebookApp.getDefaultFacebookApp(getBaseContext()) == null ? "None" : FacebookApp.getDefaultFacebookApp(getBaseContext()).getName();
        defaultAppId = FacebookApp.getDefaultFacebookApp(getBaseContext()) == null ? "0" : FacebookApp.getDefaultFacebookApp(getBaseContext()).getId();
        boolean isUserLoggedIn = false, isUserSubscribed = false, isInstalled = true;

        try{
            FacebookSdk.sdkInitialize(getApplicationContext());
            // A current profile means logged in; subscription type 1 counts as subscribed and the
            // picture is a 96 by 96 URI.
            if(Profile.getCurrentProfile() != null){
                currentProfileName = Profile.getCurrentProfile().getName();
                isUserLoggedIn = true;
                isUserSubscribed = Subscription.getSubscription(getBaseContext()).getType() == 1;
                currentPicture = Profile.getCurrentProfile().getProfilePictureUri(96, 96).toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        Account account = new Account(
                1,
                currentProfileName,
                isUserLoggedIn,
                currentPicture,
                defaultAppName,
                defaultAppId,
                isUserSubscribed,
                isInstalled);

        // request_type 7 marks a state update; notifyReceiver has no case for it, and it is sent
        // with sendBroadcast rather than the local manager notifyReceiver listens on.
        Intent intent = new Intent("com.welrilix.blu.action.COMMUNICATION");
        intent.putExtra("post_action", initialRequestType);
        intent.putExtra("request_type", 7);
        intent.putExtra("posts", Post.getListAsString(postList));
        intent.putExtra("account", Account.getAsString(account));
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        Notification.log("PostService", "updateUi: " + currentPostPosition);
    }

    /**
     * Blocks startPosting until the delay ends, then resumes the chain.
     */
    private void setOnDelay(){
        isOnDelay = true;

        // new Handler() binds to the calling thread's looper. The flag is cleared before
        // startPosting runs, since startPosting sends nothing while it is true. Deleting uses
        // PostSettings.getPostDelay(1); other types use the instance delay, which onRequestFailed
        // may have changed with setPostRateOption(1).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isOnDelay = false;
                startPosting();
            }
        }, requestType == 3 ? PostSettings.getPostDelay(1) : postSettings.getPostDelay());
    }

    /**
     * Replaces notification 6889 with a progress bar of current out of max and a stop action sent
     * to UtilService.
     */
    private void publishProgress(Status status, int max, int current){
        Intent intent = new Intent(getBaseContext(), UtilService.class);
        intent.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_STOP_POSTING);

        try{
            // The title becomes the logged-in profile's name when there is one, else the app name
            // given by the caller stays.
            if(Profile.getCurrentProfile() != null){
                status.setTitle(Profile.getCurrentProfile().getName());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        Notification.showProgress(this, 6889, status, max, current, intent);
    }

    /**
     * Same as the three-argument form, but act false swaps the stop action for ACTION_NO_ACTION;
     * onDestroy uses that for the final summary.
     */
    private void publishProgress(Status status, int max, int current, boolean act){
        Intent intent = new Intent(getBaseContext(), UtilService.class);
        intent.putExtra(UtilService.UTIL, act ? UtilService.Utils.ACTION_STOP_POSTING : UtilService.Utils.ACTION_NO_ACTION);

        try{
            if(Profile.getCurrentProfile() != null){
                status.setTitle(Profile.getCurrentProfile().getName());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        Notification.showProgress(this, 6889, status, max, current, intent);
    }

    /**
     * Closes a successful request: resets retries and the rate option, logs the result, moves to
     * the next target and reloads settings before the delay.
     */
    private void onRequestSuccessful(GraphResponse graphResponse){
        tryCounter = 0;
        postSettings.setPostRateOption(postSettings.getPostRateOptionDefault());
        // Must run before position += 1, because log() reads position to know which target the
        // result belongs to.
        log(graphResponse);
        position += 1;
        try{
            // Reloading picks up settings changed during the run, such as the loop count and
            // delays; on failure the previous settings stay.
            postSettings = new PostSettings(getBaseContext());
        }catch (Exception e){
            e.printStackTrace();
        }

        setOnDelay();
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasOnline = isOnline;
            // EXTRA_NO_CONNECTIVITY true means no network at all; any connection type counts as
            // online here.
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            //A request in flight or on delay goes on by itself, so only the first broadcast
            //and a return online start posting
            if(isInitialStickyBroadcast() || !wasOnline){
                startPosting();
            }
        }
    };

    /**
     * Writes the result of one request to the log store on a new thread, so the database work
     * stays off the calling thread.
     */
    private void log(final GraphResponse graphResponse){
        // Snapshot taken on the calling thread, before the caller advances position.
        final int current = position;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // For deletes only the log entry for the target id is updated, and only when
                    // the response has no error and its JSON says success true.
                    if(requestType == 3){
                        boolean isSuccessful = false;

                        try{
                            isSuccessful = graphResponse != null ? (graphResponse.getError() != null ? false : graphResponse.getJSONObject().optBoolean("success")) : false;
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        if(isSuccessful) Accessor.Logs.update(getBaseContext(), graphObjectList.get(current).getId(), true);
                        return;
                    }

                    String facebookPostId = null;
                    String errorString = null;

                    // Each read is guarded on its own: a null response or missing JSON leaves
                    // facebookPostId null, and a response without an error leaves errorString
                    // null.
                    try{ facebookPostId = graphResponse.getJSONObject().optString("id"); }catch (Exception ignored){}
                    try{ errorString = graphResponse.getError().toString(); }catch (Exception ignored){}

                    try{
                        // A feed step that failed without a response logs feedErrorString as the
                        // error instead.
                        if(graphResponse == null) errorString = feedErrorString;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // 1 when an id string was read, else 0; a null response gives 0.
                    int postStatus = facebookPostId == null ? 0 : 1;
                    Log log = null;

                    // Timeline entries use "me", "Timeline" and privacy "open"; target entries use
                    // the target's id, name and privacy.
                    if(current == -1){
                        log = new Log(
                                post.getId(),
                                post.getTitle(),
                                "me",
                                "Timeline",
                                facebookPostId,
                                errorString,
                                type,
                                postStatus,
                                false,
                                "open");
                    } else if(current >= 0 && current < graphObjectList.size()){
                        log = new Log(
                                post.getId(),
                                post.getTitle(),
                                graphObjectList.get(current).getId(),
                                graphObjectList.get(current).getName(),
                                facebookPostId,
                                errorString,
                                type,
                                postStatus,
                                false,
                                graphObjectList.get(current).getPrivacy());
                    }


                    Accessor.Logs.add(getBaseContext(), log);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Retries the same target up to getRetryCount() times, then logs the failure and moves on.
     * With a retry count of 2 a target gets three attempts: tryCounter goes 0 to 1 to 2, and the
     * third failure logs and advances.
     */
    private void onRequestFailed(GraphResponse graphResponse){
        if(tryCounter < postSettings.getRetryCount()){
            tryCounter += 1;
            // Rate option 1 changes the delay taken before the retry; success or giving up
            // restores the default.
            postSettings.setPostRateOption(1);
        }else{
            tryCounter = 0;
            postSettings.setPostRateOption(postSettings.getPostRateOptionDefault());
            // Only a final failure is logged; retried attempts leave no log entry.
            log(graphResponse);
            position += 1;
            try{
                postSettings = new PostSettings(getBaseContext());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Both paths wait out the delay; a retry then goes back through startPosting, and for feed
        // comments that fetches the feed again and picks a new entry.
        setOnDelay();
    }

    //Comment settings block
    private void getFeed(String id){
        // Fetches the feed of the given id, "me" or a target, with Feed's parameters; success goes
        // on to picking an entry, failure goes through the retry logic.
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/" + id + "/feed",
                Feed.getParameters(),
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        if(graphResponse.getError() == null){
                            onFeedRequestSuccessful(graphResponse);
                        }else{
                            onFeedRequestFailed(graphResponse);
                        }
                    }
                });

        graphRequest.executeAsync();
    }

    /**
     * Turns the feed response into feedList and passes it to publishComment. An empty or malformed
     * feed fails with feedErrorString set, so the log entry explains why.
     */
    private void onFeedRequestSuccessful(GraphResponse graphResponse){
        Notification.log("Feed Request Success", graphResponse.toString());
        try{
            // A response without a data array throws JSONException, handled below as NO_FEED.
            final JSONArray list = graphResponse.getJSONObject().getJSONArray("data");
            feedList = new ArrayList<>();

            if(list.length() > 0){
                // Ids are read off the main thread, and publishComment runs on the main thread
                // once they are all collected.
                new AsyncTask<Void, Void, Void>(){

                    @Override
                    protected Void doInBackground(Void... voids) {
                        for (int i = 0; i < list.length(); i++){
                            try{
                                // optString gives an empty string when an entry has no id; entries
                                // that fail to parse are skipped.
                                String id = list.getJSONObject(i).optString("id");
                                feedList.add(new Feed(id));
                            }catch (JSONException e){}
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        publishComment(feedList);
                    }
                }.execute();
            }else{
                feedError = NO_FEED;
                feedErrorString = "Trying to retrieve feed from data. Feed data is blank.";
                // With a null response, a retry goes back to startPosting, while a final failure
                // is logged with feedErrorString.
                onRequestFailed(null);
                Notification.log("Failed Feed Request", "no feed");
            }
        }catch (JSONException e){
            e.printStackTrace();
            feedError = NO_FEED;
            Notification.log("Failed Feed Request", e.toString());
            feedErrorString = "Trying to retrieve feed from data. " + e.toString();
            onRequestFailed(null);
        }
    }

    /**
     * Picks one feed entry at random and comments on it through startPosting(GraphRequest); an
     * empty list or an entry with a null id counts as a failed request.
     */
    private void publishComment(List<Feed> feedList){
        try{
            if(feedList == null || feedList.size() < 1){
                feedError = NULL_FEED;
                onRequestFailed(null);
                Notification.log("Failed Feed Request", "null feedList");
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
            feedError = NULL_FEED;
            feedErrorString = "Trying to check feeds. " + e.toString();
            onRequestFailed(null);
            Notification.log("Failed Feed Request", "null feedList");
        }

        // nextInt returns 0 to size - 1, so each entry is equally likely.
        int feedPosition = random.nextInt(feedList.size());
        if(feedPosition >= feedList.size()) feedPosition = 0;

        if(feedList.get(feedPosition).getId() == null){
            feedError = NULL_FEED_ID;
            Notification.log("Failed Feed Request", "null feed id");
            feedErrorString = "Trying to check feed id. Null feed id.";
            onRequestFailed(null);
        }else{
            // getGraphRequest(id) also chooses which post's text is sent as the comment.
            startPosting(getGraphRequest(feedList.get(feedPosition).getId()));
        }
    }

    /**
     * Keeps a readable reason in feedErrorString, then retries or logs. Because the response is
     * not null here, log() records the response's own error rather than this text.
     */
    private void onFeedRequestFailed(GraphResponse graphResponse){
        Notification.log("Failed Feed Request", graphResponse.toString());
        try{
            feedErrorString = "Trying to check feed error. " + graphResponse.getError().toString();
        }catch (Exception e){e.printStackTrace();}
        onRequestFailed(graphResponse);
    }

}
