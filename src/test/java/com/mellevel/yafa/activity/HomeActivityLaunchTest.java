/*
 * Starts the app the way a launcher does, by turning the package's launch intent into its activity
 * class and building that, and checks that the result is the home screen with four bottom bar
 * tabs, the recipes page selected and the premium and rate buttons visible.
 */
package com.mellevel.yafa.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HomeActivityLaunchTest extends JobTestBase {

    @Test
    public void launcherIntentOpensHomeOnTheRecipesTab() throws Exception {
        skipIntroAndHints();
        Application app = RuntimeEnvironment.getApplication();
        // Null here means no activity in the package answers the launcher intent, which the next
        // assertion reports.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(home instanceof HomeActivity);
        BottomBar bottomBar = home.findViewById(R.id.bottomBar);
        assertEquals(4, bottomBar.getChildCount());
        // The recipes page sits at index 3 of the pager, so a launch that opened on page 0 fails
        // here.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_premium).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.img_rate).getVisibility());
    }
}
