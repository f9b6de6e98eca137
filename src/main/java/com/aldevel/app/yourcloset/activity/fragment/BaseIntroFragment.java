package com.aldevel.app.yourcloset.activity.fragment;

import com.github.paolorotolo.appintro.AppIntroBaseFragment;

/**
 * Base of the app's intro slides. The AppIntro library's slide does the work: it reads the title,
 * desc, drawable, bg_color, title_color and desc_color arguments and fills the title, description,
 * image and main views of the layout. Subclasses name that layout in getLayoutResource().
 */
public abstract class BaseIntroFragment extends AppIntroBaseFragment {

    protected abstract int getLayoutResource();

    @Override
    protected final int getLayoutId() {
        return getLayoutResource();
    }
}
