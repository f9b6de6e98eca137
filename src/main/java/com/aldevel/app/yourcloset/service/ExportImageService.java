/*
 * Gathers the image location and background color of every stored item and outfit, then exports
 * each one as a watermarked JPEG on a background task. One static task is shared across start
 * commands under a lock, so a start that arrives while an export is running does nothing. Each
 * file that is written is passed to the media scanner, and a sticky event with the saved count is
 * posted if at least one image was written.
 */
package com.aldevel.app.yourcloset.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import com.aldevel.app.yourcloset.model2.IntCounter;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ExportImageService extends Service {

	/**
	 * Static, so isExporting and later start commands see the same task.
	 */
	private static ExportTask currentTask = null;
	private static Object lock = new Object();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static boolean isExporting() {
		return currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (lock) {
			// A finished or never-started task lets a new export begin, while a running one turns
			// this start into a no-op.
			if (currentTask == null || currentTask.getStatus() != AsyncTask.Status.RUNNING) {
				List<ClosetItem> closetItems = new ArrayList<>();
				Cursor cursor = getContentResolver().query(ClosetContentProvider.itemUri, new String[]{"image_location", "background_color"}, null, null, null);
				// Exporting items
				while (cursor != null && cursor.moveToNext()) {
					String location = cursor.getString(cursor.getColumnIndex("image_location"));
					int color = cursor.getInt(cursor.getColumnIndex("background_color"));
					// Export needs only the image location and the color, so the other fields get
					// fixed -1, empty and null values.
					closetItems.add(new ClosetItem(-1, "", location, null, -1, color));
				}
				cursor.close();

				cursor = getContentResolver().query(ClosetContentProvider.outfitUri, new String[]{"image_location", "background_color"}, null, null, null);
				// Exporting Outfits
				while (cursor != null && cursor.moveToNext()) {
					String location = cursor.getString(cursor.getColumnIndex("image_location"));
					int color = cursor.getInt(cursor.getColumnIndex("background_color"));
					closetItems.add(new ClosetItem(-1, "", location, null, -1, color));
				}
				cursor.close();

				ClosetItem[] itemsArrays = closetItems.toArray(new ClosetItem[closetItems.size()]);

				currentTask = new ExportTask();
				currentTask.execute(itemsArrays);
			}
			return Service.START_NOT_STICKY;
		}

	}

	private final class ExportTask extends AsyncTask {

		int totalCount = 0;
		int savedCount = 0;
		int failedCount = 0;

		@Override
		protected final Object doInBackground(Object[] o) {
			// The ClosetItem array given to execute arrives here as the varargs array itself, so
			// casting it back to ClosetItem[] succeeds.
			ClosetItem[] closetItems = (ClosetItem[]) o;
			totalCount = closetItems.length;
			for (ClosetItem closetItem : closetItems) {
				File watermarkedJpeg = ImageUtils.exportWatermarkedJpeg(ExportImageService.this.getBaseContext(), closetItem.imageLocation, closetItem.backgroundColor, true);

				if (watermarkedJpeg != null) {
					savedCount++;
					// Tell the media scanner about the new file so that it is
					// immediately available to the user.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					mediaScanIntent.setData(Uri.fromFile(watermarkedJpeg));
					sendBroadcast(mediaScanIntent);
				} else {
					failedCount++;
				}
			}
			return savedCount;
		}

		@Override
		protected final void onPostExecute(Object o) {
			Integer saved = (Integer) o;
			super.onPostExecute(saved);
			// Nothing is posted when there were no rows or every export failed; for example, 3
			// saved out of 5 posts a counter of 3.
			if (saved > 0) {
				EventBus.getDefault().postSticky(new IntCounter(saved));
			}
		}
	}
}
