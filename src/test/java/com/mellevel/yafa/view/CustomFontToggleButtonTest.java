/*
 * Builds CustomFontToggleButton from an attribute set with only checked="true" and no text colours
 * set. It expects the button to start checked and its text to stay visible.
 */
package com.mellevel.yafa.view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomFontToggleButtonTest {

    @Test
    public void layoutCheckedWithoutTextColoursStartsCheckedWithVisibleText() {
        CustomFontToggleButton button = new CustomFontToggleButton(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.checked, "true").build());

        assertTrue(button.isChecked());
        // Shifting by 24 keeps the alpha byte of the ARGB colour; zero would mean fully
        // transparent text.
        assertNotEquals(0, button.getCurrentTextColor() >>> 24);
    }
}
