/*
 * Runs as a started service that takes one request Intent, puts up a foreground status
 * notification, dispatches on the REQUEST_TYPE extra and then stops itself. For post, comment,
 * bump and delete requests, it starts a fresh PostService with the copied extras. If Settings says
 * a post service is already running, it instead clears that flag and shows a notification carrying
 * the same request back to this service. Add-post and remove-post requests forward the POST extra
 * to the running PostService by local broadcast, or show "No posts running..." when the flag is
 * clear. Account-info requests build an Account from the default Facebook app and the current
 * profile, then broadcast it inside this package.
 */
package com.welrilix.blu_user.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.welrilix.blu_user.R;
import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu.helper.Settings;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.notification.Status;
import com.welrilix.blu.subscription.Subscription;

public class RequestService extends Service {
    /**
     * START_REDELIVER_INTENT asks the system to redeliver the last Intent if the process is killed
     * before the start finishes.
     */
    private final int startMode = START_REDELIVER_INTENT;

    public RequestService() {
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // create an util object
        Intent intentStop = new Intent(getBaseContext(), UtilService.class);
        // The stop Intent targets UtilService with ACTION_STOP_REQUEST and is attached to the
        // foreground notification built below.
        intentStop.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_STOP_REQUEST);


        // Goes to the foreground before any dispatch. Id 9077 is separate from the 7867 used by
        // the status notifications, so these notifications do not replace each other.
        startForeground(9077, Notification.getStatusNotification(getBaseContext(),
                new Status(R.drawable.ic_notification, "Request", "Initializing..."), intentStop));
        Notification.log("Request", intent.toString());


        // A missing REQUEST_TYPE falls back to TYPE_UNKNOWN, which matches no case. So do
        // TYPE_READ_NOTIFICATION, TYPE_READ_ACCOUNT_INFO and TYPE_DELETE_LOGS, and all of these go
        // straight to stopSelf.
        switch (intent.getIntExtra(Constant.PostService.REQUEST_TYPE, Constant.PostService.RequestType.TYPE_UNKNOWN)) {
            // Post, comment, bump and delete all share startPosting. The request type itself
            // travels to PostService as an extra.
            case Constant.PostService.RequestType.TYPE_POST:
                startPosting(intent);
                break;
            case Constant.PostService.RequestType.TYPE_COMMENT:
                startPosting(intent);
                break;
            case Constant.PostService.RequestType.TYPE_BUMP:
                startPosting(intent);
                break;
            case Constant.PostService.RequestType.TYPE_DELETE:
                startPosting(intent);
                break;
            case Constant.PostService.RequestType.TYPE_REMOVE_POST:
                removePost(intent, Constant.PostService.RequestType.TYPE_REMOVE_POST);
                break;
            case Constant.PostService.RequestType.TYPE_ADD_POST:
                addPost(intent, Constant.PostService.RequestType.TYPE_ADD_POST);
                break;
            case Constant.PostService.RequestType.TYPE_SEND_NOTIFICATION:
                sendNotification(intent, Constant.PostService.RequestType.TYPE_SEND_NOTIFICATION);
                break;
            case Constant.PostService.RequestType.TYPE_SEND_ACCOUNT_INFO:
                sendAccountInfo(intent, Constant.PostService.RequestType.TYPE_SEND_ACCOUNT_INFO);
                break;
        }

