/*
 * Declares the injection entry points: each inject overload fills the dependencies of one
 * activity, the closet fragment, or the application itself. DaggerClosetUpComponent implements it,
 * and callers reach it through ClosetUpApp.getClosetUpComponent.
 */
package com.aldevel.app.yourcloset;

import com.aldevel.app.yourcloset.activity.AddEditItemActivity;
import com.aldevel.app.yourcloset.activity.EditItemColorActivity;
import com.aldevel.app.yourcloset.activity.GenerateOutfitActivity;
import com.aldevel.app.yourcloset.activity.RecoverImagesActivity;
import com.aldevel.app.yourcloset.activity.ReplaceImageActivity;
import com.aldevel.app.yourcloset.activity.ViewItemPagerActivity;
import com.aldevel.app.yourcloset.activity.ViewOutfitPagerActivity;
import com.aldevel.app.yourcloset.activity.fragment.ClosetFragment;

public interface ClosetUpComponent {
    void inject(GenerateOutfitActivity activity);

    void inject(RecoverImagesActivity activity);

    /**
     * The implementation injects nothing into the app; ClosetUpApp calls this from onCreate.
     */
    void inject(ClosetUpApp app);

    void inject(ViewItemPagerActivity activity);

    void inject(ViewOutfitPagerActivity activity);

    void inject(ClosetFragment fragment);

    void inject(ReplaceImageActivity activity);

    void inject(AddEditItemActivity activity);

    void inject(EditItemColorActivity activity);
}
