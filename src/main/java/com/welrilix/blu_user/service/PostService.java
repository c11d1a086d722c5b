/*
 * Runs a sticky foreground service that sends a queue of posts to the user's Facebook timeline and
 * to a list of groups, pages or earlier posts through the Graph API. It can post, comment, bump or
 * delete, and it shows progress in an ongoing notification. onStartCommand checks the required
 * feature and calls handleIntent, which parses the post and target lists in the background and
 * then registers the connectivity and local-command receivers. The first connectivity broadcast
 * calls startPosting, which picks the target for the current position and sends a request. The
 * shared callback then logs the result, advances or retries, and after a delay through setOnDelay
 * calls startPosting again until every loop is done. Fields such as position, currentPostPosition,
 * tryCounter and isOnDelay carry this state between the asynchronous steps, and onDestroy turns
 * the final position and error into a summary notification.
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
import com.welrilix.blu.helper.Account;
import com.welrilix.blu_user.helper.Comment;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.Feed;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu_user.helper.Log;
import com.welrilix.blu.helper.Permission;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.helper.PostSettings;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.helper.Utils;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.notification.Status;
import com.welrilix.blu.receiver.CommunicationReceiver;
import com.welrilix.blu.subscription.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class PostService extends Service {

    /**
     * Reason texts stored in error; onDestroy shows the chosen one as "Failed. " plus the text
     * when no target index above 0 was reached.
     */
    private class Error {
        public static final String NONE = "No error";
        public static final String FEATURE_REQUIRED = "Feature required";
        public static final String INTENT_NULL = "Null intent";
        public static final String UNKNOWN = "Unknown error";
        public static final String NULL_PARAMETERS_PASSED = "Null parameters passed";
        public static final String ALL_REMOVED = "All posts removed";
        public static final String NO_POST_PASSED = "No post passed";
        public static final String NO_GROUPS_OR_PAGES_PASSED = "No groups or pages passed";
        public static final String PROFILE_CHANGED = "Profile changed";
        public static final String SERVICE_STATE_CHANGED = "State changed";
    }

    /**
     * A sticky service may be restarted by the system with a null intent, and onStartCommand then
     * stops it with INTENT_NULL.
     */
    private final int startMode = START_STICKY;

    /**
     * Codes recorded in feedError by the comment path when fetching or reading a target's feed
     * fails; only the assignment is made here.
     */
    private final int FEED_NO_ERROR = 0;
    private final int NO_FEED = 1;
    private final int NULL_FEED = 2;
    private final int NULL_FEED_ID = 3;
    /**
     * Holds the last feed failure code; posting never branches on it.
     */
    int feedError = FEED_NO_ERROR;

    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;

    private PostSettings postSettings;

    private boolean isOnline = false;

    /**
     * The post being sent now; handleIntent sets it to the first entry, and each request builder
     * replaces it with postList[currentPostPosition].
     */
    private Post post;
    /**
     * Set only by the remove-post handler to tell whether a matching post was taken out of
     * postList.
     */
    private boolean result = false;
    /**
     * Saved through Settings in onCreate and onDestroy; onDestroy clears it so a delayed
     * startPosting that fires afterwards stops the service instead of sending a request.
     */
    private boolean isRunning = true;
    /**
     * Set only when every loop over the targets has finished, so onDestroy can choose the
     * "Completed" or "Failed" wording.
     */
    private boolean isSuccessful = false;

    /**
     * Only chooses the word "groups" or "pages" in onDestroy's summary.
     */
    private int graphObjectsType = 0;
    private int requestType = 0;
    /**
     * Keeps the request type from the start intent; updateUI reports it as POST_ACTION.
     */
    private int initialRequestType = requestType;

    // -1 stands for the user's own timeline, otherwise an index into graphObjectList
    private int position = -1;
    /**
     * Counts extra passes over graphObjectList; with getLoopCount() of 1 and 3 targets, positions
     * 0 to 2 run, position resets once at 3, and the second time it reaches 3 the run completes,
     * giving two passes.
     */
    private int loopCounter = 0;
    /**
     * Retries of the current target; while it is above 0 the request builders keep the same post
     * instead of rotating to the next one.
     */
    private int tryCounter = 0;

    /**
     * Targets in order; position indexes it, and for bump or delete handleIntent may fill it from
     * the logs database.
     */
    private List<GraphObject> graphObjectList = new ArrayList<>();
    private List<Post> postList = new ArrayList<>();
    /**
     * Index of the post in postList chosen last; starts at 0, so the first sequential rotation
     * moves to index 1.
     */
    private int currentPostPosition = 0;
    /**
     * Feed entry ids of the current target, filled in onFeedRequestSuccessful and passed to
     * publishComment to pick one to comment on.
     */
    private List<Feed> feedList = new ArrayList<>();
    /**
     * Failure text from the feed path; log uses it as the status when it is called with a null
     * response.
     */
    private String feedErrorString = "";
    /**
     * Reason for stopping; it stays UNKNOWN unless a branch assigns one before stopSelf.
     */
    private String error = Error.UNKNOWN;

    /**
     * Created in onStartCommand and used to pick a random post in the request builders and a
     * random feed entry in publishComment.
     */
    private Random random;

    /**
     * Handles commands sent over LocalBroadcastManager on the Communication ACTION filter while
     * posting runs: remove a post, add a post, or resend the UI state.
     */
    private BroadcastReceiver notifyReceiver = new CommunicationReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Notification.log("receiver", "notify onreceive");
            switch (intent.getIntExtra(Constant.PostService.REQUEST_TYPE, Constant.PostService.RequestType.TYPE_UNKNOWN)) {
                case Constant.PostService.RequestType.TYPE_REMOVE_POST:
                    final Post newPost = Post.getFromString(intent.getStringExtra(Constant.PostService.POST));

                    if (newPost != null) {

                        // The background step is empty, so the work in onPostExecute runs on the
                        // main thread, the same thread that reads postList in the posting
                        // callbacks.
                        new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                super.onPostExecute(o);

                                result = false;
                                // Every entry whose id matches is removed, and result shows
                                // whether the last removal returned a post.
                                for (int i = 0; i < postList.size(); i++) {
                                    if (postList.get(i).getId() == newPost.getId()) {
                                        result = postList.remove(i) != null;
                                    }
                                }

                                Notification.log("post service", "remove post not null before: " + result);
                                // publishResults stops the service with ALL_REMOVED once the list
                                // becomes empty.
                                if (result) {
                                    publishResults();
                                }
                                // Rebroadcasts the post list so the UI shows the removal even when
                                // nothing matched.
                                notifyUI(currentPostPosition);
                            }
                        }.execute();
                    }

                    Notification.log("post service", "onreceive");
                    return;
                case Constant.PostService.RequestType.TYPE_ADD_POST:
                    // When the required feature is off, the post is not added; UtilService is
                    // started with that feature number instead.
                    int feature = intent.getIntExtra("require_feature", 2);
                    Notification.log("Feature required", "" + feature);
                    if (!Constant.Feature.isEnable(getBaseContext(), feature)) {
                        Intent intentUtilService = new Intent(getBaseContext(), UtilService.class);
                        intentUtilService.putExtra("util service util", 4);
                        intentUtilService.putExtra("require_feature", feature);
                        getBaseContext().startService(intentUtilService);
                    } else {
                        final Post addedPost = Post.getFromString(intent.getStringExtra(Constant.PostService.POST));

                        if (addedPost != null) {
                            if(postList == null){
                                return;
                            }
                            postList.add(addedPost);
                            // The POST_DESIGN extra of the added post switches Settings' random
                            // posting mode, which the request builders read before each rotation.
                            Settings.setRandomPosting(getBaseContext(), intent.getBooleanExtra(Constant.PostService.POST_DESIGN, false));

                            Notification.log("post service", "add post not null");
                            // Progress shows the number of targets and the current index, or 100
                            // and 0 when there is no target list or the run is still on the
                            // timeline.
                            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "1 post added. Current total: " + postList.size()), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
                            notifyUI(currentPostPosition);
                        }

                        Notification.log("post service", "onReceive");

                    }
                    return;
                case Constant.PostService.RequestType.TYPE_SEND_NOTIFICATION:
                    notifyUI(currentPostPosition);
                    Notification.log("post service", "notify onreceive");
                    return;
            }

        }
    };

    /**
     * Kind of action written into each log entry: 0 for a post, 1 for a comment, 2 for a delete,
     * set just before each request.
     */
    private int type = 0;
    /**
     * Set inside handleIntent's background step when the input is unusable, so onPostExecute stops
     * the service instead of registering receivers.
     */
    private boolean stopped = false;
    /**
     * True between a finished request and the end of setOnDelay's wait; startPosting and the
     * dispatch methods send nothing while it is set.
     */
    private boolean isOnDelay = false;
    /**
     * Checked first by each dispatch method; when true they record PROFILE_CHANGED and return
     * without a request.
     */
    private boolean isProfileChanged = false;
    /**
     * Updated by accessTokenTracker; while true, startPosting shows the login notification and
     * pauses instead of sending requests.
     */
    private boolean isAccessTokenNull = false;

    /**
     * Shared by every post, comment and delete request; a response with no error counts as
     * success, and any error goes to the retry logic in onRequestFailed.
     */
    GraphRequest.Callback callback = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse graphResponse) {
            Notification.log("Callback Results", graphResponse.toString());
            if (graphResponse.getError() == null) {
                onRequestSuccessful(graphResponse);
            } else {
                onRequestFailed(graphResponse);
            }
        }
    };

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasOnline = isOnline;
            // The connectivity extra defaults to false, so a broadcast without it counts as
            // online.
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
            // A request in flight or on delay goes on by itself, so only the first broadcast and a
            // return online start posting.
            if (isInitialStickyBroadcast() || !wasOnline) {
                startPosting();
            }

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }

    /**
     * Reports one removal and stops the service with ALL_REMOVED when no posts remain, so posting
     * does not go on with an empty list.
     */
    private void publishResults() {
        publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "1 post removed. Current total: " + (postList != null ? postList.size() : 0)), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);

        if (postList == null || postList.size() == 0) {
            error = Error.ALL_REMOVED;
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        // isRunning is still true here, so Settings marks the service as running from creation on.
        Settings.setPostServiceRunning(getBaseContext(), isRunning);

        FacebookSdk.sdkInitialize(getApplicationContext());

        // On a profile change with a profile present, posts a progress message; the SDK is then
        // initialised again, with any exception only printed.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile currentProfile) {
                if (currentProfile != null) {
                    publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "User profile changed"), graphObjectList != null ? graphObjectList.size() : 100, position == -1 ? 0 : position);
                }


                try {
                    FacebookSdk.sdkInitialize(PostService.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                // A null current token pauses startPosting until a token appears again.
                isAccessTokenNull = currentAccessToken == null;

                // Resumes only on a change from no token to a token while online; a change between
                // two tokens does not start another chain of requests.
                if (isOnline && oldAccessToken == null && !isAccessTokenNull) {
                    startPosting();
                }
            }
        };

        // Both trackers are stopped in onDestroy.
        profileTracker.startTracking();
        accessTokenTracker.startTracking();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Intent intentStop = new Intent(getBaseContext(), UtilService.class);
        intentStop.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_STOP_POSTING);

        // Goes to the foreground at once with a progress notification whose action asks
        // UtilService to stop posting.
        startForeground(Notification.ON_GOING_NOTIFICATION_ID, Notification.getProgressNotification(this, new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Posting is about to start"), 100, 0, intentStop));

        // Only mobile or Wi-Fi counts as online; connectionReceiver keeps this flag current
        // afterwards.
        isOnline = Utils.getConnectivityStatus(this) == Utils.TYPE_MOBILE || Utils.getConnectivityStatus(this) == Utils.TYPE_WIFI;

        random = new Random();

        postSettings = new PostSettings(this);

        // The subscription is refreshed in the background while the intent is checked, so it does
        // not hold up the start of posting.
        checkSubscription();

        if (intent != null) {
            int feature = intent.getIntExtra("require_feature", 2);
            // Without the feature, UtilService is asked to handle the requirement and the service
            // stops with FEATURE_REQUIRED before any list is parsed.
            if (!Constant.Feature.isEnable(getBaseContext(), feature)) {
                Intent intentUtilService = new Intent(getBaseContext(), UtilService.class);
                intentUtilService.putExtra("util service util", 4);
                intentUtilService.putExtra("require_feature", feature);
                getBaseContext().startService(intentUtilService);

                Notification.log("Feature required", "" + feature);

                error = Error.FEATURE_REQUIRED;
                stopSelf();
            } else {
                // Parsing and checking run asynchronously; posting starts only after handleIntent
                // has registered connectionReceiver.
                handleIntent(intent);
            }
        } else {
            error = Error.INTENT_NULL;
            stopSelf();
        }

        return startMode;
    }

    /**
     * Refreshes the subscription for the saved email in the background, or resets it when no email
     * is stored; updateUI later reads the subscription type.
     */
    private void checkSubscription() {
        try {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    if (Settings.getEmail(getBaseContext()) != null) {
                        Subscription.refresh(getBaseContext(), Settings.getEmail(getBaseContext()));
                    } else {
                        Subscription.reset(getBaseContext());
                    }

                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the request type (default TYPE_POST), the target type (default TYPE_GROUP) and the
     * post and target lists in the background. It then prepares them per request type and, on the
     * main thread, registers the receivers that start posting.
     */
    private void handleIntent(final Intent intent) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                requestType = intent.getIntExtra(Constant.PostService.REQUEST_TYPE, Constant.PostService.RequestType.TYPE_POST);
                initialRequestType = requestType;
                graphObjectsType = intent.getIntExtra(Constant.PostService.GRAPH_OBJECT_TYPE, Constant.PostService.GraphObjectType.TYPE_GROUP);
                postList = Post.getListFromString(intent.getStringExtra(Constant.PostService.POSTS));
                graphObjectList = GraphObject.getListFromString(intent.getStringExtra(Constant.PostService.GRAPH_OBJECTS));

                // An empty or missing post list sets stopped, leaves an empty list so later size
                // checks do not fail, and stops the service.
                if (postList == null || postList.size() < 1) {
                    postList = new ArrayList<>();
                    stopped = true;

                    error = Error.NO_POST_PASSED;
                    stopSelf();
                } else {
                    switch (requestType) {
                        case Constant.PostService.RequestType.TYPE_POST:
                            if (graphObjectList == null || graphObjectList.size() < 1) {
                                stopped = true;

                                error = Error.NO_GROUPS_OR_PAGES_PASSED;
                                stopSelf();
                            } else {
                                // A plain post request forces every post to be sent as a new post
                                // rather than a comment.
                                for (int i = 0; i < postList.size(); i++) {
                                    postList.get(i).setComment(false);
                                }
                            }
                            break;
                        case Constant.PostService.RequestType.TYPE_COMMENT:
                            if (graphObjectList == null || graphObjectList.size() < 1) {
                                stopped = true;

                                error = Error.NO_GROUPS_OR_PAGES_PASSED;
                                stopSelf();
                            } else {
                                // A comment request marks every post as a comment, so startPosting
                                // fetches each target's feed and comments on a random entry.
                                for (int i = 0; i < postList.size(); i++) {
                                    postList.get(i).setComment(true);
                                }
                            }
                            break;
                        case Constant.PostService.RequestType.TYPE_BUMP:
                            // Bump without targets builds them from the logs for these posts, and
                            // only in that case marks the posts as comments; the bump branch of
                            // startPosting comments on each target id directly.
                            if (graphObjectList == null || graphObjectList.size() < 1) {
                                graphObjectList = Accessor.Logs.fetchAllByPostsToGraphObjects(getBaseContext(), postList, 0);
                                for (int i = 0; i < postList.size(); i++) {
                                    postList.get(i).setComment(true);
                                }
                            }
                            break;
                        case Constant.PostService.RequestType.TYPE_DELETE:
                            // Delete without targets also builds the targets from the logs for
                            // these posts, so each target id becomes a DELETE request.
                            if (graphObjectList == null || graphObjectList.size() < 1) {
                                graphObjectList = Accessor.Logs.fetchAllByPostsToGraphObjects(getBaseContext(), postList, 2);
                            }
                            break;
                    }

                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // Whatever reason the background step recorded, the final error becomes
                // NULL_PARAMETERS_PASSED.
                if (stopped) {
                    error = Error.NULL_PARAMETERS_PASSED;
                    stopSelf();
                } else {
                    if (graphObjectList != null && graphObjectList.size() >= 1) {
                        int feature = intent.getIntExtra("require_feature", 2);
                        // The feature is checked again after parsing, with the same default
                        // feature number, before any receiver is registered.
                        if (!Constant.Feature.isEnable(getBaseContext(), feature)) {
                            Intent intentUtilService = new Intent(getBaseContext(), UtilService.class);
                            intentUtilService.putExtra("util service util", 4);
                            intentUtilService.putExtra("require_feature", feature);
                            getBaseContext().startService(intentUtilService);

                            Notification.log("Feature required", "" + feature);

                            error = Error.FEATURE_REQUIRED;
                            stopSelf();
                        } else {
                            // Starts from the first post; the request builders then rotate away
                            // from index 0 before the first send.
                            post = postList.get(0);

                            // Registering for the connectivity broadcast delivers its sticky
                            // current state at once, and connectionReceiver treats that initial
                            // broadcast as the signal to call startPosting.
                            LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(notifyReceiver, new IntentFilter(Constant.PostService.Communication.ACTION));
                            registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                        }
                    } else {
                        stopped = true;

                        error = Error.NO_GROUPS_OR_PAGES_PASSED;
                        stopSelf();
                    }
                }
            }
        }.execute();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the flag makes any startPosting still scheduled by setOnDelay stop the service
        // instead of sending.
        isRunning = false;
        Settings.setPostServiceRunning(getBaseContext(), isRunning);

        stopForeground(true);

        profileTracker.stopTracking();
        accessTokenTracker.stopTracking();
        // The receivers are registered only when handleIntent got that far, so unregistering can
        // throw for a run that stopped earlier; the exception is only printed.
        try {
            unregisterReceiver(connectionReceiver);
            LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(notifyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String message = "";

        // position counts the targets handled, so with 5 groups and position 3 the text reads
        // "Posted to 3/5 groups"; position 0 or -1 falls through to the timeline or failure text.
        if (position > 0 && graphObjectList != null && graphObjectList.size() > 0) {
            if (isSuccessful) {
                if (requestType == Constant.PostService.RequestType.TYPE_POST) {
                    message = "Completed. Posted to " + position + "/" + graphObjectList.size() + " " + (graphObjectsType == Constant.PostService.GraphObjectType.TYPE_GROUP ? "groups" : "pages");
                } else if (requestType == Constant.PostService.RequestType.TYPE_COMMENT || requestType == Constant.PostService.RequestType.TYPE_BUMP) {
                    message = "Completed. Commented on " + position + "/" + graphObjectList.size() + " posts";
                } else if (requestType == Constant.PostService.RequestType.TYPE_DELETE) {
                    message = "Completed. Deleted " + position + "/" + graphObjectList.size() + " posts";
                }
            } else {
                if (requestType == Constant.PostService.RequestType.TYPE_POST) {
                    message = "Failed to complete. Posted to " + position + "/" + graphObjectList.size() + " " + (graphObjectsType == Constant.PostService.GraphObjectType.TYPE_GROUP ? "groups" : "pages");
                } else if (requestType == Constant.PostService.RequestType.TYPE_COMMENT || requestType == Constant.PostService.RequestType.TYPE_BUMP) {
                    message = "Failed to complete. Commented on " + position + "/" + graphObjectList.size() + " posts";
                } else if (requestType == Constant.PostService.RequestType.TYPE_DELETE) {
                    message = "Failed to complete. Deleted " + position + "/" + graphObjectList.size() + " posts";
                }
            }

            // The last argument false attaches a no-action intent, so tapping the final
            // notification does not send a stop request.
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), message), graphObjectList.size(), position, false);
        } else {
            if (isSuccessful) {
                // With success at position 0 or -1, the fixed timeline text is shown even when the
                // run had no timeline post.
                publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Completed. Posted to your timeline"), 100, 100, false);
            } else {
                publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Failed. " + error), 0, 100, false);
            }
        }

    }


    /**
     * Central dispatcher, called at start, on reconnect, after a new token and after each delay.
     * It pauses on missing network, token or permissions. Otherwise it sends the next request for
     * the current position, loops back to position 0, or finishes.
     */
    private void startPosting() {
        if (!isOnline) {

            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Waiting for internet connection"), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);


        } else if (isAccessTokenNull) {
            Intent intentLoginService = new Intent(getBaseContext(), UtilService.class);
            intentLoginService.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_SHOW_LOGIN_NOTIFICATION);
            startService(intentLoginService);

            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Log in with Facebook"), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);

        } else if (!(!Permission.isPermissionApproved(getBaseContext(), R.string.perm_publish) || !Permission.isPermissionApproved(getBaseContext(), R.string.perm_posts))) {

            if (!isRunning) {
                error = Error.SERVICE_STATE_CHANGED;
                stopSelf();
                return;
            }

            // Unlike the stop on isRunning, this return leaves the service alive with no request
            // pending.
            if (isProfileChanged) {
                error = Error.PROFILE_CHANGED;
                return;
            }

            if (!isAccessTokenNull && isOnline && !isOnDelay) {
                if (position == -1) {
                    // The timeline is skipped when status updates are off and targets exist, or
                    // for any request but TYPE_POST; with updates off and 3 groups, position goes
                    // from -1 to 0 and this method recurses to the first group.
                    if (!postSettings.isUpdateStatus() && (postSettings.isUpdateStatus() || graphObjectList != null && graphObjectList.size() != 0) || requestType != Constant.PostService.RequestType.TYPE_POST) {
                        position++;
                        startPosting();
                    } else {
                        type = 0;

                        Notification.log("Post isComment", "" + post.isComment());
                        // A comment on the timeline needs a target entry first, so getFeed("me")
                        // fetches the feed and publishComment comments on one of its entries.
                        if (post.isComment()) {
                            type = 1;

                            // The shown number is currentPostPosition + 2, wrapped to 1 past the
                            // end, which is the next post in sequential order; with 3 posts and
                            // current index 2 it shows "1/3".
                            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Commenting (" + (currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size() + ") on a post in your timeline."), 100, 0);
                            getFeed("me");
                        } else {
                            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Posting (" + (currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size() + ") to your timeline."), 100, 0);
                            getGraphRequest().executeAsync();
                        }
                    }
                } else if (graphObjectList != null && position < graphObjectList.size()) {
                    // Bump comments directly on the target id through the comments edge, with no
                    // feed lookup.
                    if (requestType == Constant.PostService.RequestType.TYPE_BUMP) {
                        type = 1;

                        publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Commenting (" + (currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size() + ") on a post in " + graphObjectList.get(position).getName() + "."), graphObjectList.size(), position != -1 ? position : 0);
                        startPosting(getGraphRequest(graphObjectList.get(position).getId()));
                    } else if (requestType == Constant.PostService.RequestType.TYPE_DELETE) {
                        type = 2;

                        publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Deleting a post in " + graphObjectList.get(position).getName() + "."), graphObjectList.size(), position != -1 ? position : 0);
                        // Delete sends a DELETE on the target id itself; startDeleting then checks
                        // the state again before executing it.
                        startDeleting(getDeleteGraphRequest(graphObjectList.get(position).getId()));
                    } else {
                        type = 0;

                        Notification.log("Post isComment", "" + post.isComment());
                        // A post marked as comment fetches the target's feed first, and the
                        // comment is sent from publishComment.
                        if (post.isComment()) {
                            type = 1;

                            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Commenting (" + (currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size() + ") on a post in " + graphObjectList.get(position).getName() + "."), graphObjectList.size(), position != -1 ? position : 0);
                            getFeed(graphObjectList.get(position).getId());
                        } else {
                            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Posting (" + (currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size() + ") to " + graphObjectList.get(position).getName() + "."), graphObjectList.size(), position != -1 ? position : 0);
                            getGraphRequest().executeAsync();
                        }
                    }
                } else if (graphObjectList != null && position >= graphObjectList.size()) {
                    // Past the last target, the list is run again from index 0 until loopCounter
                    // reaches getLoopCount(), then the run is marked successful and the service
                    // stops.
                    if (loopCounter < postSettings.getLoopCount()) {
                        position = 0;
                        loopCounter++;

                        startPosting();

                    } else {
                        isSuccessful = true;
                        error = Error.NONE;
                        stopSelf();
                    }
                }
            } else if (isAccessTokenNull) {
                Intent intentLoginService = new Intent(getBaseContext(), UtilService.class);
                intentLoginService.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_SHOW_LOGIN_NOTIFICATION);
                startService(intentLoginService);

                publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Log in with Facebook"), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
            } else if (!isOnline) {
                publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Waiting for internet connection"), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
            }

        } else {
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Grant permissions"), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
        }

    }

    /**
     * Rotates to the next post exactly as getGraphRequest does, only on a first try, and builds a
     * DELETE request on the given id with no parameters.
     */
    private GraphRequest getDeleteGraphRequest(String id) {
        if (tryCounter == 0) {
            // Random mode picks any index and moves one step past the current one on a repeat;
            // with 3 posts and current 2, a pick of 2 becomes 3 and the wrap below turns it into
            // 0.
            if (Settings.isRandomPosting(getBaseContext())) {
                int randomPosition = random.nextInt(postList.size());
                if (randomPosition == currentPostPosition) {
                    randomPosition++;
                }
                currentPostPosition = randomPosition;
            } else {
                currentPostPosition++;
            }
            // Sequential mode wraps the same way, so with 3 posts index 2 moves to 3 and then back
            // to 0.
            currentPostPosition = currentPostPosition >= postList.size() ? 0 : currentPostPosition;
        }

        if (postList.size() > 0) {
            post = postList.get(currentPostPosition);
        } else {
            error = Error.NO_POST_PASSED;
            stopSelf();
        }

        // The UI is told which post is current before the request is sent.
        notifyUI(currentPostPosition);

        String graphPath = "/" + id;
        return new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                graphPath,
                null,
                HttpMethod.DELETE,
                callback
        );
    }

    /**
     * Rechecks the service state for a prepared delete request and executes it, or pauses, loops
     * or finishes like startPosting.
     */
    private void startDeleting(GraphRequest graphRequest) {

        if (!isRunning) {
            error = Error.SERVICE_STATE_CHANGED;
            stopSelf();
            return;
        }

        // Unlike the posting paths, a profile change here also stops the service.
        if (isProfileChanged) {
            error = Error.PROFILE_CHANGED;
            stopSelf();
            return;
        }

        if (!isAccessTokenNull && isOnline && !isOnDelay) {
            if (position == -1) {
                // Same timeline-skip test as startPosting but without the request-type clause, so
                // with status updates on and position -1 the delete is sent at once.
                if (!postSettings.isUpdateStatus() && (postSettings.isUpdateStatus() || graphObjectList != null && graphObjectList.size() != 0)) {
                    position++;
                    startPosting(graphRequest);
                } else {
                    publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Deleting a post in your timeline."), 100, 0);
                    graphRequest.executeAsync();
                }
            } else if (graphObjectList != null && position < graphObjectList.size()) {
                publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Deleting a post in " + graphObjectList.get(position).getName() + "."), graphObjectList.size(), position == -1 ? 0 : position);
                graphRequest.executeAsync();
            } else if (graphObjectList != null && position >= graphObjectList.size()) {
                if (loopCounter < postSettings.getLoopCount()) {
                    position = 0;
                    loopCounter++;

                    startPosting();

                } else {
                    isSuccessful = true;
                    error = Error.NONE;
                    stopSelf();
                }
            }
        } else if (isAccessTokenNull) {
            Intent intentLoginService = new Intent(getBaseContext(), UtilService.class);
            intentLoginService.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_SHOW_LOGIN_NOTIFICATION);
            startService(intentLoginService);

            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Log in with Facebook"), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
        } else if (!isOnline) {
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Waiting for internet connection"), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
        }
    }

    /**
     * Rechecks the service state for a prepared comment request, either from publishComment or
     * from a bump, and executes it, or pauses, loops or finishes like startPosting.
     */
    private void startPosting(GraphRequest graphRequest) {

        if (!isRunning) {
            error = Error.SERVICE_STATE_CHANGED;
            stopSelf();
            return;
        }

        if (isProfileChanged) {
            error = Error.PROFILE_CHANGED;
            return;
        }

        if (!isAccessTokenNull && isOnline && !isOnDelay) {
            if (position == -1) {
                // With status updates off and targets present, position moves to 0 and the same
                // prepared request is sent on the first target.
                if (!postSettings.isUpdateStatus() && (postSettings.isUpdateStatus() || graphObjectList != null && graphObjectList.size() != 0)) {
                    position++;
                    startPosting(graphRequest);
                } else {
                    publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Commenting (" + (currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size() + ") on a post on your timeline."), 100, 0);
                    graphRequest.executeAsync();
                }
            } else if (graphObjectList != null && position < graphObjectList.size()) {
                publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Commenting (" + (currentPostPosition + 2 <= postList.size() ? currentPostPosition + 2 : 1) + "/" + postList.size() + ") on a post on " + graphObjectList.get(position).getName() + "."), graphObjectList.size(), position == -1 ? 0 : position);
                graphRequest.executeAsync();
            } else if (graphObjectList != null && position >= graphObjectList.size()) {
                if (loopCounter < postSettings.getLoopCount()) {
                    position = 0;
                    loopCounter++;

                    startPosting();

                } else {
                    isSuccessful = true;
                    error = Error.NONE;
                    stopSelf();
                }
            }
        } else if (isAccessTokenNull) {
            Intent intentLoginService = new Intent(getBaseContext(), UtilService.class);
            intentLoginService.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_SHOW_LOGIN_NOTIFICATION);
            startService(intentLoginService);

            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Log in with Facebook"), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
        } else if (!isOnline) {
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Waiting for internet connection"), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
        }
    }

    /**
     * Picks the post to send, rotating only on a first try so retries resend the same post, and
     * builds a POST to the current target.
     */
    private GraphRequest getGraphRequest() {

        if (tryCounter == 0) {
            if (Settings.isRandomPosting(getBaseContext())) {
                int randomPosition = random.nextInt(postList.size());
                if (randomPosition == currentPostPosition) {
                    randomPosition++;
                }
                currentPostPosition = randomPosition;
            } else {
                currentPostPosition++;
            }
            currentPostPosition = currentPostPosition >= postList.size() ? 0 : currentPostPosition;
        }

        if (postList.size() > 0) {
            post = postList.get(currentPostPosition);
        } else {
            error = Error.NO_POST_PASSED;
            stopSelf();
        }

        notifyUI(currentPostPosition);

        String graphPath;
        // Photo posts go to the photos edge and other posts to the feed edge, on "me" for position
        // -1 or on the target id otherwise.
        if (post.getPostType() != Post.POST_TYPE_PHOTO) {
            if (position == -1) {
                graphPath = "me/feed";
            } else {
                graphPath = graphObjectList.get(position).getId() + "/feed";
            }

        } else {
            if (position == -1) {
                graphPath = "me/photos";
            } else {
                graphPath = graphObjectList.get(position).getId() + "/photos";
            }
        }

        return new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                graphPath,
                post.getAsBundle(),
                HttpMethod.POST,
                callback
        );
    }

    /**
     * Builds a comment request on the given object id with the current post's comment parameters,
     * rotating the post in the same way as the other builders.
     */
    private GraphRequest getGraphRequest(String id) {
        if (tryCounter == 0) {
            if (Settings.isRandomPosting(getBaseContext())) {
                int randomPosition = random.nextInt(postList.size());
                if (randomPosition == currentPostPosition) {
                    randomPosition++;
                }
                currentPostPosition = randomPosition;
            } else {
                currentPostPosition++;
            }
            currentPostPosition = currentPostPosition >= postList.size() ? 0 : currentPostPosition;
        }

        if (postList.size() > 0) {
            post = postList.get(currentPostPosition);
        } else {
            error = Error.NO_POST_PASSED;
            stopSelf();
        }

        notifyUI(currentPostPosition);


        String graphPath = "/" + id + "/comments";
        return new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                graphPath,
                Comment.getAsBundle(post),
                HttpMethod.POST,
                callback
        );
    }

    /**
     * Marks every post as part of the running batch and only the one at pos as the current one.
     * The loop runs in the background, and the state is broadcast from the main thread through
     * updateUI. An empty list stops the service instead.
     */
    private void notifyUI(final int pos) {
        if (postList.size() < 1) {
            error = Error.NO_POST_PASSED;
            stopSelf();
        } else {
            Notification.log("PostService", "NotifyUI");
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    for (int i = 0; i < postList.size(); i++) {
                        postList.get(i).setIsBeingPosted(true);
                        postList.get(i).setIsCurrentlyPosted(i == pos);


                        Notification.log("PostService Sorting for: " + pos, i + " assigned state " + postList.get(i).isBeingPosted());
                        Notification.log("PostService Sorting for: " + pos, i + " assigned current state " + postList.get(i).isCurrentlyPosted());
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);

                    updateUI();
                    Notification.log("PostService", "NotifyUI - OnPostExecute");
                }
            }.execute();
        }

    }

    /**
     * Broadcasts the post list, the initial request type and an Account snapshot to this app's
     * package. When no profile is available, it falls back to "User" with no image, not registered
     * and not premium.
     */
    private void updateUI() {
        String name = "User";
        String imageUrl = null;
        String appName = FacebookApp.getDefaultFacebookApp(getBaseContext()) == null ? "None" : FacebookApp.getDefaultFacebookApp(getBaseContext()).getName();
        String appId = FacebookApp.getDefaultFacebookApp(getBaseContext()) == null ? "0" : FacebookApp.getDefaultFacebookApp(getBaseContext()).getId();
        boolean registered = false;
        boolean premium = false;
        boolean installed = true;
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            if (Profile.getCurrentProfile() != null) {
                name = Profile.getCurrentProfile().getName();
                registered = true;
                // Premium is true only when the stored subscription type equals 1.
                premium = Subscription.getSubscription(getBaseContext()).getType() == 1;
                imageUrl = Profile.getCurrentProfile().getProfilePictureUri(96,96).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Account account = new Account(Constant.Account.ACCOUNT_ID, name, registered, imageUrl, appName, appId, premium, installed);

        Intent intent = new Intent(Constant.PostService.Communication.ACTION);
        intent.putExtra(Constant.PostService.POST_ACTION, initialRequestType);
        intent.putExtra(Constant.PostService.REQUEST_TYPE, Constant.PostService.RequestType.TYPE_READ_NOTIFICATION);
        intent.putExtra(Constant.PostService.POSTS, Post.getListAsString(postList));
        intent.putExtra(Constant.Account.ACCOUNT, Account.getAsString(account));
        intent.setPackage(getPackageName());
        sendBroadcast(intent);


        Notification.log("PostService", "updateUi: " + currentPostPosition);
    }

    /**
     * Blocks new requests until the wait ends and then calls startPosting from a Handler tied to
     * the calling thread's looper, so requests follow one another with a pause between them.
     */
    private void setOnDelay() {
        isOnDelay = true;

        // Delete requests always wait the delay of the fast rate option; other requests wait the
        // delay of the current settings, which onRequestFailed may have switched to the fast
        // option.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isOnDelay = false;
                startPosting();
            }
        }, requestType == Constant.PostService.RequestType.TYPE_DELETE ? PostSettings.getPostDelay(PostSettings.OPTION_RATE_AUTO_FAST) : postSettings.getPostDelay());
    }

    /**
     * Updates the ongoing notification; its action always asks UtilService to stop posting, and
     * the title becomes the profile name when a profile exists.
     */
    private void publishProgress(Status status, int total, int position) {
        Intent intentStopService = new Intent(getBaseContext(), UtilService.class);
        intentStopService.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_STOP_POSTING);


        try {
            if (Profile.getCurrentProfile() != null) {
                status.setTitle(Profile.getCurrentProfile().getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Notification.showProgress(this, Notification.ON_GOING_NOTIFICATION_ID, status, total, position, intentStopService);

    }

    /**
     * Same as the three-argument form, but act chooses between the stop action and a no-action
     * intent, which onDestroy uses for the final message.
     */
    private void publishProgress(Status status, int total, int position, boolean act) {
        Intent intentStopService = new Intent(getBaseContext(), UtilService.class);
        intentStopService.putExtra(UtilService.UTIL, act ? UtilService.Utils.ACTION_STOP_POSTING : UtilService.Utils.ACTION_NO_ACTION);

        try {
            if (Profile.getCurrentProfile() != null) {
                status.setTitle(Profile.getCurrentProfile().getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Notification.showProgress(this, Notification.ON_GOING_NOTIFICATION_ID, status, total, position, intentStopService);
    }

    /**
     * Resets the retry count and rate option, logs the result for the position just tried, moves
     * to the next target and waits before the next startPosting.
     */
    private void onRequestSuccessful(GraphResponse graphResponse) {
        tryCounter = 0;
        postSettings.setPostRateOption(postSettings.getPostRateOptionDefault());

        // log reads position before the increment below, so the entry belongs to the target that
        // just answered.
        log(graphResponse);


        position++;
        try {
            // Reloading the settings picks up options changed while posting ran; a failure keeps
            // the previous instance.
            postSettings = new PostSettings(getBaseContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        setOnDelay();
    }


    /**
     * Writes the outcome on a separate thread. Delete requests mark the matching log entry as done
     * when the response has "success" true. Other requests add an entry with the returned id, the
     * error text and the target's name and privacy.
     */
    private void log(final GraphResponse graphResponse) {
        // Copied before the caller increments position, so the thread records the target just
        // tried.
        final int current = position;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (requestType == Constant.PostService.RequestType.TYPE_DELETE) {
                        boolean success = false;
                        try {
                            if (graphResponse != null) {
                                // A response with an error, or one without a true "success" field,
                                // leaves success false and the log entry unchanged.
                                success = graphResponse.getError() != null ? false : graphResponse.getJSONObject().optBoolean("success");
                            } else {
                                success = false;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (success) {
                            Accessor.Logs.update(getBaseContext(), graphObjectList.get(current).getId(), true);
                        }
                    } else {
                        String facebookId = null;
                        try {
                            facebookId = graphResponse.getJSONObject().optString("id");
                        } catch (Exception e) {

                        }

                        String status = null;
                        try {
                            // On a successful response there is no error, so the exception is
                            // swallowed and the status stays null.
                            status = graphResponse.getError().toString();
                        } catch (Exception e) {

                        }

                        try {
                            // A null response comes from the feed path, whose reason is in
                            // feedErrorString.
                            if (graphResponse == null) {
                                status = feedErrorString;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // postStatus is 1 when a Facebook id was read and 0 otherwise; with a null
                        // response the id read throws and stays null.
                        int postStatus = facebookId != null ? 1 : 0;

                        Log log = null;
                        // Position -1 is logged as the timeline with privacy "open"; an index
                        // outside the list leaves log null.
                        if (current == -1) {
                            log = new Log(post.getId(), post.getTitle(), "me", "Timeline", facebookId, status, type, postStatus, false, "open");
                        } else if (current >= 0 && current < graphObjectList.size()) {
                            log = new Log(post.getId(), post.getTitle(), graphObjectList.get(current).getId(), graphObjectList.get(current).getName(), facebookId, status, type, postStatus, false, graphObjectList.get(current).getPrivacy());
                        }

                        Accessor.Logs.add(getBaseContext(), log);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Retries the same target while tryCounter is below the retry count, switching to the fast
     * rate. After that it logs the failure and moves on; with a retry count of 2 the third failure
     * advances position. Both cases wait through setOnDelay.
     */
    private void onRequestFailed(GraphResponse graphResponse) {
        if (tryCounter < postSettings.getRetryCount()) {
            tryCounter++;
            postSettings.setPostRateOption(PostSettings.OPTION_RATE_AUTO_FAST);
        } else {

            tryCounter = 0;
            postSettings.setPostRateOption(postSettings.getPostRateOptionDefault());

            log(graphResponse);

            position++;
            try {
                postSettings = new PostSettings(getBaseContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setOnDelay();
    }

    /**
     * Fetches the feed of the given id with Feed's parameters, and the answer drives the comment
     * path or the retry logic.
     */
    private void getFeed(String id) {
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                ("/" + id + "/feed"),
                Feed.getParameters(),
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() == null) {
                            onFeedRequestSuccessful(response);
                        } else {
                            onFeedRequestFailed(response);
                        }
                    }
                }
        ).executeAsync();
    }

    /**
     * Reads the ids in the "data" array into a new feedList in the background, then calls
     * publishComment on the main thread. An empty array or missing data goes to onRequestFailed
     * with a reason in feedErrorString.
     */
    private void onFeedRequestSuccessful(GraphResponse response) {
        Notification.log("Feed Request Success", response.toString());

        try {
            final JSONArray list = response.getJSONObject().getJSONArray("data");

            feedList = new ArrayList<>();

            if (list.length() > 0) {

                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {

                        for (int j = 0; j < list.length(); j++) {
                            try {
                                String id = list.getJSONObject(j).optString("id");
                                feedList.add(new Feed(id));
                            } catch (JSONException ignored) {
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);

                        publishComment(feedList);
                    }
                }.execute();
            } else {
                // Passing null makes log record feedErrorString as the status for this target once
                // the retries run out.
                feedError = NO_FEED;
                feedErrorString = "Trying to retrieve feed from data. Feed data is blank.";
                onRequestFailed(null);

                Notification.log("Failed Feed Request", "no feed");
            }
        } catch (JSONException e) {
            e.printStackTrace();

            feedError = NO_FEED;
            Notification.log("Failed Feed Request", e.toString());
            feedErrorString = "Trying to retrieve feed from data. " + e.toString();
            onRequestFailed(null);
        }
    }

    /**
     * Picks a random entry of the fetched feed and sends the comment request on its id through
     * startPosting, which rechecks the service state. An empty list or an entry with a null id
     * goes to the retry logic instead.
     */
    private void publishComment(List<Feed> feedList) {
        try {
            if (feedList == null || feedList.size() < 1) {
                feedError = NULL_FEED;
                onRequestFailed(null);

                Notification.log("Failed Feed Request", "null feedList");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();

            feedError = NULL_FEED;
            feedErrorString = "Trying to check feeds. " + e.toString();
            onRequestFailed(null);

            Notification.log("Failed Feed Request", "null feedList");
            return;
        }

        // nextInt(size) yields 0 to size - 1, so with 4 entries any index from 0 to 3 may be
        // chosen.
        int feedPosition = random.nextInt(feedList.size());

        if (feedPosition >= feedList.size()) {
            feedPosition = 0;
        }

        if (feedList.get(feedPosition).getId() == null) {
            feedError = NULL_FEED_ID;

            Notification.log("Failed Feed Request", "null feed id");

            feedErrorString = "Trying to check feed id. Null feed id.";
            onRequestFailed(null);
        } else {
            startPosting(getGraphRequest(feedList.get(feedPosition).getId()));
        }
    }

    /**
     * Keeps the feed error text and hands the response to the retry logic; that response is not
     * null, so log records the response's own error instead of this text.
     */
    private void onFeedRequestFailed(GraphResponse response) {
        Notification.log("Failed Feed Request", response.toString());

        try {
            feedErrorString = "Trying to check feed error. " + response.getError().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        onRequestFailed(response);

    }
}
