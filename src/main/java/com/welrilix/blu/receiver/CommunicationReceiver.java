package com.welrilix.blu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.service.UtilService;

import java.util.List;

public class CommunicationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int requestType = intent.getIntExtra("request_type", 8);
        switch (requestType){
            case 7:
                List<Post> posts = Post.getListFromString(intent.getStringExtra("posts"));
                Account account = Account.getFromString(intent.getStringExtra("account"));
                Notification.log("Communication Receiver", "onReceive");
                if (posts != null && account != null){
                    Intent intentUtilService = new Intent(context, UtilService.class);
                    intentUtilService.putExtra("util_service_util", 4);
                    intentUtilService.putExtra("posts", Post.getListAsString(posts));
                    intentUtilService.putExtra("account", Account.getAsString(account));
                    context.startService(intentUtilService);
                }
                break;
        }

    }
}
