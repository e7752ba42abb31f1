/*
 * Stands in for the phone and the push service around the app, with Robolectric as the host: it
 * points the app's HTTP traffic at the backend replacement, hands the push service's first token
 * to the app, runs the services the app starts, delivers pushes, and lets the main thread run
 * until the app has done what a user waits for.
 */
package host;

import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.mellevel.yafa.services.FcmInstanceIDListenerService;
import com.mellevel.yafa.services.FcmListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {

    private Phone() {
    }

    /**
     * Routes every http and https request of this JVM (OkHttp under Volley, HttpURLConnection)
     * through the backend replacement, which serves the app's own URLs as a proxy, and has the
     * phone trust its certificate, as a device holds its server's CA.
     */
    public static void useBackend(BackendServer backend) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(backend.getTlsProxyPort()));
        System.setProperty("javax.net.ssl.trustStore", BackendServer.certificateFile().toString());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "backend");
    }

    /**
     * What the push service does on a new install: the app's token listener hears of the token,
     * then the services it starts are run.
     */
    public static void deliverFirstToken() {
        Robolectric.buildService(FcmInstanceIDListenerService.class).create().get().onTokenRefresh();
        runStartedServices();
    }

    /**
     * Runs each service the app has started since the last call, as the system would.
     */
    public static void runStartedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Delivers a push to the app's messaging service: data pairs and an optional notification.
     */
    public static void push(Map<String, String> data, RemoteMessage.Notification notification) {
        Robolectric.buildService(FcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, notification));
    }

    /**
     * Lets the main thread run (its clock moving with real time) until the condition holds;
     * false when it still does not after the timeout.
     */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                return false;
            idle(10);
        }
        return true;
    }

    /**
     * Lets the main thread run for about the given time.
     */
    public static void settle(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline)
            idle(10);
    }

    /**
     * The texts of the text views under the view that are on the screen, in layout order: what a
     * user reads.
     */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
