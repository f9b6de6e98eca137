/*
 * Backs up the closet database and its WebP images to the Google Drive app-data folder, and
 * restores them, as background AsyncTasks started from onStartCommand. onStartCommand checks the
 * backup preference, Play Services, the network and a stored account name, records any failure in
 * BackupMeta, and otherwise starts at most one BackupTask or RestoreTask, kept in static fields
 * that getTaskStatus reads. Backup uploads changed or new images and the database, then deletes
 * remote images with no local row. Restore downloads the database and images before swapping the
 * database in. Both paths use the credential field set in onStartCommand, report progress through
 * showNotification and post CachedItem results on EventBus.
 */
package com.aldevel.app.yourcloset.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.ExponentialBackOff;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.activity.SettingsActivity;
import com.aldevel.app.yourcloset.activity.fragment.BackupPreferenceFragment;
import com.aldevel.app.yourcloset.query.DatabaseHelper;
import com.aldevel.app.yourcloset.model2.CachedItem;
import com.aldevel.app.yourcloset.image.BackupHelper;
import com.aldevel.app.yourcloset.image.DriveHelper;
import com.aldevel.app.yourcloset.image.FileUtils;
import com.aldevel.app.yourcloset.image.Md5Verifier;
import com.aldevel.app.yourcloset.model.BackupMeta;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * A started service that is never bound; the slow work runs on AsyncTask threads while the service
 * object supplies the Context, string resources and the shared credential.
 */
public class GDRBackupService extends Service {

    /**
     * Static, so it is shared across service instances, unlike the synchronized modifier on
     * onStartCommand, which locks only the current instance; it guards the second idle check and
     * the task assignment.
     */
    private static final Object SYNC_LOCK = new Object();

    /**
     * Limits the OAuth token to the Drive app-data space, which matches the appDataFolder space
     * used by every list, create and update call below.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/drive.appdata"};

    /**
     * Static so task state outlives a single service instance; onStartCommand treats a task as
     * idle when it is null or FINISHED, while getTaskStatus counts only RUNNING.
     */
    static BackupTask backupTask;
    static RestoreTask restoreTask;

