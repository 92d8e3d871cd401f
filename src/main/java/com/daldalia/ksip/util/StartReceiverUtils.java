/*
 * Broadcast receiver that opens LoginActivity once the device finishes booting, but only when the
 * auto-start preference is on.
 */
package com.daldalia.ksip.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldalia.ksip.activity.LoginActivity;

public class StartReceiverUtils extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SettingsPrefs.isAutoStartApp() && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent loginIntent = new Intent(context, LoginActivity.class);
            // A receiver's context has no activity task, so NEW_TASK is required for startActivity
            // to work from here.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(loginIntent);
        }
    }
}
