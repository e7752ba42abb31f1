package com.mellevel.yafa.notify;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.activity.AppIntroActivity;
import com.mellevel.yafa.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowView;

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

/** Real graphics, which drawing the screen as a phone does needs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest extends JobTestBase {

    /** The screen draws as a phone's does, frame by frame as the clock moves; the slides slide as they draw. */
    @Before
    public void drawLikeAPhone() {
        ShadowChoreographer.setPaused(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    /** The draw setting outlives the test in the host; it goes back for the next test class. */
    @After
    public void drawAsBefore() {
        ShadowView.setUseRealDrawTraversals(false);
    }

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
        waitFor("the last slide", () -> Phone.shownTexts(intro.getWindow().getDecorView()).contains("دستور پخت شما"));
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
