/*
 * Row mapper that reads the image_location column of each cursor row as a string; one shared
 * INSTANCE is built in the static initializer.
 */
package com.aldevel.app.yourcloset.activity;

import android.database.Cursor;

import com.aldevel.app.yourcloset.query.CursorHelper;

final class ImageLocationMapper implements io.reactivex.functions.Function {
   public static final ImageLocationMapper INSTANCE;

   ImageLocationMapper() {
   }

   @Override
   public final Object apply(Object o) {
      Cursor cursor = (Cursor) o;
      return CursorHelper.getString(cursor, "image_location");
   }

   static {
      INSTANCE = new ImageLocationMapper();
   }
}