        // stop service
        stopSelf();
        // Every handler finishes its work inline, so the service stops itself at once. onDestroy
        // then removes the foreground notification.
        return startMode;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only started requests are handled.
        return null;
    }


    /**
     * The Settings running flag decides the branch. When it is set, it is cleared and no
     * PostService is started, so the next identical request takes the else branch.
     */
    private void startPosting(Intent intent) {

        if (Settings.isPostServiceRunning(getBaseContext())) {
            // service running

            // mark service as not running
            Settings.setPostServiceRunning(getBaseContext(), false);

            // Rebuilds the request for this same service with the same five extras. Defaults are
            // TYPE_GROUP, TYPE_UNKNOWN and FEATURE_NONE, and the two strings stay null when they
            // are absent.
            Intent intentRequest = new Intent(getBaseContext(), RequestService.class);
            // post service variables
            intentRequest.putExtra(Constant.PostService.GRAPH_OBJECT_TYPE,
                    intent.getIntExtra(Constant.PostService.GRAPH_OBJECT_TYPE, Constant.PostService.GraphObjectType.TYPE_GROUP));
            intentRequest.putExtra(Constant.PostService.REQUEST_TYPE,
                    intent.getIntExtra(Constant.PostService.REQUEST_TYPE, Constant.PostService.RequestType.TYPE_UNKNOWN));

            intentRequest.putExtra(Constant.Feature.REQUIRE_FEATURE,
                    intent.getIntExtra(Constant.Feature.REQUIRE_FEATURE, Constant.Feature.FEATURE_NONE));


            intentRequest.putExtra(Constant.PostService.GRAPH_OBJECTS,
                    intent.getStringExtra(Constant.PostService.GRAPH_OBJECTS));
            intentRequest.putExtra(Constant.PostService.POSTS,
                    intent.getStringExtra(Constant.PostService.POSTS));

            // Id 7867 is shared with the addPost and removePost notifications, so each of these
            // status messages replaces the last.
            Notification.showStatus(getBaseContext(), 7867,
                    new Status(R.drawable.ic_notification, "Posts", "Click to stop current"), intentRequest);
            Notification.log("RequestService:", "Posting notification");
        } else {
            // create new post service
            Intent intentPost = new Intent(getBaseContext(), PostService.class);
            // Stops any existing PostService first, so the new extras start a fresh run instead of
            // reaching the running instance.
            getBaseContext().stopService(intentPost);
            Intent intentPostService = new Intent(getBaseContext(), PostService.class);
            // post service variables
            intentPostService.putExtra(Constant.PostService.GRAPH_OBJECT_TYPE,
                    intent.getIntExtra(Constant.PostService.GRAPH_OBJECT_TYPE, Constant.PostService.GraphObjectType.TYPE_GROUP));
            intentPostService.putExtra(Constant.PostService.REQUEST_TYPE,
                    intent.getIntExtra(Constant.PostService.REQUEST_TYPE, Constant.PostService.RequestType.TYPE_UNKNOWN));

            intentPostService.putExtra(Constant.Feature.REQUIRE_FEATURE,
                    intent.getIntExtra(Constant.Feature.REQUIRE_FEATURE, Constant.Feature.FEATURE_NONE));

            intentPostService.putExtra(Constant.PostService.GRAPH_OBJECTS,
                    intent.getStringExtra(Constant.PostService.GRAPH_OBJECTS));
            intentPostService.putExtra(Constant.PostService.POSTS,
                    intent.getStringExtra(Constant.PostService.POSTS));

            getBaseContext().startService(intentPostService);
        }
    }

    /**
     * Acts only while the running flag is set. LocalBroadcastManager delivers the TYPE_ADD_POST
     * code and the POST string only to receivers in this process.
     */
    private void addPost(Intent intent, int requestType) {
        if (Settings.isPostServiceRunning(getBaseContext())) {
            //create intent
            Intent intentCommunication = new Intent(Constant.PostService.Communication.ACTION);
            // add extra
            intentCommunication.putExtra(Constant.PostService.REQUEST_TYPE, requestType);
            intentCommunication.putExtra(Constant.PostService.POST, intent.getStringExtra(Constant.PostService.POST));

            // send broadcast
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intentCommunication);

        } else {
            // service isn't running
            // create util button
            Intent intentNoAction = new Intent(getBaseContext(), UtilService.class);
            // ACTION_NO_ACTION gives the "No posts running..." notification a target that starts
            // no work.
            intentNoAction.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_NO_ACTION);

            Notification.showStatus(getBaseContext(), 7867,
                    new Status(R.drawable.ic_notification, "Posts", "No posts running..."), intentNoAction);
        }
    }

    private void sendNotification(Intent intent, int requestType) {

    }

    /**
     * Mirrors addPost, but with TYPE_REMOVE_POST, so the running PostService receives the same
     * POST extra with a different code.
     */
    private void removePost(Intent intent, int requestType) {

        if (Settings.isPostServiceRunning(getBaseContext())) {
            //create intent
            Intent intentCommunication = new Intent(Constant.PostService.Communication.ACTION);
            // add extra
            intentCommunication.putExtra(Constant.PostService.REQUEST_TYPE, requestType);
            intentCommunication.putExtra(Constant.PostService.POST, intent.getStringExtra(Constant.PostService.POST));

            // send broadcast
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intentCommunication);

        } else {
            // service isn't running
            // create util button
            Intent intentNoAction = new Intent(getBaseContext(), UtilService.class);
            intentNoAction.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_NO_ACTION);

            Notification.showStatus(getBaseContext(), 7867,
                    new Status(R.drawable.ic_notification, "Posts", "No posts running..."), intentNoAction);
        }
    }

    /**
     * Starts from defaults: name "User", not logged in, not premium, no picture, and install
     * always true. With no default Facebook app, the app name becomes "None" and the id becomes
     * "0".
     */
    private void sendAccountInfo(Intent intent, int requestType) {
        String name = "User";
        String profileUri = null;
        String appName = null;
        String appId = null;
        boolean login = false;
        boolean premium = false;
        boolean install = true;

        if (FacebookApp.getDefaultFacebookApp(getBaseContext()) == null) {
            appName = "None";
        } else {
            appName = FacebookApp.getDefaultFacebookApp(getBaseContext()).getName();
        }

        if (FacebookApp.getDefaultFacebookApp(getBaseContext()) == null) {
            appId = "0";
        } else {
            appId = FacebookApp.getDefaultFacebookApp(getBaseContext()).getId();
        }


        // Any exception from SDK initialization or the profile lookup is printed, and the defaults
        // are kept, so the account broadcast is still sent.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());

            if (Profile.getCurrentProfile() != null) {
                name = Profile.getCurrentProfile().getName();
                login = true;

                // get subscription status
                premium = Subscription.getSubscription(getBaseContext()).getType() == 1;

                // Requests a 96 by 96 profile picture URI and stores it as a string.
                profileUri = Profile.getCurrentProfile().getProfilePictureUri(96, 96).toString();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Account account = new Account(Constant.Account.ACCOUNT_ID, name, login, profileUri, appName, appId, premium, install);
        //create intent
        Intent intentCommunication = new Intent(Constant.PostService.Communication.ACTION);
        // Unlike addPost and removePost, this is a system broadcast. setPackage limits delivery to
        // this app, and FLAG_INCLUDE_STOPPED_PACKAGES keeps stopped packages eligible.
        intentCommunication.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // add extra
        intentCommunication.putExtra(Constant.PostService.REQUEST_TYPE, Constant.PostService.RequestType.TYPE_READ_ACCOUNT_INFO);
        // The Account is serialized with Account.getAsString and sent under the ACCOUNT key.
        intentCommunication.putExtra(Constant.Account.ACCOUNT, Account.getAsString(account));
        intentCommunication.setPackage(getPackageName());

        // send broadcast

        sendBroadcast(intentCommunication);

        Notification.log("PostService", "account info: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the foreground notification with id 9077.
        stopForeground(true);
    }
}
