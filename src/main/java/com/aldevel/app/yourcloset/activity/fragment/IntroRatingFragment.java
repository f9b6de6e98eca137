/*
 * Packs the slide's text and colors into arguments that the library's base slide reads, then turns
 * its whole inflated view into a rate button: a tap opens the store link and falls back to the web
 * link when nothing handles the store one.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevel.app.freecloset.R;

/**
 * Last intro slide: asks the user to rate the app. It has no picture; a tap anywhere on the slide
 * opens the app's store page, built the way MainActivity's rate prompt builds it.
 */
public final class IntroRatingFragment extends BaseIntroFragment {

    public static IntroRatingFragment newInstance(String title, String desc, int bgColor, int titleColor, int descColor) {
        IntroRatingFragment slide = new IntroRatingFragment();

        // These keys are the ones the base slide reads; drawable is 0 because this slide shows no
        // picture.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("desc", desc);
        args.putInt("drawable", 0);
        args.putInt("bg_color", bgColor);
        args.putInt("title_color", titleColor);
        args.putInt("desc_color", descColor);

        slide.setArguments(args);

        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout from getLayoutResource() and fills it from the
        // arguments; the listener goes on the root so any tap counts.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link string is a prefix that the package name completes.
                Uri uri = Uri.parse(getResources().getString(R.string.rate_prompt_app_link) +
                        getActivity().getPackageName());
                Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(rateAppIntent);
                } catch (ActivityNotFoundException e) {
                    Uri webUri = Uri.parse(getResources().getString(R.string.rate_prompt_web_link) +
                            getActivity().getPackageName());
                    startActivity(new Intent(Intent.ACTION_VIEW, webUri));
                }
            }
        });
        return view;
    }

    @Override
    protected final int getLayoutResource() {
        return R.layout.fragment_app_intro;
    }
}
