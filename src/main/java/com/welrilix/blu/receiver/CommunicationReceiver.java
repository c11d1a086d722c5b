/*
 * Receives broadcasts tagged with a request type. For the read-notification type it forwards the
 * posts and account carried as string extras to UtilService as an update-posts request. Other
 * request types, including the unknown default, fall through the switch and do nothing.
 */
package com.welrilix.blu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.service.UtilService;
import com.welrilix.blu_user.constants.Constant;

import java.util.List;

public class CommunicationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int requestType = intent.getIntExtra(Constant.PostService.REQUEST_TYPE, Constant.PostService.RequestType.TYPE_UNKNOWN);
        switch (requestType){
            case Constant.PostService.RequestType.TYPE_READ_NOTIFICATION:
                // Both extras are parsed before forwarding and serialized again for the service
                // intent; if either parse yields null the broadcast is dropped.
                List<Post> posts = Post.getListFromString(intent.getStringExtra("posts"));
                Account account = Account.getFromString(intent.getStringExtra("account"));
                Notification.log("Communication Receiver", "onReceive");
                if (posts != null && account != null){
                    Intent intentUtilService = new Intent(context, UtilService.class);
                    intentUtilService.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_UPDATE_POSTS);
                    intentUtilService.putExtra("posts", Post.getListAsString(posts));
                    intentUtilService.putExtra("account", Account.getAsString(account));
                    context.startService(intentUtilService);
                }
                break;
        }

    }
}
