/*
 * Button listener that, when tapped, emits a RecoverAction with the ignore type, so handleAction
 * drops the path without a thumbnail or database row.
 */
package com.aldevel.app.yourcloset.activity;

import android.view.View;

final class IgnoreClickListener implements View.OnClickListener {

   IgnoreClickListener(RecoverImagesActivity activity, String path) {
      this.activity = activity;
      this.path = path;
   }

   @Override
   public final void onClick(View view) {
      this.activity.getActionSubject().onNext(new RecoverAction(this.path, this.activity.ignoreType));
   }

   private final RecoverImagesActivity activity;
   private final String path;
}