    /**
     * Holds the service itself; restoreData uses it to build the restart intent and to reach
     * AlarmManager.
     */
    public Context context = this;
    /**
     * Set in onStartCommand before a task starts, then read on the task thread by backup and
     * restoreData; resetAccount clears its selected account.
     */
    com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Returns BACKUP_RUNNING or RESTORE_RUNNING when the matching task is RUNNING, otherwise -1; a
     * task still PENDING before its thread starts also yields -1.
     */
    public static int getTaskStatus(){
        if(backupTask != null && backupTask.getStatus() == AsyncTask.Status.RUNNING) {
            return BackupMeta.BACKUP_RUNNING;
        }
        else if(restoreTask != null && restoreTask.getStatus() == AsyncTask.Status.RUNNING){
            return BackupMeta.RESTORE_RUNNING;
        }
        return -1;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if((backupTask == null || backupTask.getStatus() == AsyncTask.Status.FINISHED)
                && (restoreTask == null || restoreTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // Expected values are "backup" and "restore"; any other value passes the checks below
            // but starts no task.
            String action = intent.getStringExtra("backup_restore_action");
            boolean showNotification = intent.getBooleanExtra("show_notification", false);
            // A backup and a restore can use different accounts, each stored under its own
            // preference key.
            String accountPrefName = "backup".equals(action) ? "backupAccountName" : "restoreAccountName";

            // are we backing up?
            boolean shouldBackup = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("backup_data", false);
            // Only a backup depends on the backup_data preference; a restore proceeds even when
            // backups are switched off.
            if (shouldBackup || !"backup".equals(action)) {
                // Loads the saved metadata, or creates it when none exists, so a failure status
                // can always be stored below.
                BackupMeta backupMeta = BackupHelper.loadMeta(this);
                if(backupMeta == null){
                    backupMeta = BackupHelper.createMeta(this);
                }
                // make sure play services installed
                if (!DriveHelper.isPlayServicesAvailable(this)) {
                    // Each early failure only persists a status in BackupMeta, and the restore
                    // path records it too; no task starts and no EventBus event is posted.
                    backupMeta.setStatus(BackupMeta.BACKUP_FAILED_NO_PLAY_SERVICES);
                    BackupHelper.saveMeta(this, backupMeta);
                }
                // make sure network is available
                else if (!DriveHelper.isNetworkAvailable(this)) {
                    backupMeta.setStatus(BackupMeta.BACKUP_FAILED_NO_CONNECTION);
                    BackupHelper.saveMeta(this, backupMeta);
                } else {
                    // initialize credential
                    credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES));
                    credential.setBackOff(new ExponentialBackOff());

                    if (credential.getSelectedAccountName() == null) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                        String accountName = preferences.getString(accountPrefName, null);
                        if (accountName != null) {
                            credential.setSelectedAccountName(accountName);
                        }
                    }

                    // Without a stored account name neither task can authorise, so the attempt
                    // ends as BACKUP_FAILED_INVALID_ACCOUNT.
                    if (credential.getSelectedAccountName() == null) {
                        backupMeta.setStatus(BackupMeta.BACKUP_FAILED_INVALID_ACCOUNT);
                        BackupHelper.saveMeta(this, backupMeta);
                    } else {
                        synchronized (SYNC_LOCK) {
                            // Checks again under the static lock, so two commands cannot both see
                            // idle tasks and each launch one.
                            if((backupTask == null || backupTask.getStatus() == AsyncTask.Status.FINISHED)
                                    && (restoreTask == null || restoreTask.getStatus() == AsyncTask.Status.FINISHED)) {
                                if ("backup".equals(action)) {
                                    // BACKUP_RUNNING is saved before execute, so anything reading
                                    // BackupMeta sees the run while the task is still pending.
                                    backupMeta.setStatus(BackupMeta.BACKUP_RUNNING);
                                    BackupHelper.saveMeta(this, backupMeta);
                                    backupTask = new BackupTask(showNotification);
                                    backupTask.execute(backupMeta);
                                } else if ("restore".equals(action)) {
                                    // A restore does not change BackupMeta; it reports its state
                                    // only through EventBus and notifications.
                                    restoreTask = new RestoreTask();
                                    restoreTask.execute();
                                }
                            }
                        }
                    }
                }
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so no
        // redelivered or null intent reaches this method.
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs on the BackupTask thread and returns true only when images, the database and orphan
     * cleanup all finished without an exception; BackupTask.onPostExecute acts on the result.
     */
    private boolean backup(BackupMeta backupMeta, boolean showNotification){
        // show that the backup is starting
        if(showNotification) {
            showNotification(getString(R.string.notification_title_data_backup), getString(R.string.notification_message_starting_backup), false);
        }

        try {
            // authorise drive
            HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.jackson2.JacksonFactory jsonFactory = com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance();
            com.google.api.services.drive.Drive mService =
                    new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential)
                            .setRootUrl(DriveHelper.driveRootUrl(this))
                            .setApplicationName("YourCloset App for Android")
                            .build();

            // read existing backup metadata
            BackupMeta metaData = DriveHelper.readBackupMeta(mService);
            // A remote backup with no device id, paired with local metadata that also lacks one,
            // is treated as an older format: local metadata is recreated and uploaded, then the
            // remote copy is read again.
            if(metaData != null && metaData.getDeviceId() == null && backupMeta != null && backupMeta.getDeviceId()==null) {
                //Old backup, lets update metadata
                backupMeta = BackupHelper.createMeta(this);
                DriveHelper.uploadBackupMeta(mService, this);
                metaData = DriveHelper.readBackupMeta(mService);
            }
            // only continue if backup is from the same device
            if (metaData == null || metaData.getDeviceId() == null ||
                    !metaData.getDeviceId().equals(backupMeta.getDeviceId())) {
                if(showNotification) {
                    showNotification(getString(R.string.notification_title_data_backup), getString(R.string.notification_message_unable_to_backup), true);
                }
                return false;
            }

            // get list of local images
            List<String> imageList = new ArrayList<>();
            final Cursor cursor = getContentResolver().query(
                    ClosetContentProvider.itemUri, new String[]{"image_location", "thumbnail_location"}, null, null, null
            );

            while (cursor != null && cursor.moveToNext()) {
                imageList.add(cursor.getString(0));
                imageList.add(cursor.getString(1));
            }
            if (cursor != null) {
                cursor.close();
            }
            final Cursor outfitCursor = getContentResolver().query(
                    ClosetContentProvider.outfitUri, new String[]{"image_location", "thumbnail_location"}, null, null, null
            );
            while (outfitCursor != null && outfitCursor.moveToNext()) {
                imageList.add(outfitCursor.getString(0));
                imageList.add(outfitCursor.getString(1));
            }
            if (outfitCursor != null) {
                outfitCursor.close();
            }

            // check for images in drive that need deleting/updating
            int progress = 0;
            String pageToken = null;
            // false means the local file has not yet been matched to an up-to-date remote copy and
            // must be uploaded later.
            Map<String, Boolean> imagesChecked = new HashMap<>();
            for (String image : imageList) {
                imagesChecked.put(image, false);
            }
            // Remote images whose names are not in the local lists; every entry stays false, so
            // all of them are deleted once the database upload has finished.
            Map<com.google.api.services.drive.model.File, Boolean> driveImagesChecked = new HashMap<>();
            // Pages through the remote WebP files ten at a time until Drive returns no next page
            // token.
            do {
                // get next page of items from google drive
                com.google.api.services.drive.Drive.Files.List retrieveRequest = mService.files().list();
                retrieveRequest.setSpaces("appDataFolder");
                retrieveRequest.setQ("mimeType='image/webp'");
                retrieveRequest.setPageSize(10);
                retrieveRequest.setPageToken(pageToken);
                // Requests only the id, name and MD5 of each file, which is all the comparison
                // below needs.
                com.google.api.services.drive.model.FileList result = retrieveRequest.setFields("nextPageToken, files(id, name,md5Checksum)").execute();


                for (com.google.api.services.drive.model.File file : result.getFiles()) {
                    // if file not in local db then it should be deleted from drive
                    if (imagesChecked.get(file.getName()) != null) {
                        // Compares the remote MD5 with the local file of the same name; a match
                        // means the remote copy is current and nothing is sent.
                        boolean fileUpToDate = Md5Verifier.verifyMd5(file.getMd5Checksum(), new File(getExternalFilesDir(null), file.getName()));
                        if (fileUpToDate) {
                            imagesChecked.put(file.getName(), true);
                        } else {
                            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                            fileMetadata.setName(file.getName());
                            fileMetadata.setMimeType("image/webp");
                            File localFile = new File(getExternalFilesDir(null), file.getName());
                            // The remote file is replaced only if the local file exists, but the
                            // name is marked done either way so the upload loop skips it.
                            if (localFile.exists()) {
                                FileContent fileContent = new FileContent("image/webp", localFile);
                                com.google.api.services.drive.model.File fileResult = mService.files().update(file.getId(), fileMetadata, fileContent)
                                        .setFields("id")
                                        .execute();
                                assert (fileResult.getId().equals(file.getId()));
                            }
                            imagesChecked.put(file.getName(), true);
                            if (showNotification) {
                                progress++;
                                // Integer halving of the count, since entries come in image and
                                // thumbnail pairs; progress 7 shows 3.
                                showNotification(getString(R.string.notification_title_data_backup), getString(R.string.notification_message_backing_up_image, progress / 2), false);
                            }
                        }

                    }
                    else {
                        driveImagesChecked.put(file, false);
                    }
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);

            // upload all unprocessed/new images
            for (String image : imagesChecked.keySet()) {
                if (!imagesChecked.get(image)) {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setName(image);
                    // A new file needs appDataFolder as its parent to land in the app-data space;
                    // the update calls omit parents because an existing file keeps them.
                    fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                    fileMetadata.setMimeType("image/webp");
                    File localFile = new File(getExternalFilesDir(null), image);
                    if (localFile.exists()) {
                        FileContent fileContent = new FileContent("image/webp", localFile);
                        mService.files().create(fileMetadata, fileContent)
                                .setFields("id")
                                .execute();
                    }
                    if (showNotification) {
                        progress++;
                        showNotification(getString(R.string.notification_title_data_backup), getString(R.string.notification_message_backing_up_image, progress / 2), false);
                    }
                }
            }


            // BACKUP DATABASE

            // copy database to a temporary file
            File databaseFile = new File(getFilesDir(), "YourCloset.db");
            FileUtils.copyFile(getBaseContext().getDatabasePath("your_closet_db"), databaseFile);

            // try to find existing database backup
            com.google.api.services.drive.Drive.Files.List metaRequest = mService.files().list();
            metaRequest.setSpaces("appDataFolder");
            metaRequest.setQ("mimeType='application/x-sqlite3'");
            metaRequest.setPageSize(10);
            // Reads one page of up to ten database files; the first result becomes the backup to
            // keep.
            com.google.api.services.drive.model.FileList result = metaRequest.setFields("nextPageToken, files(id, name,md5Checksum)").execute();

            // if we haven't found an existing database create new this backup
            if (result.getFiles().size() == 0) {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName("YourCloset.db");
                fileMetadata.setMimeType("application/x-sqlite3");
                fileMetadata.setParents(Collections.singletonList("appDataFolder"));

                FileContent fileContent = new FileContent("application/x-sqlite3", databaseFile);

                mService.files().create(fileMetadata, fileContent)
                        .setFields("id")
                        .execute();
            }

            // overwrite existing database backup
            if (result.getFiles().size() > 0) {
                com.google.api.services.drive.model.File existingDatabase = result.getFiles().get(0);

                // determine if current database backup up to date
                boolean updated = Md5Verifier.verifyMd5(existingDatabase.getMd5Checksum(), databaseFile);
                if (!updated) {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setName("YourCloset.db");
                    fileMetadata.setMimeType("application/x-sqlite3");

                    FileContent fileContent = new FileContent("application/x-sqlite3", databaseFile);
                    mService.files().update(existingDatabase.getId(), fileMetadata, fileContent)
                            .setFields("id")
                            .execute();
                }
            }
            // delete any duplicate backups
            if(result.getFiles().size() > 1){
                // Keeps the first file and deletes the rest; with three results, indexes 1 and 2
                // are deleted, and any entry whose id equals the first is skipped.
                for(int i = 1; i< result.getFiles().size(); i++){
                    com.google.api.services.drive.model.File duplicateDatabase = result.getFiles().get(i);
                    String deletedDatabaseId = duplicateDatabase.getId();
                    if(!deletedDatabaseId.equals(result.getFiles().get(0).getId())) {
                        mService.files().delete(deletedDatabaseId).execute();
                    }
                }
            }

            // Removes the temporary copy once the upload no longer needs it.
            databaseFile.delete();

            // delete all unused images from google drive
            for(com.google.api.services.drive.model.File file: driveImagesChecked.keySet()) {
                if (!driveImagesChecked.get(file)) {
                    mService.files().delete(file.getId()).execute();
                }
            }

            // record the successful backup
            backupMeta.setLastBackupMillis(System.currentTimeMillis());
            backupMeta.setStatus(BackupMeta.BACKUP_SUCCESS);
            BackupHelper.saveMeta(getBaseContext(), backupMeta);
            if(showNotification) {
                showNotification(getString(R.string.notification_title_data_backup), getString(R.string.notification_message_backup_success), true);
            }
        }
        catch(Exception e){
            // Any exception, from Drive calls, file copies or cursors, ends the backup with false;
            // this method does not change the saved status on that path.
            if(showNotification) {
                showNotification(getString(R.string.notification_title_data_backup), getString(R.string.notification_backup_failed), true);
            }
            return false;
        }
        return true;
    }

    /**
     * Runs on the RestoreTask thread and returns a CachedItem with a restore status, an optional
     * message and the names of failed images; the finally block resets the account on every path,
     * including the early returns.
     */
    private CachedItem restoreData(){
        Exception exceptionFound = null;
        int imagesFailed = 0;
        ArrayList<String> failedFilenames = new ArrayList<>();
        try{
            // initialize google drive API
            HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.jackson2.JacksonFactory jsonFactory = com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance();
             // Builds the Drive client with the same credential and root URL as backup.
             com.google.api.services.drive.Drive mService =
                    new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential)
                            .setRootUrl(DriveHelper.driveRootUrl(this))
                            .setApplicationName("Drive API Android Quickstart")
                            .build();

            // check if database backup exists
            com.google.api.services.drive.Drive.Files.List metaRequest = mService.files().list();
            metaRequest.setSpaces("appDataFolder");
            metaRequest.setQ("mimeType='application/x-sqlite3'");
            metaRequest.setPageSize(10);
            com.google.api.services.drive.model.FileList result = metaRequest.setFields("nextPageToken, files(id, name,md5Checksum)").execute();

           List<com.google.api.services.drive.model.File> files = result.getFiles();
            // An empty listing means nothing was ever backed up, so restore ends before touching
            // any local file.
            if (files.size() == 0) {
                showNotification(getString(R.string.notification_title_unable_to_restore), getString(R.string.notification_message_no_backup_found), true);
                return new CachedItem(BackupMeta.RESTORE_FAILED_NO_BACKUP);
            } else {
                // The first listed database file is the one restored; backup deletes the others.
                com.google.api.services.drive.model.File mostRecentDatabase = files.get(0);

                File databaseFile = new File(getFilesDir(), "YourCloset.db");
                // The stream is closed in finally, so a failed download still releases the file.
                FileOutputStream outputStream = new FileOutputStream(databaseFile);
                try {
                    mService.files().get(mostRecentDatabase.getId()).executeMediaAndDownloadTo(outputStream);
                } finally {
                    outputStream.close();
                }

                // Reads the schema version of the downloaded file, then the local one through
                // DatabaseHelper; for example, download 5 against local 4 refuses the restore,
                // because this code cannot open a newer schema.
                SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                int downloadDatabaseVersion = sqLiteDatabase.getVersion();
                sqLiteDatabase.close();
                DatabaseHelper databaseHelper = new DatabaseHelper(this);
                sqLiteDatabase = databaseHelper.getReadableDatabase();
                int localDatabaseVersion= sqLiteDatabase.getVersion();
                databaseHelper.close();

                if (downloadDatabaseVersion > localDatabaseVersion) {
                    showNotification(getString(R.string.notification_title_data_restore), getString(R.string.notification_message_newer_backup_version), true);
                    return new CachedItem(BackupMeta.RESTORE_FAILED_VERSION);
                }


                // Lists the local WebP files; false in the map below means a file has no remote
                // copy yet and is deleted after the download loop.
                String[] images = getExternalFilesDir(null).list(new com.google.common.io.PatternFilenameFilter(".*\\.webp"));

                // download/update any images that are missing/out of date
                Map<String, Boolean> imagesToDownload = new HashMap<>();
                for(String image: images){
                    imagesToDownload.put(image, false);
                }
                String pageToken = null;
                int progress = 0;
                do{
                    com.google.api.services.drive.Drive.Files.List retrieveRequest = mService.files().list();
                    retrieveRequest.setSpaces("appDataFolder");
                    retrieveRequest.setPageToken(pageToken);
                    retrieveRequest.setQ("mimeType='image/webp'");
                    retrieveRequest.setPageSize(10);
                    com.google.api.services.drive.model.FileList mediaResult = retrieveRequest.setFields("nextPageToken, files(id, name,md5Checksum)").execute();

                    for (com.google.api.services.drive.model.File file: mediaResult.getFiles()) {
                        try {
                            File outputFile = new File(getExternalFilesDir(null), file.getName());
                            // Canonical-path check that skips any remote name resolving outside
                            // the external files directory, such as one containing "../".
                            if (!isInDirectory(getExternalFilesDir(null), outputFile)) {
                                continue;
                            }
                            // Three cases: the file is local with a matching MD5 and is kept as
                            // is; it is local but differs and is downloaded over the old copy; it
                            // is not local and is downloaded new.
                            boolean fileFound = imagesToDownload.get(file.getName())!=null;
                            boolean isUpToDate = fileFound && Md5Verifier.verifyMd5(file.getMd5Checksum(), outputFile);
                            if (fileFound) {
                                imagesToDownload.put(file.getName(), true);
                            }
                            if (!isUpToDate) {
                                // download missing or out of date image
                                outputStream = new FileOutputStream(outputFile);
                                try {
                                    mService.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
                                } finally {
                                    outputStream.close();
                                }

                            }
                            // Progress counts every file handled, even those already up to date;
                            // progress 9 shows 4.
                            progress++;
                            showNotification(getString(R.string.notification_title_data_restore), getString(R.string.notification_message_restoring_image, progress / 2), false);
                        }
                        catch (IOException ioe){
                            exceptionFound = ioe;
                            imagesFailed++;
                            failedFilenames.add(file.getName());
                        }
                    }


                    pageToken = mediaResult.getNextPageToken();
                } while (pageToken != null );

                // once we have all images replace database
                FileUtils.copyFile(databaseFile,  getBaseContext().getDatabasePath("your_closet_db"));
                databaseFile.delete();

                showNotification(getString(R.string.notification_title_data_restore), getString(R.string.notification_message_finishing_restore), false);

                // delete any unused images
                for(String image : imagesToDownload.keySet()){
                    if(!imagesToDownload.get(image)){
                        File f = new File(getExternalFilesDir(null), image);
                        f.delete();
                    }
                }

                showNotification(getString(R.string.notification_title_data_restore), getString(R.string.notification_message_restore_success), true);

                resetAccount();
                // When the backup has an older schema than the app, the process is killed, and an
                // alarm about 2000 ms later relaunches MainActivity, so the replaced file is
                // opened anew in a fresh process; otherwise observers of baseUri are told to
                // reload.
                if(downloadDatabaseVersion < localDatabaseVersion) {
                    EventBus.getDefault().post(new CachedItem(BackupMeta.RESTORE_SUCCESS));
                    Intent mStartActivity = new Intent(context, MainActivity.class);
                    int mPendingIntentId = 123456;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                else {
                    getBaseContext().getContentResolver().notifyChange(ClosetContentProvider.baseUri,null);
                    EventBus.getDefault().post(new CachedItem(BackupMeta.RESTORE_SUCCESS));
                }
            }
        }
        catch(Exception e) {
            String message = "";
            CachedItem cachedItem;

            message += imagesFailed + " images could not be restored. \n" +
                    (e.getMessage()!=null?e.getMessage():"Unknown error");
            for(String failedFilename : failedFilenames){
                message += failedFilename!=null? "\n Failed file: " + failedFilename:"";
            }
            cachedItem = new CachedItem(BackupMeta.RESTORE_FAILED, message, failedFilenames);
            showNotification(getString(R.string.notification_title_data_restore), "Failed to restore the data. Please try restoring again", true);
            return cachedItem;
        }
        finally{
            // Clears the restore account after every attempt, so the next restore needs an account
            // name stored again.
            resetAccount();
        }
        // Partial failures still count as RESTORE_SUCCESS, but the message lists how many images
        // failed and their names.
        if(exceptionFound != null && imagesFailed > 0){
            String message = "";

            message += imagesFailed + " images could not be restored. \n" +
                    (exceptionFound.getMessage()!=null?exceptionFound.getMessage():"Unknown error");
            for(String failedFilename : failedFilenames){
                message += failedFilename!=null? "\n Failed file: " + failedFilename:"";
            }
            return new CachedItem(BackupMeta.RESTORE_SUCCESS, message, failedFilenames);
        }
        // With no failures the message stays empty and the name list is empty.
        String message = "";
        if(imagesFailed > 0){
            message += imagesFailed + " images could not be restored";
        }
        return new CachedItem(BackupMeta.RESTORE_SUCCESS, message, failedFilenames);
    }

    /**
     * Appends a separator to the base unless it already ends in one, so "/files" does not match
     * "/files2/x.webp"; canonical paths resolve ".." and links before the comparison.
     */
    private static boolean isInDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * commit writes synchronously, so the cleared name is stored before the task ends;
     * backupAccountName is left as it is.
     */
    private void resetAccount(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("restoreAccountName", null);
        editor.commit();
        credential.setSelectedAccountName(null);
    }


    /**
     * Restores the backup from Google Drive in the background.
     */
    private final class RestoreTask extends AsyncTask {

        /**
         * Returns the CachedItem from restoreData, which onPostExecute posts on the main thread.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return restoreData();
        }

        /**
         * Posts the result of the restore.
         * @param output Result returned by the AsyncTask.
         */
        @Override
        protected void onPostExecute(Object output) {
            // On success restoreData has already posted a RESTORE_SUCCESS item, so this second
            // item carries the message and the failed names; when the process was killed for an
            // older schema, this does not run.
            EventBus.getDefault().post(output);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so subscribers see RESTORE_RUNNING
            // before any Drive call.
            EventBus.getDefault().post(new CachedItem(BackupMeta.RESTORE_RUNNING));
            showNotification(getString(R.string.notification_title_data_restore), getString(R.string.notification_message_restore_started), false);

        }

    }



    /**
     * Wraps backup on a background thread and turns its boolean into EventBus events and, when
     * needed, a notification.
     */
    private final class BackupTask extends AsyncTask{

        /**
         * Passed on to backup to turn progress and result notifications on or off; the failure
         * notification in onPostExecute ignores it.
         */
        boolean showNotification;

        public BackupTask(boolean showNotification){
            this.showNotification = showNotification;
        }

        /**
         * Runs the backup.
         * @param params the backup metadata as first element.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // onStartCommand executes this task with the current BackupMeta as the single
            // parameter.
            BackupMeta backupMeta = (BackupMeta)params[0];
            return backup(backupMeta, showNotification);
        }

        /**
         * Posts the result of the backup.
         * @param output Result returned by the AsyncTask.
         */
        @Override
        protected void onPostExecute(Object output) {
            // Unboxes the Boolean returned by backup.
            boolean success = (boolean)output;
            if(!success){
                // only notify if there has been no successful backup for a week
                EventBus.getDefault().post(new CachedItem(BackupMeta.BACKUP_FAILED_ERROR));
                BackupMeta meta = BackupHelper.loadMeta(getBaseContext());
                long currentTime = System.currentTimeMillis();
                // 604800000 ms is 7 × 24 × 3600 × 1000; a last backup 8 days ago (691200000 ms)
                // triggers the notice, one 3 days ago does not, and -1 means no backup has ever
                // succeeded.
                if(meta.getLastBackupMillis()==-1 || currentTime - meta.getLastBackupMillis() > 604800000L) {
                    showNotification(getString(R.string.notification_title_unable_to_backup), getString(R.string.notification_message_unable_to_backup), true);
                }
            }
            else{
                EventBus.getDefault().post(new CachedItem(BackupMeta.BACKUP_SUCCESS));
            }
        }

        @Override
        protected void onPreExecute() {
            // Posted on the main thread before backup starts, so listeners can show the running
            // state.
            EventBus.getDefault().post(new CachedItem(BackupMeta.BACKUP_RUNNING));
        }

    }

    /**
     * Posts or replaces the single backup/restore notification; finished marks a final message
     * that is dismissed on tap, while progress messages stay.
     */
    final void showNotification(String title, String message, boolean finished){

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getBaseContext(), null)
                        .setSmallIcon(R.drawable.ic_yourcloset_notification);
        builder.setColor(Color.RED);
        builder = builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(finished);
        Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
        // PreferenceActivity reads this extra to open the backup preference fragment directly.
        intent.putExtra(":android:show_fragment", BackupPreferenceFragment.class.getName());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());
        // Adds MainActivity's parent chain under the settings screen, so Back from settings leads
        // into the app.
        stackBuilder.addParentStack(new ComponentName(getBaseContext(), MainActivity.class));

        stackBuilder.addNextIntent(intent);
        if (stackBuilder.getIntentCount() == 0)
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
        Intent[] intents = stackBuilder.getIntents();
        // The flags go on the first intent only, so a tap clears any existing task and rebuilds
        // the stack from its root.
        intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
        // extras on each call.
        builder.setContentIntent(PendingIntent.getActivities(getBaseContext(), 0, intents, PendingIntent.FLAG_UPDATE_CURRENT));

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(100001, builder.build());
    }

}
