/*
 * The start: runs the app the way its host, the phone, would, with Robolectric as the phone. It
 * starts the backend replacement on this machine and points the app at it with the JVM proxy
 * setting, installs the stand-in market, hands the push service's first token to the app and runs
 * the services that starts, launches the launcher activity through the launcher intent, lets the
 * first pages load and prints the texts the screen shows. Run it with `mvn -q test -Dtest=AppStart`.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import market.StandInMarket;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(0);
        try {
            Phone.useBackend(backend);
            Application app = RuntimeEnvironment.getApplication();
            StandInMarket.install(app);
            Phone.deliverFirstToken();

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            Phone.settle(3000);

            System.out.println("== " + launcher.getSimpleName() + " ==");
            for (String text : Phone.shownTexts(activity.getWindow().getDecorView()))
                System.out.println(text);
        } finally {
            backend.stop();
        }
    }
}
