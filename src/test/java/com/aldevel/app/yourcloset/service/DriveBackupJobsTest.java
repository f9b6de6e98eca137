package com.aldevel.app.yourcloset.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.AppFixture;
import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.activity.SettingsActivity;
import com.aldevel.app.yourcloset.activity.fragment.BackupPreferenceFragment;
import com.aldevel.app.yourcloset.stubs.drive.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** J31 and J32: backing the closet up to Google Drive (its stand-in) and restoring it. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupJobsTest {
    private static final String ACCOUNT = "closet.owner@gmail.com";

    private DriveServer drive;

    @Before
    public void setUp() throws Exception {
        drive = new DriveServer().start(0);
        Context app = AppFixture.app();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("drive_root_url", drive.rootUrl()).commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(AppFixture.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    @Test
    public void backupSendsNewAndChangedImagesAndTheDatabase() {
        int shirts = AppFixture.categoryId("T-Shirts");
        AppFixture.addItem(shirts, Color.RED);
        AppFixture.addItem(shirts, Color.BLUE);
        MainActivity main = AppFixture.startMain();
        BackupPreferenceFragment backup = openBackupSettings(main);

        tap(backup, "backup_data");
        pickAccount(backup);
        System.out.println(drive.names());
    }

    /** Settings from the navigation, then the "Backup and Restore" header. */
    private static BackupPreferenceFragment openBackupSettings(MainActivity main) {
        AppFixture.tapNav(main, R.id.nav_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = headers.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) list.getItemAtPosition(i);
            if (header.id == R.id.backup_header) {
                list.performItemClick(null, i, header.id);
            }
        }
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(headers).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        for (Fragment f : page.getFragmentManager().getFragments()) {
            if (f instanceof BackupPreferenceFragment) {
                return (BackupPreferenceFragment) f;
            }
        }
        throw new AssertionError("no backup page");
    }

    /** Taps the preference with this key in the page's list. */
    private static void tap(BackupPreferenceFragment page, String key) {
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == page.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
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
