/*
 * Takes an SMS delivery broadcast, joins the parts of one incoming message into a single body, and
 * inserts it into the system SMS inbox as unread and unseen. An empty delivery writes nothing.
 */
package com.solnorel.libresmsbackup;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public final class SmsDeliverReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Other broadcast actions are ignored.
        if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            SmsMessage[] smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (smsMessages == null || smsMessages.length == 0) {
                return;
            }

            StringBuilder messageBody = new StringBuilder();
            // Sender and time are read from the first part only; later parts contribute just their
            // body text.
            String sender = smsMessages[0].getDisplayOriginatingAddress();
            long timestamp = smsMessages[0].getTimestampMillis();

            for (SmsMessage sms : smsMessages) {
                // Null parts or bodies are skipped, so a delivery whose parts all lack a body is
                // still stored, with an empty body.
                if (sms != null && sms.getMessageBody() != null) {
                    messageBody.append(sms.getMessageBody());
                }
            }

            ContentValues values = new ContentValues();
            // Without a sender, the address column is left unset.
            if (sender != null) {
                values.put(Telephony.Sms.ADDRESS, sender);
            }
            values.put(Telephony.Sms.DATE, timestamp);
            values.put(Telephony.Sms.BODY, messageBody.toString());
            values.put(Telephony.Sms.READ, 0);
            values.put(Telephony.Sms.SEEN, 0);
            values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);

            try {
                context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
            } catch (SecurityException ignored) {
                // The provider refuses the insert without write access; the message is dropped.
            }
        }
    }
}
