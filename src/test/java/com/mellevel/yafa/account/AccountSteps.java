package com.mellevel.yafa.account;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import host.Phone;

import static org.junit.Assert.assertTrue;

/**
 * What the account tests do on the phone: find a shown dialog, type into it, read a code from a
 * message, and receive an SMS.
 */
final class AccountSteps {

    private AccountSteps() {
    }

    /** Waits until the dialog fragment of the type is shown under the tag. */
    static <T extends DialogFragment> T dialog(Activity activity, String tag, Class<T> type) {
        assertTrue("timed out waiting for " + type.getSimpleName(), Phone.waitUntil(() -> {
            Object shown = activity.getFragmentManager().findFragmentByTag(tag);
            return type.isInstance(shown) && ((DialogFragment) shown).getDialog() != null
                    && ((DialogFragment) shown).getDialog().isShowing();
        }, 10000));
        return type.cast(activity.getFragmentManager().findFragmentByTag(tag));
    }

    /** Types the text into the dialog's field. */
    static void type(DialogFragment dialog, int id, String text) {
        ((TextView) dialog.getDialog().findViewById(id)).setText(text);
    }

    /** The six-character code after ": " in the message, as SmsReceiver reads it. */
    static String code(String message) {
        int at = message.indexOf(": ") + 2;
        return message.substring(at, at + 6);
    }

    /** A code other than the one in the message. */
    static String wrongCode(String message) {
        String code = code(message);
        return (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
    }

    /**
     * What the phone does when an SMS arrives: the system broadcasts it as a GSM SMS-DELIVER PDU
     * (text in UCS-2).
     */
    static void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                 // no service centre address
        pdu.write(0x04);                 // SMS-DELIVER, no more messages
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        pdu.write(0x00);                 // protocol identifier
        pdu.write(0x08);                 // UCS-2
        byte[] time = {0x52, 0x10, 0x01, 0x21, 0x43, 0x65, 0x00};
        pdu.write(time, 0, time.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
    }
}
