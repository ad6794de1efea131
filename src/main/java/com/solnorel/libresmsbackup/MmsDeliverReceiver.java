/*
 * Accepts MMS push-delivery broadcasts and does nothing with them, even when the action matches,
 * so nothing is stored, forwarded or answered.
 */
package com.solnorel.libresmsbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

/**
 * Receives MMS delivery broadcasts and ignores them.
 */
public final class MmsDeliverReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Intentionally empty.
        if (intent != null && Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(intent.getAction())) {
            // no-op
        }
    }
}
