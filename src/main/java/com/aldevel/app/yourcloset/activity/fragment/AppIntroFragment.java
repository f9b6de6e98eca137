/*
 * Creates intro slide fragments: newInstance packs the title, description, image resource,
 * background colour and zero title and description colours into the argument bundle under fixed
 * keys, and getLayoutResource supplies the slide layout.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.os.Bundle;

import com.aldevel.app.freecloset.R;

public final class AppIntroFragment extends BaseIntroFragment {

    public static AppIntroFragment newInstance(CharSequence title, CharSequence description, int imageDrawable, int bgColor) {
        AppIntroFragment slide = new AppIntroFragment();

        Bundle args = new Bundle();
        // title and description must be non-null, because toString() is called on each.
        args.putString("title", title.toString());
        args.putString("desc", description.toString());
        args.putInt("drawable", imageDrawable);
        args.putInt("bg_color", bgColor);
        args.putInt("title_color", 0);
        args.putInt("desc_color", 0);

        slide.setArguments(args);

        return slide;
    }

    @Override
    protected final int getLayoutResource() {
        return R.layout.fragment_app_intro;
    }
}
