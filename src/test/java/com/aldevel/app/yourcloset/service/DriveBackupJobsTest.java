package com.aldevel.app.yourcloset.service;

import static com.aldevel.app.yourcloset.AppFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.AppFixture;
import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.activity.SettingsActivity;
import com.aldevel.app.yourcloset.activity.fragment.BackupPreferenceFragment;
import com.aldevel.app.yourcloset.image.AccessGuard;
import com.aldevel.app.yourcloset.image.BackupHelper;
import com.aldevel.app.yourcloset.image.DriveHelper;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.BackupMeta;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.servers.DriveServer;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/** J31 and J32: backing the closet up to Google Drive (its stand-in) and restoring it. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupJobsTest {
    private static final String ACCOUNT = "closet.owner@gmail.com";

    private DriveServer drive;
    private ActivityController<SettingsActivity> settings;
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        drive = new DriveServer().start(0);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Context app = AppFixture.app();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("drive_root_url", drive.rootUrl()).commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(AppFixture.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown() {
        settle();
        if (settings != null) {
            settings.pause().stop().destroy(); // leaves no page listening for backup events
        }
        drive.stop();
    }

    @Test
    public void backupSendsNewAndChangedImagesAndTheDatabase() throws Exception {
        int shirts = AppFixture.categoryId("T-Shirts");
        String[] red = images(AppFixture.addItem(shirts, Color.RED));
        int blueId = AppFixture.addItem(shirts, Color.BLUE);
        String[] blue = images(blueId);
        Context app = AppFixture.app();
        MainActivity main = AppFixture.startMain();
        BackupPreferenceFragment backup = openBackupSettings(main);

        // Turning backup on: the account picker, then the Drive check creates the metadata and the daily alarm is set.
        AppFixture.tapPreference(backup, "backup_data");
        pickAccount(backup);
        runTasks();
        assertEquals(Arrays.asList("backup_metadata.json"), drive.names());
        assertTrue(((SwitchPreference) backup.findPreference("backup_data")).isChecked());
        assertEquals(ACCOUNT, backup.findPreference("backup_account").getSummary());
        assertEquals("Waiting for backup", backup.findPreference("backup_data").getSummary());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        drive.takeUploads();

        // Back up now: both items' images and thumbnails and the database go up.
        AppFixture.tapPreference(backup, "backup_now");
        runService();
        assertEquals(new HashSet<>(Arrays.asList(red[0], red[1], blue[0], blue[1], "YourCloset.db")),
                new HashSet<>(drive.takeUploads()));
        assertTrue(backup.findPreference("backup_data").getSummary().toString().startsWith("Last backup: "));

        // The blue item gets a new photo (Replace image saves it as a new file); the daily alarm then sends only that
        // and the database, and drops the old photo from Drive.
        String[] green = {AppFixture.saveImage(Color.GREEN), null};
        green[1] = ImageUtils.createThumbnail(app, green[0]);
        ContentValues cv = new ContentValues();
        cv.put("image_location", green[0]);
        cv.put("thumbnail_location", green[1]);
        app.getContentResolver().update(ClosetContentProvider.itemUri, cv, "_id = ?", new String[]{"" + blueId});
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        runService();
        assertEquals(new HashSet<>(Arrays.asList(green[0], green[1], "YourCloset.db")), new HashSet<>(drive.takeUploads()));
        assertEquals(new HashSet<>(Arrays.asList("backup_metadata.json", red[0], red[1], green[0], green[1], "YourCloset.db")),
                new HashSet<>(drive.names()));
    }

    @Test
    public void restoreBringsBackTheBackedUpClosetAndDropsWhatItLacks() throws Exception {
        int shirts = AppFixture.categoryId("T-Shirts");
        String[] red = images(AppFixture.addItem(shirts, Color.RED));
        String[] blue = images(AppFixture.addItem(shirts, Color.BLUE));
        BackupPreferenceFragment backup = openBackupSettings(AppFixture.startMain());
        AppFixture.tapPreference(backup, "backup_data");
        pickAccount(backup);
        runTasks();
        AppFixture.tapPreference(backup, "backup_now");
        runService();

        // The closet is emptied (rows and files gone), then a new item comes that the backup does not hold.
        Context app = AppFixture.app();
        app.getContentResolver().delete(ClosetContentProvider.itemUri, null, null);
        for (File f : app.getExternalFilesDir(null).listFiles()) {
            assertTrue(f.delete());
        }
        String[] yellow = images(AppFixture.addItem(shirts, Color.YELLOW));

        // Restore is offered once automatic backup is off; it asks for the account each time.
        AppFixture.tapPreference(backup, "backup_data");
        assertTrue(backup.findPreference("restore").isEnabled());
        restore(backup);
        runService();

        assertEquals("Restore successful", backup.findPreference("restore").getSummary());
        Cursor c = app.getContentResolver().query(ClosetContentProvider.itemUri,
                new String[]{"image_location", "thumbnail_location"}, null, null, "_id");
        assertEquals(2, c.getCount());
        for (String[] item : new String[][]{red, blue}) {
            c.moveToNext();
            assertEquals(Arrays.asList(item), Arrays.asList(c.getString(0), c.getString(1)));
            assertTrue(AppFixture.file(item[0]).length() > 0);
            assertTrue(AppFixture.file(item[1]).length() > 0);
        }
        c.close();
        assertFalse(AppFixture.file(yellow[0]).exists());
        assertFalse(AppFixture.file(yellow[1]).exists());

        // Backup turned on again asks for its own account; the one picked for the restore is not taken.
        AppFixture.tapPreference(backup, "backup_data");
        pickAccount(backup);
        runTasks();
        assertEquals(ACCOUNT, PreferenceManager.getDefaultSharedPreferences(app).getString("backupAccountName", null));
    }

    /** J32: leaving the page while restore still looks for the backup on Drive: its answer is dropped. */
    @Test
    public void leavingWhileRestoreLooksForTheBackupStartsNothing() {
        BackupPreferenceFragment backup = openBackupSettings(AppFixture.startMain());
        AppFixture.tapPreference(backup, "backup_data");
        pickAccount(backup);
        runTasks();
        AppFixture.tapPreference(backup, "backup_data");
        AppFixture.tapPreference(backup, "restore");
        AppFixture.confirm();
        pickAccount(backup);
        settings.pause().stop().destroy();
        settings = null;
        runTasks();
        assertNull(shadowOf(AppFixture.app()).getNextStartedService());
    }

    /** J31: turning backup on while access is refused leaves the switch off. */
    @Test
    public void backupSwitchStaysOffWhenAccessIsRefused() throws Exception {
        BackupPreferenceFragment backup = openBackupSettings(AppFixture.startMain());
        java.lang.reflect.Field allowed = AccessGuard.class.getDeclaredField("allowed");
        allowed.setAccessible(true);
        allowed.setBoolean(null, false);
        try {
            AppFixture.tapPreference(backup, "backup_data");
        } finally {
            allowed.setBoolean(null, true);
        }
        assertFalse(((SwitchPreference) backup.findPreference("backup_data")).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(AppFixture.app()).getBoolean("backup_data", false));
    }

    @Test
    public void restoreRefusesMissingAndNewerBackupsAndBackupStopsAtAnotherPhonesBackup() throws Exception {
        Context app = AppFixture.app();
        AppFixture.addItem(AppFixture.categoryId("Jeans"), Color.BLUE);
        BackupPreferenceFragment backup = openBackupSettings(AppFixture.startMain());

        // Nothing on Drive yet: restore tells so.
        restore(backup);
        assertEquals("No backup found", AppFixture.dialogTitle());
        assertEquals("No backup available", backup.findPreference("restore").getSummary());

        // A newer app (schema 15) backs up; this app (schema 14) refuses to restore that, keeping its data.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("your_closet_db").getPath(), null, 0);
        db.setVersion(15);
        AppFixture.tapPreference(backup, "backup_data");
        pickAccount(backup);
        runTasks();
        AppFixture.tapPreference(backup, "backup_now");
        runService();
        db.setVersion(14);
        db.close();
        AppFixture.tapPreference(backup, "backup_data");
        restore(backup);
        runService();
        assertEquals("Update App", AppFixture.dialogTitle());
        assertEquals("The backup needs a newer version of the app", backup.findPreference("restore").getSummary());
        assertEquals(1, AppFixture.count(ClosetContentProvider.itemUri, null));

        // On a new phone (no local backup metadata) turning backup on finds the other phone's backup and stays off.
        assertTrue(BackupHelper.getBackupFile(app).delete());
        AppFixture.tapPreference(backup, "backup_data");
        pickAccount(backup);
        runTasks();
        assertEquals("Backup Found", AppFixture.dialogTitle());
        assertFalse(((SwitchPreference) backup.findPreference("backup_data")).isChecked());
    }

    @Test
    public void backupAdoptsABackupMadeBeforeDeviceIds() throws Exception {
        String[] red = images(AppFixture.addItem(AppFixture.categoryId("T-Shirts"), Color.RED));
        Context app = AppFixture.app();
        BackupPreferenceFragment backup = openBackupSettings(AppFixture.startMain());
        AppFixture.tapPreference(backup, "backup_data");
        pickAccount(backup);
        runTasks();
        drive.takeUploads();

        // The metadata on the phone and on Drive as an app from before device ids wrote it.
        BackupHelper.saveMeta(app, new BackupMeta());
        GoogleAccountCredential account = GoogleAccountCredential.usingOAuth2(app, Arrays.asList(DriveScopes.DRIVE_APPDATA));
        DriveHelper.uploadBackupMeta(new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(),
                account.setSelectedAccountName(ACCOUNT)).setRootUrl(drive.rootUrl()).build(), app);
        drive.takeUploads();

        // Back up now: this phone takes the backup over with a new id and sends its images and database.
        AppFixture.tapPreference(backup, "backup_now");
        runService();
        assertEquals(new HashSet<>(Arrays.asList("backup_metadata.json", red[0], red[1], "YourCloset.db")),
                new HashSet<>(drive.takeUploads()));
        assertNotNull(BackupHelper.loadMeta(app).getDeviceId());
        assertTrue(backup.findPreference("backup_data").getSummary().toString().startsWith("Last backup: "));
    }

    /** Restore, "Yes", the account. */
    private void restore(BackupPreferenceFragment backup) {
        AppFixture.tapPreference(backup, "restore");
        AppFixture.confirm();
        pickAccount(backup);
        runTasks();
    }

    /** Image and thumbnail file names of an item. */
    private static String[] images(int itemId) {
        return AppFixture.itemColumns(itemId, "image_location", "thumbnail_location");
    }

    /** Runs the app's AsyncTask work (its Drive calls) and what it posts back, until none is left. */
    private void runTasks() {
        do {
            tasks.runAll();
            ShadowLooper.idleMainLooper();
        } while (tasks.hasQueuedTasks());
    }

    /** The system's part for a started service: runs the start request GDRBackupService got, then its task. */
    private void runService() {
        Intent request = shadowOf(AppFixture.app()).getNextStartedService();
        assertEquals(GDRBackupService.class.getName(), request.getComponent().getClassName());
        Robolectric.buildService(GDRBackupService.class, request).create().startCommand(0, 1);
        runTasks();
    }

    /** Settings from the navigation, then the "Backup and Restore" header. */
    private BackupPreferenceFragment openBackupSettings(MainActivity main) {
        settings = AppFixture.openSettings(main, R.id.backup_header);
        return AppFixture.settingsPage(settings.get(), BackupPreferenceFragment.class);
    }

    /** Answers the account picker the page opened, as the user picking the Google account would. */
    private static void pickAccount(BackupPreferenceFragment page) {
        Activity activity = page.getActivity();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }
}
