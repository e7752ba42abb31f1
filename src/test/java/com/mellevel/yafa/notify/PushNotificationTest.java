/*
 * Checks how pushed messages become notifications. Each test hands Phone.push a data map, a
 * notification payload, or both, then reads what the shadow NotificationManager recorded. To
 * follow a tap, the test sends the notification's content PendingIntent, takes the intent it
 * started from the application's shadow, and builds HomeActivity from that intent. The checks
 * cover the notification's title and text and where a tap leads: the notifications tab, the extras
 * carried there, or an outside app.
 */
package com.mellevel.yafa.notify;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationTest extends JobTestBase {

    /**
     * Shadow of the application's NotificationManager, fetched again before each test;
     * getNotification(id) looks a notification up by the id it was posted under.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void pastTheIntro() {
        // Runs first in each test's setup, so the HomeActivity that tap() later builds shows the
        // state these tests check.
        skipIntroAndHints();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void dataMessageOfATypeShowsItsNotificationWhoseTapOpensTheNotificationsTab() throws Exception {
        // A data-only message whose type is Recipe; the null second argument means there is no
        // notification payload.
        Phone.push(data("NotificationType", "Recipe", "ContentTitle", "غذای تازه",
                "ContentText", "sara قورمه سبزی را فرستاد"), null);

        // This typed message is expected under id 1, while messages that name an activity are
        // looked up under id 0.
        Notification shown = notifications.getNotification(1);
        assertEquals("غذای تازه", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("sara قورمه سبزی را فرستاد", shown.extras.getString(Notification.EXTRA_TEXT));
        assertOnNotificationsTab(tap(shown.contentIntent));
    }

    @Test
    public void dataMessageNamingHomeActivityOpensTheNotificationsTab() throws Exception {
        // Extras is a JSON object held in one string; its "from" key is expected back as a string
        // extra on the intent HomeActivity receives.
        Phone.push(data("ContentTitle", "اعلان تازه", "ActivityName", "HomeActivity",
                "Extras", "{\"from\":\"push\"}"), null);

        Notification shown = notifications.getNotification(0);
        assertEquals("اعلان تازه", shown.extras.getString(Notification.EXTRA_TITLE));
        HomeActivity home = tap(shown.contentIntent);
        assertEquals("push", home.getIntent().getStringExtra("from"));
        assertOnNotificationsTab(home);
    }

    @Test
    public void laterDataMessageForTheSameScreenOpensItWithItsOwnExtras() throws Exception {
        Phone.push(data("ContentTitle", "اعلان اول", "ActivityName", "HomeActivity", "Extras", "{\"from\":\"first\"}"), null);
        // Same screen and the same id 0 as the first push, with only the extras differing.
        Phone.push(data("ContentTitle", "اعلان دوم", "ActivityName", "HomeActivity", "Extras", "{\"from\":\"second\"}"), null);

        // Passes only if the later notification's tap carries "second", so its intent may not
        // reuse the first one's extras.
        assertEquals("second", tap(notifications.getNotification(0).contentIntent).getIntent().getStringExtra("from"));
    }

    @Test
    public void notificationMessageShowsAPlainNotification() {
        // An empty data map with a notification payload of title and body.
        Phone.push(Collections.emptyMap(), new RemoteMessage.Notification("یافا", "دستور پخت‌های تازه را ببینید"));

        // The id is not checked here, so the one notification is read from the full list.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("یافا", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("دستور پخت‌های تازه را ببینید", shown.extras.getString(Notification.EXTRA_TEXT));
        // A plain notification carries no tap action.
        assertNull(shown.contentIntent);
    }

    @Test
    public void dataMessageWithALinkOpensItInTheNamedApp() throws Exception {
        Phone.push(data("ContentTitle", "نسخه تازه", "IntentUri", "myket://details?id=com.mellevel.yafa",
                "Package", "ir.mservices.market"), null);

        // Sent directly rather than through tap(), because tap() requires the started activity to
        // be HomeActivity.
        notifications.getNotification(0).contentIntent.send();
        // The PendingIntent starts from the application context, so the started intent is read
        // from the application's shadow and not from an activity's shadow.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("myket://details?id=com.mellevel.yafa"), opened.getData());
        assertEquals("ir.mservices.market", opened.getPackage());
    }

    @Test
    public void dataMessageOfAnUnknownTypeShowsNothing() {
        // Poll is not a type that gets a notification.
        Phone.push(data("NotificationType", "Poll", "ContentTitle", "نظرسنجی"), null);

        assertEquals(0, notifications.size());
    }

    /** Taps the notification and opens what its tap starts. */
    private static HomeActivity tap(PendingIntent contentIntent) throws Exception {
        // Sending the PendingIntent records the started intent but does not create the activity,
        // so the next lines build it from that intent.
        contentIntent.send();
        Application app = RuntimeEnvironment.getApplication();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so the tab the intent
        // selects is in place when the caller checks it.
        return Robolectric.buildActivity(HomeActivity.class, opened).setup().get();
    }

    private static void assertOnNotificationsTab(HomeActivity home) {
        // Page index 1 of the pager is the notifications page; the next line also requires its tab
        // to be marked selected.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(home.findViewById(R.id.tab_notifications).isSelected());
    }

    /**
     * Reads the arguments as key, value, key, value; for example data("A", "x", "B", "y") gives
     * {A=x, B=y}. A repeated key keeps its last value, and an odd count throws on the missing
     * pairs[i + 1].
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            data.put(pairs[i], pairs[i + 1]);
        return data;
    }
}
