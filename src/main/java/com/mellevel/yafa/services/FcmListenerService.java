/*
 * Turns incoming Firebase Cloud Messaging messages into notifications. Data-only messages are
 * built by buildNotification from keys in the data map, which set text, priority, style, sound,
 * vibration, large icon and tap action. They are posted under a fixed id per notification type.
 * Messages with a notification payload show only its title and body, under a random id. Images
 * named in the data are downloaded synchronously by downloadBitmap while the notification is
 * built.
 */
package com.mellevel.yafa.services;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.enums.NotificationType;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class FcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        // Copied into a HashMap because buildNotification takes that type.
        HashMap<String, String> data = new HashMap<>(remoteMessage.getData());
        buildNotification(data);
        // Get an instance of NotificationManagerCompat
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Check if message contains a notification payload
        if (remoteMessage.getNotification() == null) {
            // Used when the data has no "NotificationType" key. A value that matches no enum
            // constant drops the message after a warning.
            NotificationType notificationType = NotificationType.Default;

            if (data.get("NotificationType") != null) {
                try {
                    notificationType = NotificationType.valueOf(data.get("NotificationType"));
                } catch (IllegalArgumentException ex) {
                    Log.w("MyFirebaseMsgService", "non defined notification type");
                    return;
                }
            }
            NotificationCompat.Builder builder = buildNotification(data);
            // Tapping opens HomeActivity, marked as coming from a notification. Only the
            // non-default types attach this, and it replaces any tap action buildNotification set.
            Intent resultIntent = new Intent(this, HomeActivity.class);
            resultIntent.putExtra("isFromNotification", true);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
                    PendingIntent.FLAG_ONE_SHOT);

            // Each type posts under its own fixed id, so a newer notification of the same type
            // replaces the one shown, while different types stay side by side.
            switch (notificationType) {
                case Default:
                    // Default keeps whatever tap action buildNotification set from IntentUri or
                    // ActivityName.
                    notificationManager.notify(0, builder.build());
                    break;

                // region Setup New Notification
                case Recipe:
                    builder.setContentIntent(resultPendingIntent);
                    notificationManager.notify(1, builder.build());
                    break;

                case Image:
                    builder.setContentIntent(resultPendingIntent);
                    notificationManager.notify(2, builder.build());
                    break;

                case Follow:
                    builder.setContentIntent(resultPendingIntent);
                    notificationManager.notify(3, builder.build());
                    break;

                case NewRecipe:
                    builder.setContentIntent(resultPendingIntent);
                    notificationManager.notify(4, builder.build());
                    break;
                // endregion
            }
        } else {
            Random rnd = new Random();
            // nextInt(9901) returns 0 to 9900, so ids fall in 100 to 10000. That keeps them clear
            // of the fixed ids 0 to 4, and separate payload notifications usually stack rather
            // than replace each other.
            int notificationId = 100 + rnd.nextInt(9901);
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true);

            // In this branch the accent color is only set from Lollipop on.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setColor(ContextCompat.getColor(this, R.color.orange_accent));

            builder.setContentTitle(notification.getTitle());
            builder.setContentText(notification.getBody());

            // Send the notification
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Appends the given path to a fixed base URL and decodes the response into a bitmap. It
     * returns null when an IOException occurs, and decodeStream also gives null for data it cannot
     * decode; the notification is then built without that image.
     */
    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        try {
            url = "http://app.recipes.example/WebApplication" + url;
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            return BitmapFactory.decodeStream(urlConnection.getInputStream());
        } catch (IOException ioe) {

        }
        return null;
    }

    /**
     * Every key is optional, and a missing or empty value leaves the builder's default. If both
     * BigPicture and BigText are present, the BigText style wins, because its setStyle call comes
     * last.
     */
    private NotificationCompat.Builder buildNotification(HashMap<String, String> data) {
        // Create new Builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(this, R.color.orange_accent));

        //region Initialise
        String ContentTitle, ContentText, ContentInfo, SubText, LargeIconURL, BigPicture, Priority,
                IntentURI, Package, BigText, ActivityName, VibrateTimings, Sound;
        HashMap<String, String> ExtraMap = new HashMap<>();
        ContentTitle = data.get("ContentTitle");
        ContentText = data.get("ContentText");
        ContentInfo = data.get("ContentInfo");
        SubText = data.get("SubText");
        LargeIconURL = data.get("LargeIconUrl");
        BigPicture = data.get("BigPicture");
        Priority = data.get("Priority");
        IntentURI = data.get("IntentUri");
        Package = data.get("Package");
        BigText = data.get("BigText");
        ActivityName = data.get("ActivityName");
        VibrateTimings = data.get("VibrateTimings");
        Sound = data.get("Sound");
        // endregion
        // region Initialise Extras Hashmap if present
        if (data.containsKey("Extras")) {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            // "Extras" holds a JSON object with string values, such as {"recipeId":"42"}. Its
            // entries become intent extras only in the ActivityName branch below.
            ExtraMap = gson.fromJson(data.get("Extras"), type);
        } // endregion
        // region Setup Notification
        // Check if ContentTitle is not null or empty
        if (ContentTitle != null && !ContentTitle.isEmpty())
            builder.setContentTitle(data.get("ContentTitle"));

        // Check if ContentText is not null or empty
        if (ContentText != null && !ContentText.isEmpty())
            builder.setContentText(data.get("ContentText"));

        // Check if ContentInfo is not null or empty
        if (ContentInfo != null && !ContentInfo.isEmpty())
            builder.setContentInfo(data.get("ContentInfo"));

        // Check if Priority is not null or empty
        if (Priority != null && !Priority.isEmpty()) {
            // "-2", "-1", "1" and "2" map to minimum, low, high and maximum priority; "0" or any
            // other value keeps the default.
            switch (Priority) {
                case "-2":
                    builder.setPriority(NotificationCompat.PRIORITY_MIN);
                    break;
                case "-1":
                    builder.setPriority(NotificationCompat.PRIORITY_LOW);
                    break;
                case "1":
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    break;
                case "2":
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    break;
                default:
                    break;
            }
        }

        // Check if SubText is not null or empty
        if (SubText != null && !SubText.isEmpty())
            builder.setSubText(data.get("SubText"));

        // Check if LargeIconURL is not null or empty, then setLargeIcon
        if (LargeIconURL != null && !LargeIconURL.isEmpty())
            builder.setLargeIcon(downloadBitmap(data.get("LargeIconUrl")));

        // Check if BigPicture is not null or empty, then apply setStyle for BigPictureStyle
        if (BigPicture != null && !BigPicture.isEmpty())
            builder.setStyle(
                    new NotificationCompat.BigPictureStyle()
                            .bigPicture(downloadBitmap(data.get("BigPicture")))
            );

        // Check if BigText is not null or empty, then apply setBigTextStyle for BigTextStyle
        if (BigText != null && !BigText.isEmpty())
            builder.setStyle(
                    new NotificationCompat.BigTextStyle()
                            .bigText(BigText)
            );

        // Check if Sound is not null or empty and is true, then use the default sound for the device
        if (Sound != null && !Sound.isEmpty()) {
            // Only the exact string "True" turns on the default notification sound; "true" or "1"
            // leaves it off.
            if (Sound.equals("True"))
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // Check if VibrateTimings is not null or empty, then get the vibrateTimings from string to long[]
        if (VibrateTimings != null && !VibrateTimings.isEmpty()) {
            // Example: "0,250,250,250" becomes {0, 250, 250, 250}, alternating off and on
            // durations in milliseconds. Entries must be plain integers, since Long.parseLong
            // throws NumberFormatException on spaces or other text.
            String[] vibrateStringArray = VibrateTimings.split(",");
            // Pass the long[] to setVibrate()
            long[] vibrateArray = new long[vibrateStringArray.length];
            for (int index = 0; index < vibrateArray.length; index++)
                vibrateArray[index] = Long.parseLong(vibrateStringArray[index]);
            builder.setVibrate(vibrateArray);
        } // endregion
        // region Setup content intent
        if (IntentURI != null && !IntentURI.isEmpty()) {
            // A non-empty IntentUri takes precedence over ActivityName, and the Extras are not
            // attached to this intent.
            Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(IntentURI));
            // Check if Package is not null or empty, then set the target package for the action intent
            if (Package != null && !Package.isEmpty()) {
                actionIntent.setPackage(Package);
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, actionIntent, PendingIntent.FLAG_ONE_SHOT));

        } else if (ActivityName != null && !ActivityName.isEmpty()) {
            Intent actionIntent = new Intent();
            actionIntent.putExtra("isFromNotification", true);
            // Example: ActivityName "RecipeActivity" resolves to getPackageName() +
            // ".activity.RecipeActivity".
            actionIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".activity." + ActivityName));
            for (Map.Entry<String, String> entry : ExtraMap.entrySet())
                actionIntent.putExtra(entry.getKey(), entry.getValue());
            // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0 and the
            // same component take on the new extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, actionIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
        } // endregion
        return builder;
    }
}
