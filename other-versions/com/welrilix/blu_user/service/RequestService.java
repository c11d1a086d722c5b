/*
 * Runs as a brief foreground service that handles one command per start, chosen by the
 * "request_type" extra, and then stops itself. Types 0 to 3 begin posting through PostService. If
 * Settings reports posting already running, they instead clear that flag and offer the request
 * again as a notification. Types 4 and 5 forward a post to the running poster over a local
 * broadcast, and type 9 broadcasts a summary of the Facebook user and subscription.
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
import com.welrilix.blu_user.helper.Account;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.notification.Notification;
import com.welrilix.blu_user.notification.Status;
import com.welrilix.blu_user.subscription.Subscription;

public class RequestService extends Service {
    /**
     * START_REDELIVER_INTENT asks the system to restart the service with its last intent if the
     * process is killed while the service is still started.
     */
    private final int startMode;

    public RequestService() {
        startMode = START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent intentStop = new Intent(getBaseContext(), UtilService.class);
        intentStop.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_STOP_REQUEST);

        // Enters the foreground before any work, under notification id 9077. The attached intent
        // carries ACTION_STOP_REQUEST, which UtilService handles by stopping this service.
        startForeground(9077, Notification.getStatusNotification(getBaseContext(), new Status(R.drawable.ic_notification, "Request", "Initializing..."), intentStop));

        Notification.log("Request", intent.toString());

        // A missing extra defaults to 8. Like 7 or any other unlisted value, it falls to the
        // default branch and the service just stops.
        int requestType = intent.getIntExtra("request_type", 8);
        switch (requestType) {
            case 0:
                startPosting(intent);
                break;
            case 1:
                startPosting(intent);
                break;
            case 2:
                startPosting(intent);
                break;
            case 3:
                startPosting(intent);
                break;
            case 5:
                addPost(intent, requestType);
                break;
            case 4:
                removePost(intent, requestType);
                break;
            case 6:
                sendNotification(intent, requestType);
                break;
            case 9:
                sendAccountInfo(intent, requestType);
                break;
            default:
                break;
        }

        // Each branch only starts or stops a service, posts a notification or sends a broadcast,
        // so the work is finished by now. onDestroy then drops the foreground notification.
        stopSelf();
        return startMode;
    }

    private void startPosting(Intent intent) {
        // A running post job is not interrupted. Instead the flag is cleared, and notification
        // 7867 holds a copy of the request aimed back at this service. If that copy is started, it
        // finds the flag false and takes the else branch.
        if (Settings.isPostServiceRunning(getBaseContext())) {
            Settings.setPostServiceRunning(getBaseContext(), false);

            Intent intentRequest = new Intent(getBaseContext(), RequestService.class);
            intentRequest.putExtra("is_group", intent.getIntExtra("is_group", 0));
            intentRequest.putExtra("request_type", intent.getIntExtra("request_type", 8));
            // Copies use the same defaults as the reads here (0 for is_group, 8 for request_type
            // and 2 for require_feature), so a missing extra reads the same downstream.
            intentRequest.putExtra("require_feature", intent.getIntExtra("require_feature", 2));
            intentRequest.putExtra("graph_objects", intent.getStringExtra("graph_objects"));
            intentRequest.putExtra("posts", intent.getStringExtra("posts"));
            Notification.showStatus(getBaseContext(), 7867, new Status(R.drawable.ic_notification, "Posts", "Click to stop current"), intentRequest);

            Notification.log("RequestService:", "Posting notification");
        } else {
            // Asks the system to stop any PostService already started before starting one with the
            // new extras.
            Intent intentPost = new Intent(getBaseContext(), PostService.class);
            getBaseContext().stopService(intentPost);

            Intent intentPostService = new Intent(getBaseContext(), PostService.class);
            intentPostService.putExtra("is_group", intent.getIntExtra("is_group", 0));
            intentPostService.putExtra("request_type", intent.getIntExtra("request_type", 8));
            intentPostService.putExtra("require_feature", intent.getIntExtra("require_feature", 2));
            intentPostService.putExtra("graph_objects", intent.getStringExtra("graph_objects"));
            intentPostService.putExtra("posts", intent.getStringExtra("posts"));

            getBaseContext().startService(intentPostService);
        }
    }

    private void addPost(Intent intent, int requestType) {
        if (Settings.isPostServiceRunning(getBaseContext())) {
            // LocalBroadcastManager delivers only within this process, to receivers registered
            // with it. requestType is 5 here and 4 in removePost, letting receivers tell adding
            // from removing.
            Intent intentCommunication = new Intent("com.welrilix.blu.action.COMMUNICATION");
            intentCommunication.putExtra("request_type", requestType);
            intentCommunication.putExtra("post", intent.getStringExtra("post"));
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intentCommunication);
        } else {
            // With no running poster the post is dropped, and notification 7867 carries an intent
            // that tells UtilService to do nothing.
            Intent intentNoAction = new Intent(getBaseContext(), UtilService.class);
            intentNoAction.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_NO_ACTION);
            Notification.showStatus(getBaseContext(), 7867, new Status(R.drawable.ic_notification, "Posts", "No posts running..."), intentNoAction);
        }
    }

    private void removePost(Intent intent, int requestType) {
        if (Settings.isPostServiceRunning(getBaseContext())) {
            Intent intentCommunication = new Intent("com.welrilix.blu.action.COMMUNICATION");
            intentCommunication.putExtra("request_type", requestType);
            intentCommunication.putExtra("post", intent.getStringExtra("post"));
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intentCommunication);
        } else {
            Intent intentNoAction = new Intent(getBaseContext(), UtilService.class);
            intentNoAction.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_NO_ACTION);
            Notification.showStatus(getBaseContext(), 7867, new Status(R.drawable.ic_notification, "Posts", "No posts running..."), intentNoAction);
        }
    }

    private void sendNotification(Intent intent, int requestType) {

    }

    private void sendAccountInfo(Intent intent, int requestType) {
        String userName = "User";
        String userPicture = null;
        // Without a default Facebook app, the name and id fall back to "None" and "0".
        String appName = FacebookApp.getDefaultFacebookApp(getBaseContext()) == null ? "None" : FacebookApp.getDefaultFacebookApp(getBaseContext()).getName();
        String appId = FacebookApp.getDefaultFacebookApp(getBaseContext()) == null ? "0" : FacebookApp.getDefaultFacebookApp(getBaseContext()).getId();
        boolean hasUser = false;
        boolean isAllowToBump = false;
        boolean hasInternet = true;

        // An exception keeps the values set so far. A failure before the profile check leaves
        // "User", no picture and both flags false, while one in getSubscription leaves hasUser
        // true with no picture.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());

            if (Profile.getCurrentProfile() != null) {
                userName = Profile.getCurrentProfile().getName();
                hasUser = true;

                // Bumping is allowed only when the stored subscription type is 1.
                isAllowToBump = Subscription.getSubscription(getBaseContext()).getType() == 1 ? true : false;

                userPicture = Profile.getCurrentProfile().getProfilePictureUri(96, 96).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Account account = new Account(1, userName, hasUser, userPicture, appName, appId, isAllowToBump, hasInternet);
        Intent intentCommunication = new Intent("com.welrilix.blu.action.COMMUNICATION");
        intentCommunication.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The reply uses request_type 10, not the incoming 9, and setPackage limits delivery to
        // this app's own receivers.
        intentCommunication.putExtra("request_type", 10);
        intentCommunication.putExtra("account", Account.getAsString(account));
        intentCommunication.setPackage(getPackageName());

        // Sent through the Context rather than LocalBroadcastManager, so receivers registered only
        // with LocalBroadcastManager do not get it.
        sendBroadcast(intentCommunication);
        Notification.log("PostService", "account info: ");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the notification shown by startForeground.
        stopForeground(true);
    }
}
