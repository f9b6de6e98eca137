/*
 * Keeps backup metadata as JSON in the app's internal files directory and manages a daily
 * repeating alarm aimed at BackupAlarmReceiver. getBackupFile fixes the one path that saveMeta,
 * loadMeta and createMeta share, and Gson converts BackupMeta to and from that JSON. Both alarm
 * methods look up the registered PendingIntent by the same receiver intent and request code 0,
 * which lets scheduling replace it and cancelling remove it.
 */
package com.aldevel.app.yourcloset.image;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.aldevel.app.yourcloset.model.BackupMeta;
import com.aldevel.app.yourcloset.receiver.BackupAlarmReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

final public class BackupHelper {
    public static File getBackupFile(Context context) throws IOException {
        File backupFile;
        File dir;

        dir = context.getFilesDir();
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Cannot create Backup metadata file");
            }
        }
        backupFile = new File(dir, "backup_metadata.json");
        return(backupFile);
    }
    /**
     * Overwrites any previous metadata file; I/O failures are only logged, so callers get no
     * signal that the write did not happen.
     */
    public static void saveMeta(Context context, BackupMeta backupMetadata) {
        FileOutputStream outputStream;
        File backupFile;
        String json;
        Gson gson;

        try {
            backupFile = getBackupFile(context);
            gson = new Gson();
            json = gson.toJson(backupMetadata);

            outputStream = new FileOutputStream(backupFile);
            outputStream.write(json.getBytes());
            outputStream.close();
        } catch (IOException ex) {
            Log.e("BackupHelper", ex.getMessage());
        }
    }
    /**
     * Returns null both when no metadata file exists yet and when reading fails with an
     * IOException, so callers must handle null, for example by calling createMeta.
     */
    public static BackupMeta loadMeta(Context context) {
        File backupFile;
        BackupMeta backupMetadata;
        Gson gson;
        FileReader fileReader;

        backupMetadata = null;

        try {
            backupFile = getBackupFile(context);
            if (backupFile.exists()) {
                gson = new Gson();
                fileReader = new FileReader(backupFile);
                backupMetadata = gson.fromJson(new JsonReader(fileReader), BackupMeta.class);
                fileReader.close();
            }
        } catch (IOException ex) {
            Log.e("BackupHelper", ex.getMessage());
        }
        return(backupMetadata);
    }
    /**
     * Builds fresh metadata with a random UUID as device id and -1 as the last backup time, and
     * saves it at once so a later loadMeta returns the same id.
     */
    public static BackupMeta createMeta(Context context) {
        BackupMeta backupMetadata;

        backupMetadata = new BackupMeta();
        backupMetadata.setDeviceId(UUID.randomUUID().toString());
        backupMetadata.setLastBackupMillis(-1);
        saveMeta(context, backupMetadata);
        return(backupMetadata);
    }

    public static void scheduleBackupAlarm(Context context) {
        AlarmManager alarmManager;
        Intent alarmIntent;
        PendingIntent pendingIntent;
        long intervalMillis;

        intervalMillis = 24 * 60 * 60 * 1000; // One-day
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmIntent = new Intent(context, BackupAlarmReceiver.class);
        // FLAG_NO_CREATE yields null when no matching alarm intent is registered; any existing one
        // is cancelled in AlarmManager and as a PendingIntent before a new one is made.
        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The interval is 86,400,000 ms and the first trigger is 43,200,000 ms after boot on the
        // elapsed-realtime clock; if that moment has passed, the alarm fires soon, then roughly
        // daily, waking the device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, (intervalMillis / 2), intervalMillis, pendingIntent);
    }
    public static void cancelBackupAlarm(Context context) {
        AlarmManager alarmManager;
        Intent alarmIntent;
        PendingIntent pendingIntent;

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmIntent = new Intent(context, BackupAlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }
}
