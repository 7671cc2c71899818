/*
 * Launches ScreenActivity in a new task whenever this receiver is triggered, and swallows any
 * exception from the launch so onReceive always returns normally.
 */
package com.mivelio.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the screen when the receiver fires (e.g. after the device powers on).
 * If the start is blocked, the failure is ignored.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A receiver's Context is not an Activity, so the new-task flag is needed to start an
            // activity from it.
            context.startActivity(new Intent(context, ScreenActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
        }
    }
}
