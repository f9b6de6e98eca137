/*
 * Starts the backup service with a "backup" action when an alarm broadcast arrives, but only if
 * the default shared preferences have backup switched on.
 */
package com.aldevel.app.yourcloset.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.aldevel.app.yourcloset.service.GDRBackupService;

public class BackupAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BackupAlarmReceiver", "Received Backup Alarm");
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing "backup_data" preference counts as disabled, so no backup starts until that
		// setting is stored as true.
		boolean backupEnabled = sharedPreferences.getBoolean("backup_data", false);
		if (backupEnabled) {
			Intent backupIntent = new Intent(context, GDRBackupService.class);
			backupIntent.putExtra("backup_restore_action", "backup");
			context.startService(backupIntent);
		}
	}
}
