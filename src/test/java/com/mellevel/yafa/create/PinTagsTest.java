/*
 * Drives AllTagsActivity, where a user pins tags by tapping their rows and saves them with an
 * accept button. Each test signs up and signs in a new user, then waits until six tags are listed.
 * Rows are found with tagRow, which scrolls the list so each row gets bound. The first test enters
 * from the home screen's no-tags prompt and checks the saved count on the server and the rebuilt
 * home pages. The others check that search keeps pins and that fewer than five pins cannot be
 * saved.
 */
package com.mellevel.yafa.create;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.AllTagsActivity;
import com.mellevel.yafa.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 and 8: pinning favourite tags in AllTagsActivity, opened from the home screen's no-tags
 * prompt, and searching the tags while pinning.
 */
public class PinTagsTest extends JobTestBase {

    /**
     * Five of the six listed tags, the count at which the accept button turns on.
     */
    private static final List<String> FIVE = Arrays.asList("صبحانه", "ناهار", "شام", "دسر", "سالاد");

    @Test
    public void pinningFiveTagsStopsTheNoTagsPromptAndReloadsHome() throws Exception {
        skipIntroAndHints();
        // The no-tags prompt flashes until tags are pinned; with animations off (as in the
        // phone's developer options) each flash ends at once instead of keeping the main thread busy.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        Account eater = signUp("09120000001", "eater");
        signInApp(eater);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View noTags = home.findViewById(R.id.img_no_tags);
        // The prompt turns visible some time after home loads, so the test waits rather than
        // checking at once.
        waitFor("the no-tags prompt", () -> noTags.getVisibility() == View.VISIBLE);

        tap(noTags);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AllTagsActivity.class.getName(), pick.intent.getComponent().getClassName());
        AllTagsActivity allTags = Robolectric.buildActivity(AllTagsActivity.class, pick.intent).setup().get();
        RecyclerView list = allTags.findViewById(R.id.recycler_tags);
        // The list is ready when its adapter holds six tags. Tapping each named row then pins it.
        waitFor("the tag choices", () -> list.getAdapter().getItemCount() == 6);
        for (String tag : FIVE)
            tap(tagRow(list, tag));

        tap(allTags.findViewById(R.id.btn_accept_tags));
        // Saving finishes the screen, so isFinishing marks the end of the save before the toast
        // and result are checked.
        waitFor("the pins to be saved", allTags::isFinishing);
        assertEquals(allTags.getString(R.string.message_successful_tags_save), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(allTags).getResultCode());
        // The server's answer is compared as text, so the count is the string "5".
        assertEquals("5", get(ACC + "GetUserNumberOfFavoriteTags", eater.token));

        // Home gets the screen's own result code, as after a real finish, and hides the prompt
        // with no wait.
        shadowOf(home).receiveResult(pick.intent, shadowOf(allTags).getResultCode(), null);
        assertEquals(View.GONE, noTags.getVisibility());
        // The pages were rebuilt: the favourite tags tab now lists the pinned tags.
        showTab(home, R.id.tab_tags, R.id.recycler_favorite_tags);
        waitFor("the pinned tags on the tags tab",
                () -> Phone.shownTexts(home.findViewById(R.id.recycler_favorite_tags)).containsAll(FIVE));
    }

    @Test
    public void searchKeepsPinsAndClearingShowsAllTagsAgain() throws Exception {
        signInApp(signUp("09120000001", "eater"));
        AllTagsActivity allTags = Robolectric.buildActivity(AllTagsActivity.class).setup().get();
        RecyclerView list = allTags.findViewById(R.id.recycler_tags);
        waitFor("the tag choices", () -> list.getAdapter().getItemCount() == 6);
        tap(tagRow(list, "صبحانه"));

        TextView search = allTags.findViewById(R.id.edt_search_query);
        // setText stands for typing. The clear button turns visible right away, before any search
        // answer arrives.
        search.setText("شا");
        View clear = allTags.findViewById(R.id.btn_img_clear_search);
        assertEquals(View.VISIBLE, clear.getVisibility());
        waitFor("the search result", () -> Phone.shownTexts(list).contains("شام"));
        // Only one tag matches the query, so the adapter then holds a single row.
        assertEquals(1, list.getAdapter().getItemCount());
        tap(tagRow(list, "شام"));

        tap(clear);
        assertEquals("", search.getText().toString());
        // Clearing empties the query, and the list grows back to all six tags.
        waitFor("all tags again", () -> list.getAdapter().getItemCount() == 6);
        // Both pins, the one made before the search and the one made in it, are kept (green cards).
        int green = ContextCompat.getColor(allTags, R.color.green);
        for (String pinned : Arrays.asList("صبحانه", "شام"))
            assertEquals(green, ((CardView) tagRow(list, pinned)).getCardBackgroundColor().getDefaultColor());
        assertNotEquals(green, ((CardView) tagRow(list, "ناهار")).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void fewerThanFiveTagsCannotBeSaved() throws Exception {
        signInApp(signUp("09120000001", "eater"));
        AllTagsActivity allTags = Robolectric.buildActivity(AllTagsActivity.class).setup().get();
        RecyclerView list = allTags.findViewById(R.id.recycler_tags);
        waitFor("the tag choices", () -> list.getAdapter().getItemCount() == 6);
        View accept = allTags.findViewById(R.id.btn_accept_tags);
        for (String tag : FIVE)
            tap(tagRow(list, tag));
        assertTrue(accept.isEnabled());

        // Taking one pin back leaves four: the button turns off and the text asks for one more.
        tap(tagRow(list, "سالاد"));
        // The button follows the pin count on the tap itself, with no wait.
        assertFalse(accept.isEnabled());
        assertEquals("خیلی خوب، حداقل یک برچسب دیگه انتخاب کنید\ud83d\ude0f",
                ((TextView) allTags.findViewById(R.id.txt_tag_pin_encourage)).getText().toString());
    }

    /** The row of the tag, scrolled onto the screen. */
    private static View tagRow(RecyclerView list, String name) {
        // Walks the positions in order, scrolling each into view and waiting up to 1000 for its
        // holder, because a RecyclerView binds only rows near the screen. A position still unbound
        // is skipped, and no match fails the test.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            final int position = i;
            Phone.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 1000);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView text = holder == null ? null : holder.itemView.findViewById(R.id.txt_tag_name);
            if (text != null && name.equals(text.getText().toString()))
                return holder.itemView;
        }
        throw new AssertionError("no row for tag " + name);
    }
}
