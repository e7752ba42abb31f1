package com.mellevel.yafa.notify;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.activity.AppIntroActivity;
import com.mellevel.yafa.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.Phone;

import static com.github.paolorotolo.appintro.R.id.done;
import static com.github.paolorotolo.appintro.R.id.next;
import static com.github.paolorotolo.appintro.R.id.skip;
import static com.github.paolorotolo.appintro.R.id.view_pager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstRunTest extends JobTestBase {

    @Test
    public void firstStartShowsTheIntroOnceAndSkipClosesIt() {
        AppIntroActivity intro = startAndOpenIntro();
        assertTrue(Phone.shownTexts(intro.getWindow().getDecorView()).contains("یافا"));
        assertEquals(7, ((ViewPager) intro.findViewById(view_pager)).getAdapter().getCount());

        intro.findViewById(skip).performClick();
        assertTrue(intro.isFinishing());

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void doneOnTheLastSlideClosesTheIntro() {
        AppIntroActivity intro = startAndOpenIntro();
        View nextButton = intro.findViewById(next);
        for (int slide = 1; slide < 7; slide++) {
            assertFalse(intro.findViewById(done).isShown());
            nextButton.performClick();
        }
        // The pager scrolls as it draws, which the host does not do; the page index tells the slide.
        assertEquals(6, ((ViewPager) intro.findViewById(view_pager)).getCurrentItem());
        assertTrue(intro.findViewById(done).isShown());

        intro.findViewById(done).performClick();
        assertTrue(intro.isFinishing());
    }

    /** Starts the app for the first time and opens the intro it starts on top of the home screen. */
    private static AppIntroActivity startAndOpenIntro() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(AppIntroActivity.class.getName(), opened.getComponent().getClassName());
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class, opened).setup().get();
        Phone.settle(50);
        return intro;
    }
}
