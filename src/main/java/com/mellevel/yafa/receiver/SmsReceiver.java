/*
 * Broadcast receiver for incoming SMS. It pulls a six-character verification code out of each
 * message part and passes it to the rest of the app as a local broadcast, with action
 * "RECEIVER_VERIFICATION_CODE" and extra "verification_code". Only the senders are logged. Any
 * exception while parsing is caught and logged, which ends processing of that intent.
 */
package com.mellevel.yafa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = SmsReceiver.class.getSimpleName();

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Get the SMS message.
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs;
            if (bundle != null) {
                // Retrieve the SMS message received.
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                String smsLog = "";
                for (int i = 0; i < msgs.length; i++) {
                    String format = "";
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From Android M the PDU format carried in the intent must be passed
                        // along; older versions use the deprecated single-argument call.
                        format = bundle.getString("format");
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                    } else {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }

                    // build the message to log (the body holds the verification code and is left out)
                    smsLog += "SMS From: ";
                    smsLog += msgs[i].getOriginatingAddress();
                    smsLog += "\n";

                    // The code is the six characters that follow ": " in the message body
                    final String messageBody = msgs[i].getMessageBody();
                    final int posOfColon = messageBody.indexOf(":");
                    String verificationCode = "";
                    int length = 6;
                    if (posOfColon != -1) {
                        // Example: "Your code: 123456" has the colon at index 9, so the code is
                        // read from index 11 up to 17, giving "123456". If fewer than six
                        // characters follow ": ", substring throws and the outer catch handles it.
                        int startingPos = (posOfColon + 2);
                        verificationCode = messageBody.substring(startingPos, startingPos + length);
                    }

                    Log.d("localBroadcast", "Broadcasting verification code");
                    // Sent even when no colon was found, in which case the code is an empty
                    // string.
                    Intent sendLocalIntent = new Intent("RECEIVER_VERIFICATION_CODE");
                    sendLocalIntent.putExtra("verification_code", verificationCode);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(sendLocalIntent);
                }
                // log the received SMS messages
                Log.e("SMS", smsLog);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

}
