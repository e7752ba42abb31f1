/*
 * Shows a seven-slide onboarding walkthrough built on the AppIntro base class and closes itself
 * when the user skips or finishes. Each slide is a FixedIntroFragment made from a title string, a
 * description string, a drawable and a background colour read from resources. After the slides are
 * added, the skip and done buttons get new labels and the IRANSansMobile_Medium typeface, and a
 * depth page transition is set.
 */
package com.mellevel.yafa.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.fragment.FixedIntroFragment;
import com.mellevel.yafa.util.CustomFontUtils;
import com.github.paolorotolo.appintro.AppIntro;

public class AppIntroActivity extends AppIntro {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides appear in the order they are added here, so reordering these calls reorders the
        // walkthrough.
        addSlide(FixedIntroFragment.newInstance(getString(R.string.intro_title_yafa),
                getString(R.string.intro_description_yafa),
                R.drawable.ic_yafa_logo_text_vertical,
                ContextCompat.getColor(this, R.color.orange_accent))
        );

        addSlide(FixedIntroFragment.newInstance(getString(R.string.intro_title_recipes),
                getString(R.string.intro_description_recipes),
                R.drawable.ic_turkey,
                ContextCompat.getColor(this, R.color.green))
        );

        addSlide(FixedIntroFragment.newInstance(getString(R.string.intro_title_images),
                getString(R.string.intro_description_images),
                R.drawable.ic_muffin,
                ContextCompat.getColor(this, R.color.pink))
        );

        addSlide(FixedIntroFragment.newInstance(getString(R.string.intro_title_hashtags),
                getString(R.string.intro_description_hashtags),
                R.drawable.jar_of_loves,
                ContextCompat.getColor(this, R.color.ColorPrimary))
        );

        addSlide(FixedIntroFragment.newInstance(getString(R.string.intro_title_social),
                getString(R.string.intro_description_social),
                R.drawable.ic_group_of_people,
                ContextCompat.getColor(this, R.color.light_green_700))
        );

        addSlide(FixedIntroFragment.newInstance(getString(R.string.intro_title_diets),
                getString(R.string.intro_description_diets),
                R.drawable.ic_carrot,
                ContextCompat.getColor(this, R.color.ColorPrimaryDark))
        );

        addSlide(FixedIntroFragment.newInstance(getString(R.string.intro_title_recipe_sharing),
                getString(R.string.intro_description_recipe_sharing),
                R.drawable.ic_send_message_button,
                ContextCompat.getColor(this, R.color.blue_foreground))
        );

        showSkipButton(true);
        // The separator is made transparent. Then the inherited skipButton and doneButton views
        // are cast to TextView so that their labels and font can be replaced.
        setSeparatorColor(ContextCompat.getColor(this, R.color.transparent));
        ((TextView) skipButton).setText(getString(R.string.label_skip_intro));
        ((TextView) skipButton).setTypeface(CustomFontUtils.getTypeFace(this, Font.IRANSansMobile_Medium));
        ((TextView) doneButton).setText(getString(R.string.label_done_intro));
        ((TextView) doneButton).setTypeface(CustomFontUtils.getTypeFace(this, Font.IRANSansMobile_Medium));
        setDepthAnimation();
    }

    /**
     * Runs the base class handling first, then finish() closes the walkthrough; skip and done end
     * the same way.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }

    /**
     * Ends the same way as skip: after the base handling the activity closes, so finishing the
     * last slide and skipping are not told apart here.
     */
    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }
}
