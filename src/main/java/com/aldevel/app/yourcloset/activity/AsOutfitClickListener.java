/*
 * Button listener that, when tapped, emits a RecoverAction with its stored image path and the
 * activity's outfit type into the action subject.
 */
package com.aldevel.app.yourcloset.activity;

import android.view.View;

final class AsOutfitClickListener implements View.OnClickListener {

   AsOutfitClickListener(RecoverImagesActivity activity, String path) {
      this.activity = activity;
      this.path = path;
   }

   @Override
   public final void onClick(View view) {
      this.activity.getActionSubject().onNext(new RecoverAction(this.path, this.activity.outfitType));
   }

   private final RecoverImagesActivity activity;
   private final String path;
}
