/*
 * Runs the app's intro slide show and picks which slides to add from the "initial_version" int
 * extra. It can show a full feature tour, one of two short update sets that end in a rating slide,
 * or no slides at all. Skipping, finishing the slides, or having nothing to show all end the
 * activity with RESULT_OK and an empty result Intent, so the caller only learns that the intro is
 * over.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.AppIntroFragment;
import com.aldevel.app.yourcloset.activity.fragment.IntroRatingFragment;

public class AppIntroActivity extends com.github.paolorotolo.appintro.AppIntro {

    /**
     * Skipping returns RESULT_OK with an empty Intent, exactly as finishing the slides does, so
     * the caller cannot tell the two outcomes apart from the result.
     */
    @Override
    public final void onSkipPressed(android.support.v4.app.Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * super runs first, then the same empty RESULT_OK result is set and the activity closes.
     */
    @Override
    public final void onDonePressed(android.support.v4.app.Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showStatusBar(false);

        // A missing extra reads as 0, which selects the full tour. Other values pick a set by
        // range. For example, 75 fails both the 0 test and the under-60 test and lands in the
        // under-90 set.
        int initialVersion = getIntent().getIntExtra("initial_version", 0);
        // Zero gets thirteen feature slides, shown in the order they are added here, each with its
        // own background color.
        if (initialVersion == 0) {
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_navigation), getString(R.string.app_intro_navigation_message), R.drawable.yc_intro_navigation_v4, Color.parseColor("#607D8B")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_categories), getString(R.string.app_intro_categories_message), R.drawable.yc_intro_categories_v4, Color.parseColor("#388E3C")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_edit_category), getString(R.string.app_intro_edit_category_message), R.drawable.yc_outfit_edit_category, Color.parseColor("#303F9F")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_color), getString(R.string.app_intro_color_message), R.drawable.yc_color_sensitivity, Color.parseColor("#303F9F")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_into_background_removal), getString(R.string.app_intro_background_removal_message), R.drawable.yc_tap_erase_end, Color.parseColor("#E64A19")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_select_clothes), getString(R.string.app_intro_select_clothes_message), R.drawable.yc_selected_clothes, Color.parseColor("#D32F2F")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_outfit), getString(R.string.app_intro_outfit_message), R.drawable.yc_intro_outfit, Color.parseColor("#607D8B")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_calendar), getString(R.string.app_intro_calendar_message), R.drawable.yc_intro_calendar, Color.parseColor("#388E3C")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_outfit_category), getString(R.string.app_intro_outfit_category_message), R.drawable.yc_outfit_category, Color.parseColor("#303F9F")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_packing), getString(R.string.app_intro_packing_message), R.drawable.yc_packing_category, Color.parseColor("#E64A19")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_statistics), getString(R.string.app_intro_statistics_message), R.drawable.yc_intro_stats, Color.parseColor("#388E3C")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_shopping), getString(R.string.app_intro_shopping_message), R.drawable.yc_shopping, Color.parseColor("#D32F2F")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_backup), getString(R.string.app_intro_backup_message), R.drawable.yc_intro_backup, Color.parseColor("#E64A19")));
        } else if (initialVersion < 60) {
            // Any value from 1 to 59, and any negative value, gets a what's-new slide followed by
            // a rating slide built with light gray and two dark gray colors.
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_whats_new), getString(R.string.app_intro_new_feature_multi_colors), R.drawable.yc_multi_color_items, Color.parseColor("#388E3C")));
            addSlide(IntroRatingFragment.newInstance(getString(R.string.app_intro_rate_app), getString(R.string.app_into_rate_app_message), Color.LTGRAY, Color.DKGRAY, Color.DKGRAY));
        } else if (initialVersion < 90) {
            // Values from 60 to 89 get two navigation slides and an automatic-outfit slide, ending
            // in a rating slide built with green and two white colors.
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_navigation), getString(R.string.app_intro_navigation_message), R.drawable.yc_intro_categories_v4, Color.parseColor("#303F9F")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_whats_new), getString(R.string.app_intro_navigation_message), R.drawable.yc_intro_navigation_v4, Color.parseColor("#388E3C")));
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_auto_outfits), getString(R.string.app_intro_auto_outfit_message), R.drawable.yc_intro_auto_outfits, Color.parseColor("#D32F2F")));
            addSlide(IntroRatingFragment.newInstance(getString(R.string.app_intro_rate_app), getString(R.string.app_into_rate_app_message), Color.parseColor("#388E3C"), Color.WHITE, Color.WHITE));
        } else {
            // Values of 90 and above have no slides, so the activity ends at once with RESULT_OK.
            // finish() does not return from onCreate, so the two calls after this branch still
            // run.
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
        // Fade transitions and the progress button are applied to whichever slide set was added.
        setFadeAnimation();
        setProgressButtonEnabled(true);
    }
}
