package com.aldevel.app.yourcloset.activity;

/**
 * What the user chose for one orphaned image: the bare file name and how to file it (the
 * clothes, outfit or ignore type of RecoverImagesActivity). Sent through the action subject.
 */
final class RecoverAction {

   RecoverAction(String path, int type) {
      this.path = path;
      this.type = type;
   }

   public final String path;
   public final int type;
}
