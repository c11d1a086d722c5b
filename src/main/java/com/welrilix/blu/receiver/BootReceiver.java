package com.welrilix.blu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrilix.blu.service.BootService;

/**
 * Starts BootService after the device boots, so the stored alarms are set again.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast delivered to this receiver is ignored; only boot completion starts
        // BootService.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, BootService.class));
        }
    }
}
