/*
 * Sends a quick-reply SMS when asked to respond via message. The recipient comes from the intent's
 * data URI and the text from EXTRA_TEXT, and the service stops itself after every request, sent or
 * not.
 */
package com.solnorel.libresmsbackup;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

/**
 * Handles RESPOND_VIA_MESSAGE requests by sending the given text as an SMS.
 */
public final class RespondViaMessageService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is refused; the service only works through start requests.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
            Uri uri = intent.getData();
            CharSequence body = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (uri != null && body != null && body.length() > 0) {
                String ssp = uri.getSchemeSpecificPart();
                // The destination is the scheme-specific part up to the first '?'. For
                // smsto:5550100?body=hi that is 5550100; without a '?' the whole part is used.
                int query = ssp == null ? -1 : ssp.indexOf('?');
                String destination = query >= 0 ? ssp.substring(0, query) : ssp;
                if (destination != null && !destination.isEmpty()) {
                    try {
                        SmsManager sms = SmsManager.getDefault();
                        String text = body.toString();
                        ArrayList<String> parts = sms.divideMessage(text);
                        // One part goes out as a plain text message, and longer text as a single
                        // multipart message.
                        if (parts.size() == 1) {
                            sms.sendTextMessage(destination, null, text, null, null);
                        } else {
                            sms.sendMultipartTextMessage(destination, null, parts, null, null);
                        }
                    } catch (SecurityException ignored) {
                    }
                }
            }
        }
        // stopSelf(startId) stops the service only if no newer start request has arrived.
        // START_NOT_STICKY keeps a killed service from being restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
