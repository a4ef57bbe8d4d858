/*
 * Relays an HDMI plug event as the app's own HDMI-connected broadcast, but only when the event's
 * "state" extra is true, so unplugging sends nothing.
 */
package com.dorlero.android.lib.template.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HDMIConnectionReceiver extends BroadcastReceiver {
    private static String HDMI_INTENT = "android.intent.action.HDMI_PLUGGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "state" extra counts as false and is treated like an unplug.
        if(intent.getAction().equals(HDMI_INTENT) && intent.getBooleanExtra("state",false)) {
            Intent i = new Intent("com.dorlero.HDMI_CONNECTED_ACTION");
            context.sendBroadcast(i);
        }
    }
}
