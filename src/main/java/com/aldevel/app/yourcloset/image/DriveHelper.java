/*
 * Talks to Google Drive's hidden appDataFolder to fetch and update the backup metadata JSON, and
 * checks whether Play services and a network are usable. readBackupMeta and uploadBackupMeta run
 * the same search for a JSON file named backup_metadata.json and act only on the first match, so
 * both touch the same remote file. The upload sends the local file from
 * BackupHelper.getBackupFile, so the local copy should be written with BackupHelper.saveMeta
 * before uploading.
 */
package com.aldevel.app.yourcloset.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;
import com.aldevel.app.yourcloset.model.BackupMeta;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

final public class DriveHelper {
    /**
     * Where the Drive client sends its requests: the "drive_root_url" setting, by default Drive's own address.
     */
    public static String driveRootUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("drive_root_url", Drive.DEFAULT_ROOT_URL);
    }

    /**
     * Returns null when the search finds no matching file; network or API failures reach the
     * caller as IOException.
     */
    public static BackupMeta readBackupMeta(Drive driveService) throws IOException {
        Drive.Files.List request;

        request = driveService.files().list();
        request.setSpaces("appDataFolder");
        request.setQ("(mimeType='application/json' and name='backup_metadata.json')");
        request.setPageSize(10);

        File fileData;
        FileList result;

        // Only id and name are requested for each file; at most ten results come back and only the
        // first is used.
        result = request.setFields("nextPageToken, files(id, name)").execute();
        List<File> files = result.getFiles();

        if (files != null && files.size() > 0) {
            fileData = files.get(0);
            if (fileData != null) {
                InputStream stream;
                BackupMeta backupMetadata;
                Gson gson;

                stream = driveService.files().get(fileData.getId()).executeMediaAsInputStream();
                gson = new Gson();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder json = new StringBuilder();

                String line;
                try {
                    while ((line = reader.readLine()) != null) json.append(line);
                } finally {
                    // Closing the media stream in finally releases the HTTP response even when
                    // reading throws.
                    stream.close();
                }

                backupMetadata = gson.fromJson(json.toString(), BackupMeta.class);
                return(backupMetadata);
            }
        }
        return(null);
    }

    public static void uploadBackupMeta(Drive driveService, Context context) throws IOException {
        Drive.Files.List request;

        request = driveService.files().list();
        request.setSpaces("appDataFolder");
        request.setQ("(mimeType='application/json' and name='backup_metadata.json')");
        request.setPageSize(10);

        File fileData;
        FileList result;

        result = request.setFields("nextPageToken, files(id, name)").execute();
        List<File> files = result.getFiles();

        fileData = null;
        if (files != null && files.size() > 0) {
            fileData = files.get(0);
        }

        // Only an existing remote file is updated; when the search finds none, nothing is uploaded
        // and no error is raised.
        if (fileData != null && fileData.getId() != null) {
            File content;
            FileContent fileContent;
            Drive.Files.Update updateFile;

            content = new File();
            content.setName("backup_metadata.json");
            content.setMimeType("application/json");

            fileContent = new FileContent("application/json", BackupHelper.getBackupFile(context));
            updateFile = driveService.files().update(fileData.getId(), content, fileContent);
            // Only the file id is asked back, which keeps the response small.
            updateFile.setFields("id").execute();
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);

        // Any status other than SUCCESS, including ones the user could resolve by updating, counts
        // as unavailable.
        if (status != ConnectionResult.SUCCESS) {
            return(false);
        }
        return(true);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager;
        NetworkInfo networkInfo;

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so both cases report offline.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return(false);
        }
        return(true);
    }
}
