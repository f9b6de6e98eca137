/*
 * Drives the backup and restore settings screen. A switch turns Drive backup on or off, and the
 * "backup now" and "restore" entries hand the work to GDRBackupService. Turning backup on runs
 * startBackup, which checks one step at a time: Play services, then an account (asking for
 * GET_ACCOUNTS and showing the account picker when needed), then the network. It then starts a
 * BackupTask that compares the metadata on Drive with the local metadata. Restore follows the same
 * chain through startRestore and RestoreTask. Each step that leaves the fragment carries a request
 * code, and onActivityResult or onPermissionsGranted uses that code to resume the matching flow;
 * one credential serves both flows, so its selected account is reset when switching between them.
 * While the fragment is started, status from the service arrives as CachedItem events on the event
 * bus and updates the summaries.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model2.CachedItem;
import com.aldevel.app.yourcloset.model.BackupMeta;
import com.aldevel.app.yourcloset.receiver.BackupAlarmReceiver;
import com.aldevel.app.yourcloset.service.GDRBackupService;
import com.aldevel.app.yourcloset.image.AccessGuard;
import com.aldevel.app.yourcloset.image.BackupHelper;
import com.aldevel.app.yourcloset.image.DriveHelper;
import com.aldevel.app.yourcloset.image.ErrorReporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class BackupPreferenceFragment extends PreferenceFragment
        implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

    /**
     * Request codes keep the backup and restore flows apart. The Play services dialog, the account
     * picker, the permission request and the consent screen are shared steps, and their results
     * must resume the flow that started them.
     */
    private static final int REQUEST_ACCOUNT_PICKER_BACKUP_DATA = 1000;
    private static final int REQUEST_AUTHORIZATION_BACKUP_DATA = 1001;
    private static final int REQUEST_GOOGLE_PLAY_CONNECTION_AVAILABILITY = 1002;
    private static final int REQUEST_PERMISSION_GET_BACKUP_ACCOUNT = 1003;
    private static final int REQUEST_ACCOUNT_PICKER_RESTORE_DATA = 1004;
    private static final int REQUEST_AUTHORIZATION_RESTORE_DATA = 1005;
    private static final int REQUEST_GOOGLE_PLAY_CONNECTION_AVAILABILITY_RESTORE = 1006;
    private static final int REQUEST_PERMISSION_GET_RESTORE_ACCOUNT = 1007;

    /**
     * Keys in the fragment's shared preferences that hold the chosen account for each flow. When a
     * name is stored, chooseBackupAccount or chooseRestoreAccount uses it and skips the account
     * picker.
     */
    private static final String PREF_BACKUP_ACCOUNT_NAME = "backupAccountName";
    private static final String PREF_RESTORE_ACCOUNT_NAME = "restoreAccountName";

    // Status codes carried by backup events and reported by GDRBackupService.
    private static final int BACKUP_DATA_STARTED = 1;
    /**
     * These values must match the statuses GDRBackupService sends in CachedItem.status and returns
     * from getTaskStatus.
     */
    private static final int BACKUP_AUTO_FAILED_RECENT = 5;
    private static final int RESTORE_DATA_SUCCESSFUL = 6;
    private static final int RESTORE_DATA_FAILED = 7;
    private static final int RESTORE_DATA_STARTED = 8;
    /**
     * When the backup on Drive needs a newer app, onBackupEvent shows an update dialog and sets
     * the restore summary.
     */
    private static final int BACKUP_RESTORE_VERSION_ALERT = 9;
    private static final int BACKUP_RESTORE_OTHER_ERROR = 10;

    /**
     * OAuth scope limited to the Drive app data folder, which is where BackupTask writes
     * backup_metadata.json under the parent appDataFolder.
     */
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/drive.appdata" };
    /**
     * Shared by every BackupTask and RestoreTask. Its selected account name decides which account
     * the Drive calls use, and a null name sends startBackup or startRestore to account selection.
     */
    com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;
    /**
     * Created once in onCreate and hidden there. Each BackupTask shows it in onPreExecute and
     * hides it when it finishes; onPause dismisses it.
     */
    ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;

    /**
     * Handles the backup switch. Turning it on, when AccessGuard.requireAccess allows it, makes
     * sure local metadata with a device id exists and starts the backup chain. Every other case
     * turns backup off and returns false, so the framework does not store the new value. onCreate
     * also calls this listener directly with the stored value.
     */
    private Preference.OnPreferenceChangeListener backupSwitchListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if ("backup_data".equals(preference.getKey())) {
                boolean b = (Boolean) value;
                // When AccessGuard.requireAccess returns false, a true value falls into the
                // disable branch as well, so the switch cannot be turned on without access.
                if (b && AccessGuard.requireAccess(getActivity())) {

                    BackupMeta meta = BackupHelper.loadMeta(getActivity());
                    // BackupTask compares this device id with the one stored on Drive, so the
                    // local metadata must carry an id before the first backup.
                    if(meta == null || meta.getDeviceId() == null) {
                        BackupHelper.createMeta(getActivity());
                    }
                    // A restore may have left its account here; startBackup then takes the backup one.
                    credential.setSelectedAccountName((String) null);

                    preference.setSummary(R.string.pref_summary_backup_enabled);
                    // The selection was cleared just above, so the account summary stays empty
                    // until BackupTask succeeds and fills it in.
                    findPreference("backup_account").setSummary(credential.getSelectedAccountName());
                    // Restore is disabled while backup is on and enabled again in the off branch.
                    findPreference("restore").setEnabled(false);
                    startBackup();
                } else {
                    // Forgets the stored backup account, so the next time backup is turned on the
                    // picker appears again unless an account gets chosen another way.
                    clearBackupAccount();

                    preference.setSummary(R.string.pref_summary_backup_disabled);
                    findPreference("restore").setEnabled(true);
                    // Turning backup off also stops scheduled automatic backups; onPostExecute
                    // schedules the alarm again after the next successful enable.
                    BackupHelper.cancelBackupAlarm(getActivity());
                    ((SwitchPreference) preference).setChecked(false);
                    return false;
                }

            } else {
                // Any other preference that uses this listener shows its new value as its summary.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be persisted. The disable path also unchecks the
            // switch directly and returns false, so the access-refused case is not checked again.
            return true;
        }

    };

    /**
     * Shows Google's error dialog only when the user can resolve the Play services problem. The
     * value is the request code that onActivityResult receives, and it decides whether backup or
     * restore resumes. An error the user cannot resolve shows nothing, and the flow stops here.
     */
    private void checkPlayServices(int value) {
        com.google.android.gms.common.GoogleApiAvailability availability =
                com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(getActivity());

        if (availability.isUserResolvableError(code)) {
            showErrorDialog(code, value);
        }
    }

    /**
     * Checks one prerequisite per call. A step that leaves the fragment (error dialog, picker,
     * permission request) ends the call, and that step's result calls startBackup again, so the
     * chain repeats until BackupTask starts or a step fails. Without network, only a toast appears
     * and the switch keeps its state.
     */
    final void startBackup() {
        if (!DriveHelper.isPlayServicesAvailable(getActivity())) {
            checkPlayServices(REQUEST_GOOGLE_PLAY_CONNECTION_AVAILABILITY);
        } else if (credential.getSelectedAccountName() == null) {
            chooseBackupAccount();
        } else if (!DriveHelper.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.toast_message_not_internet, Toast.LENGTH_LONG).show();
        } else {
            // With overwrite set to false, an existing backup from another device is reported to
            // the user instead of being replaced.
            new BackupTask(credential, false).execute();
        }
    }

    /**
     * Same step-by-step chain as startBackup, with the restore request codes. It ends in
     * RestoreTask, which only checks that a backup exists before handing the restore to the
     * service.
     */
    private void startRestore() {
        if (!DriveHelper.isPlayServicesAvailable(getActivity())) {
            checkPlayServices(REQUEST_GOOGLE_PLAY_CONNECTION_AVAILABILITY_RESTORE);
        } else if (credential.getSelectedAccountName() == null) {
            chooseRestoreAccount();
        } else if (!DriveHelper.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.toast_message_not_internet, Toast.LENGTH_LONG).show();
        } else {
            new RestoreTask(credential).execute();
        }
    }

    /**
     * Used when the user backs out of a step of the backup chain. Unlike the off branch of the
     * switch listener, it leaves the stored account and the alarm untouched.
     */
    private void disableBackupSwitch() {
        SwitchPreference backupSwitch = (SwitchPreference)findPreference("backup_data");
        if(backupSwitch != null) {
            backupSwitch.setChecked(false);
            backupSwitch.setSummary(R.string.pref_summary_backup_disabled);
        }
    }

    /**
     * Needs GET_ACCOUNTS. A stored backup account is reused without showing the picker. Without
     * the permission, the request goes out under REQUEST_PERMISSION_GET_BACKUP_ACCOUNT, and a
     * grant leads back here through onPermissionsGranted.
     */
    private void chooseBackupAccount() {
        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS})) {
            String accountName = getPreferenceManager().getSharedPreferences()
                    .getString(PREF_BACKUP_ACCOUNT_NAME, null);
            if (accountName != null) {
                // With the stored name set on the credential, the account check in startBackup
                // passes, and the chain moves on to the network check.
                credential.setSelectedAccountName(accountName);
                startBackup();
            } else {
                Intent intent = credential.newChooseAccountIntent();
                // The chosen name comes back in onActivityResult under
                // REQUEST_ACCOUNT_PICKER_BACKUP_DATA, where it is stored and the chain resumes.
                startActivityForResult(intent, REQUEST_ACCOUNT_PICKER_BACKUP_DATA);
            }
        } else {
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale_google_account),
                    REQUEST_PERMISSION_GET_BACKUP_ACCOUNT, Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Mirrors chooseBackupAccount with the restore key and request codes. When a restore starts
     * from the restore entry, clearRestoreAccount runs first, so the stored restore name is
     * removed before this method reads it.
     */
    private void chooseRestoreAccount() {
        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS})) {
            String accountName = getPreferenceManager().getSharedPreferences()
                    .getString(PREF_RESTORE_ACCOUNT_NAME, null);
            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
                startRestore();
            } else {
                Intent intent = credential.newChooseAccountIntent();
                startActivityForResult(intent, REQUEST_ACCOUNT_PICKER_RESTORE_DATA);
            }
        } else {
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale_google_account),
                    REQUEST_PERMISSION_GET_RESTORE_ACCOUNT, Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Writing null under the key removes it, so chooseBackupAccount falls back to the picker. The
     * method also clears the credential's account and the account summary; apply saves in the
     * background.
     */
    final void clearBackupAccount() {
        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
        editor.putString(PREF_BACKUP_ACCOUNT_NAME, null);
        editor.apply();
        credential.setSelectedAccountName(null);
        findPreference("backup_account").setSummary(null);
    }

    // Called once a requested account permission has been granted.
    @Override
    public final void onPermissionsGranted(int requestCode, List<String> perms) {
        // The request code tells which flow asked for the permission. The grant resumes that
        // flow's account selection, which now finds the permission and goes on to the stored name
        // or the picker.
        if(requestCode == REQUEST_PERMISSION_GET_RESTORE_ACCOUNT) {
            chooseRestoreAccount();
        } else if(requestCode == REQUEST_PERMISSION_GET_BACKUP_ACCOUNT) {
            chooseBackupAccount();
        }
    }

    /**
     * The target is passed back to onActivityResult when the dialog's resolution finishes; a
     * cancel listener of null means cancelling the dialog triggers no callback.
     */
    final void showErrorDialog(int code, final int target) {
        com.google.android.gms.common.GoogleApiAvailability availability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        Dialog dialog = availability.getErrorDialog(getActivity(), code, target,
                (DialogInterface.OnCancelListener) null);
        dialog.show();
    }

    /**
     * Unlike clearBackupAccount, this method uses the default shared preferences and commit, which
     * writes synchronously. RestoreTask also calls it from its background thread when Drive holds
     * no backup metadata.
     */
    final void clearRestoreAccount() {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).edit();
        editor.putString(PREF_RESTORE_ACCOUNT_NAME, null);
        editor.commit();
        credential.setSelectedAccountName(null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case resumes the flow that left the fragment. In the backup flow, a failed or
        // cancelled step unchecks the switch through disableBackupSwitch; in the restore flow, the
        // same outcome simply ends the flow with no change on screen.
        switch(requestCode) {
            case REQUEST_GOOGLE_PLAY_CONNECTION_AVAILABILITY:
                if (resultCode != Activity.RESULT_OK) {
                    disableBackupSwitch();
                } else {
                    startBackup();
                }
                break;
            case REQUEST_GOOGLE_PLAY_CONNECTION_AVAILABILITY_RESTORE:
                if (resultCode == Activity.RESULT_OK) {
                    startRestore();
                }
                break;

            case REQUEST_ACCOUNT_PICKER_BACKUP_DATA:
                // A cancelled picker can return no data or no extras, so both are checked before
                // the account name is read; any missing piece turns the switch off.
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SharedPreferences settings =
                                getPreferenceManager().getSharedPreferences();
                        SharedPreferences.Editor editor = settings.edit();
                        // Storing the name lets a later enable reuse it without the picker.
                        editor.putString(PREF_BACKUP_ACCOUNT_NAME, accountName);
                        editor.apply();
                        // With the account now set, startBackup skips selection and goes on to the
                        // network check and BackupTask.
                        credential.setSelectedAccountName(accountName);
                        startBackup();
                    } else {
                        disableBackupSwitch();
                    }
                } else {
                    disableBackupSwitch();
                }
                break;
            case REQUEST_ACCOUNT_PICKER_RESTORE_DATA:
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // A missing name in the restore flow ends it quietly; nothing is stored and no
                    // summary changes.
                    if (accountName != null) {
                        SharedPreferences settings =
                                getPreferenceManager().getSharedPreferences();
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_RESTORE_ACCOUNT_NAME, accountName);
                        editor.apply();
                        credential.setSelectedAccountName(accountName);
                        startRestore();
                    }
                }
                break;

            // Reached after the user answers the consent screen opened from
            // BackupTask.onCancelled. A success reruns the whole chain, which starts a new
            // BackupTask with the same account.
            case REQUEST_AUTHORIZATION_BACKUP_DATA:
                if (resultCode == Activity.RESULT_OK) {
                    startBackup();
                } else {
                    disableBackupSwitch();
                }
                break;
            case REQUEST_AUTHORIZATION_RESTORE_DATA:
                if (resultCode == Activity.RESULT_OK) {
                    startRestore();
                }
                break;
        }
    }

    /**
     * Runs on the main thread and only between onStart and onStop. CachedItem.status carries one of
     * the status codes above, and message carries the error text sent by email. A null event matches
     * no branch.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackupEvent(CachedItem event) {

        // Status 0 and BACKUP_AUTO_FAILED_RECENT both show the last backup time, or the waiting
        // message when the metadata has no positive time. For example, a lastBackupMillis of 0, or
        // the -1 that BackupTask writes, keeps the waiting text.
        if(event != null && (event.status == 0 || event.status == BACKUP_AUTO_FAILED_RECENT)) {
            String message = getString(R.string.preference_summary_waiting_for_backup);

            BackupMeta meta = BackupHelper.loadMeta(getActivity());
            if(meta != null && meta.getLastBackupMillis() > 0) {
                // The pattern uses the default locale. A time in March at 14:05 shows as, for
                // example, "Mar 07, 2024 14:05" after the last-backup label.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
                Date lastBackup = new Date(meta.getLastBackupMillis());
                message = getString(R.string.preference_summary_last_backup) + sdf.format(lastBackup);
            }

            findPreference("backup_data").setSummary(message);
        } else if(event != null && event.status == BACKUP_DATA_STARTED) {
            findPreference("backup_data").setSummary(getString(R.string.preference_summary_backing_up));
        } else if(event != null && event.status == RESTORE_DATA_STARTED) {
            findPreference("restore").setSummary(getString(R.string.preference_summary_restoring));
        } else if(event != null && event.status == RESTORE_DATA_FAILED) {

            findPreference("restore").setSummary(R.string.preference_summary_restore_failed);
            // The dialog that offers to send the error by email appears only when the service
            // supplied error text; otherwise only the summary changes.
            if(event.message != null) {
                new android.support.v7.app.AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_titie_restore_failed)
                        .setMessage(R.string.dialog_message_send_error)
                        .setPositiveButton(R.string.dialog_button_send, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ErrorReporter.sendErrorEmail(
                                        getActivity(),
                                        getString(R.string.preference_email_failed_restore),
                                        event.message
                                );
                            }
                        })
                        .setNegativeButton(R.string.dialog_button_ignore, null)
                        .create().show();
            }

        } else if(event != null && event.status == RESTORE_DATA_SUCCESSFUL) {
            findPreference("restore").setSummary(R.string.preference_summary_restore_successful);
        } else if(event != null && event.status == BACKUP_RESTORE_OTHER_ERROR) {
            // The no-backup dialog title string also serves as the restore summary here.
            findPreference("restore").setSummary(getString(R.string.dialog_title_no_backup_found));
            new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_title_no_backup_found)
                    .setMessage(R.string.dialog_message_no_backup_found)
                    .setPositiveButton(R.string.dialog_button_ok, null)
                    .create().show();
        } else if(event != null && event.status == BACKUP_RESTORE_VERSION_ALERT) {
            findPreference("restore")
                    .setSummary(R.string.preference_summary_backup_new_version);
            new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_titie_update_app)
                    .setMessage(R.string.dialog_message_update_app)
                    .setPositiveButton(R.string.dialog_button_ok, null)
                    .create().show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference XML must load before the findPreference calls below, which return null
        // for keys that are not yet added.
        addPreferencesFromResource(R.xml.pref_backup_sync);

        setHasOptionsMenu(true);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_message_connect_drive));
        // Built once and reused by every BackupTask; it stays hidden until a task starts.
        progressDialog.hide();

        analytics = FirebaseAnalytics.getInstance(getActivity());

        // Built from the application context with the single scope. No account is selected until
        // the switch flow, a stored name or the picker sets one.
        credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(
                getActivity().getApplicationContext(), Arrays.asList(SCOPES));
        // Sets the back-off policy the credential uses between retries when getting a token fails.
        credential.setBackOff(new com.google.api.client.util.ExponentialBackOff());

        Preference backupNow = findPreference("backup_now");
        if (backupNow != null) {
            backupNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Bundle bundle = new Bundle();
                    bundle.putString("content_type", "backup");
                    bundle.putString("item_id", "backup_now");
                    analytics.logEvent("select_content", bundle);

                    // A tap starts the service only when AccessGuard.requireAccess allows it. The
                    // service runs the backup with a notification, and the switch state is not
                    // checked here.
                    if(AccessGuard.requireAccess(getActivity())) {
                        Intent intent = new Intent(getActivity(), GDRBackupService.class);
                        intent.putExtra("backup_restore_action", "backup");
                        intent.putExtra("show_notification", true);
                        getActivity().startService(intent);
                    }

                    // Returning false reports the click as not consumed by this listener.
                    return false;
                }
            });
        }
        Preference restoreNow = findPreference("restore");
        if(restoreNow != null) {
            restoreNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Bundle bundle = new Bundle();
                    bundle.putString("content_type", "backup");
                    bundle.putString("item_id", "restore");
                    analytics.logEvent("select_content", bundle);

                    if(AccessGuard.requireAccess(getActivity())) {
                        new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dialog_title_confirm_restore)
                                .setMessage(R.string.dialog_message_confirm_restore)
                                .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the stored restore account and the credential
                                        // makes startRestore ask for an account each time, instead
                                        // of reusing one left by the backup flow.
                                        clearRestoreAccount();
                                        startRestore();
                                    }
                                })
                                .setNegativeButton(R.string.dialog_button_no, null).create().show();


                    }

                    return false;
                }
            });
        }

        // The listener is attached first and then called once by hand with the stored value. This
        // makes the summaries, the restore entry and the backup chain match the saved switch state
        // when the screen opens.
        Preference backupData = findPreference("backup_data");
        backupData.setOnPreferenceChangeListener(backupSwitchListener);


        if(backupData instanceof SwitchPreference) {
            // A stored true value reruns the backup chain on every creation, which checks the
            // Drive metadata again. A stored false clears the backup account and cancels the
            // alarm. The listener's return value is ignored here.
            backupSwitchListener.onPreferenceChange(backupData,
                    PreferenceManager.getDefaultSharedPreferences(
                            backupData.getContext())
                            .getBoolean(backupData.getKey(), false));
        }

        // The service status is read once here because events posted before registration in
        // onStart never reach onBackupEvent, so a backup or restore already running would
        // otherwise show no progress summary.
        if(GDRBackupService.getTaskStatus() == BACKUP_DATA_STARTED) {
            findPreference("backup_data").setSummary(R.string.preference_summary_backing_up);
        } else if(GDRBackupService.getTaskStatus() == RESTORE_DATA_STARTED) {
            findPreference("restore").setSummary(R.string.preference_summary_restoring);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing keeps the dialog from staying on screen after the fragment is paused; a task
        // still running calls hide on it again when it ends.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sorts the results into granted and denied. If anything was granted, onPermissionsGranted resumes
     * the account flow that asked for it. A denial alone ends the flow.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();

        // grantResults is read at the same index as permissions, so the two arrays are paired by
        // position.
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else {
                denied.add(perm);
            }
        }

        if (!granted.isEmpty()) {
            if (this instanceof pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks) {
                onPermissionsGranted(requestCode, granted);
            }
        }

        if (!denied.isEmpty()) {
        }

        if (!granted.isEmpty() && denied.isEmpty()) {
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limit delivery of CachedItem events to the
        // time the fragment is started; onStop unregisters before calling super.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Decides on a background thread whether this device may own the Drive backup; on success it
     * turns the switch on and schedules the alarm. With overwrite set to true, the device-id
     * comparison is skipped. The result is true when backup may go ahead, false when another
     * device's backup was found, and null after an exception, which onCancelled handles.
     */
    final class BackupTask
            extends AsyncTask<Void, Void, Boolean> {
        private com.google.api.services.drive.Drive driveService = null;
        private Exception exception = null;
        private boolean overwrite = false;

        public BackupTask(
                com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential, boolean overwrite) {
            this.overwrite = overwrite;
            com.google.api.client.http.HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.jackson2.JacksonFactory jsonFactory = com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance();
            // The Drive client is built on the calling thread from the shared credential, with its
            // root URL taken from DriveHelper.driveRootUrl.
            driveService = new com.google.api.services.drive.Drive.Builder( transport, jsonFactory, credential)
                    .setRootUrl(DriveHelper.driveRootUrl(getActivity()))
                    .setApplicationName("Drive API Android Quickstart")
                    .build();
        }

        @Override
        protected final void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            try {
                BackupMeta backupMeta =
                        DriveHelper.readBackupMeta(driveService);
                BackupMeta localBackupMeta =
                        BackupHelper.loadMeta(getActivity());

                // With no metadata on Drive, the local last-backup time is reset to -1 and saved,
                // and the local backup file is then uploaded as backup_metadata.json into
                // appDataFolder, asking only for the new file's id back.
                if (backupMeta == null) {
                    localBackupMeta.setLastBackupMillis(-1);
                    BackupHelper.saveMeta(getActivity(), localBackupMeta);

                    // Create the metadata file in the app data folder on Drive.
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setName("backup_metadata.json");
                    fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                    fileMetadata.setMimeType("application/json");
                    com.google.api.client.http.FileContent content = new com.google.api.client.http.FileContent("application/json",
                            BackupHelper.getBackupFile(getActivity()));
                    driveService.files().create(fileMetadata, content).setFields("id").execute();
                    return true;
                } else if (backupMeta.getDeviceId() != null && !overwrite) {

                    // A different id means the backup belongs to another device. False goes back,
                    // and onPostExecute offers to change the account or overwrite.
                    if (!localBackupMeta.getDeviceId().equals(backupMeta.getDeviceId())) {

                        localBackupMeta.setLastBackupMillis(-1);
                        BackupHelper.saveMeta(getActivity(), localBackupMeta);
                        return false;
                    } else {
                        // For the same device, the local metadata is saved as loaded, so its
                        // last-backup time is kept.
                        BackupHelper.saveMeta(getActivity(), localBackupMeta);
                        return true;
                    }
                } else {
                    // Reached with overwrite, or when the Drive metadata has no device id. The
                    // local time is reset to -1 and saved before DriveHelper.uploadBackupMeta is
                    // called.
                    localBackupMeta.setLastBackupMillis(-1);
                    BackupHelper.saveMeta(getActivity(), localBackupMeta);
                    DriveHelper.uploadBackupMeta(driveService, getActivity());
                    return true;
                }
            } catch (Exception e) {
                exception = e;
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, and
                // onCancelled reads the exception stored just above.
                cancel(true);
                return null;
            }

        }

        @Override
        protected final void onPostExecute(Boolean output) {
            progressDialog.hide();
            // getActivity() is null when the fragment was detached while the task ran; the UI is
            // then left untouched, and the null result from a failure is handled in onCancelled
            // instead.
            if (output != null && getActivity() != null) {
                if (!output) {

                    ((SwitchPreference) findPreference("backup_data")).setChecked(false);
                    findPreference("backup_data").setSummary(R.string.pref_summary_backup_disabled);
                    BackupHelper.cancelBackupAlarm(getActivity());

                    // Change account clears the backup account and reruns the chain, which reaches
                    // the picker. Overwrite starts a new task with overwrite set to true. Do
                    // nothing leaves backup off and the alarm cancelled.
                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_title_found_another_backup)
                            .setMessage(R.string.dialog_message_found_another_backup)
                            .setPositiveButton(R.string.dialog_button_change_acct, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    clearBackupAccount();
                                    startBackup();

                                }
                            })
                            .setNeutralButton(R.string.dialog_button_overwrite_backup, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            new BackupTask(credential, true)
                                                    .execute();
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.dialog_button_do_nothing, null).create().show();
                } else {
                    findPreference("backup_account").setSummary(
                            credential.getSelectedAccountName());

                    ((SwitchPreference) findPreference("backup_data")).setChecked(true);
                    BackupMeta backupMeta =
                            BackupHelper.loadMeta(getActivity());
                    String message =  getString(R.string.preference_summary_waiting_for_backup);
                    // Same summary rule as onBackupEvent: only a positive time is shown, so the -1
                    // written in doInBackground keeps the waiting text.
                    if(backupMeta.getLastBackupMillis() > 0) {
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
                        Date lastBackup = new Date(backupMeta.getLastBackupMillis());
                        message = getString(R.string.preference_summary_last_backup) + sdf.format(lastBackup);
                    }

                    findPreference("backup_data").setSummary(message);

                    Activity context = getActivity();
                    Intent intent = new Intent(context, BackupAlarmReceiver.class);
                    // FLAG_NO_CREATE returns null instead of creating an intent when no matching
                    // broadcast PendingIntent exists. A non-null result means the alarm is already
                    // registered, so the alarm is scheduled and the analytics event logged only
                    // when none exists.
                    PendingIntent existingAlarm = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
                    boolean alarmUp = existingAlarm != null;
                    if(!alarmUp) {
                        Bundle bundle = new Bundle();
                        bundle.putString("content_type", "backup");
                        bundle.putString("item_id", "enable_auto_backup");
                        analytics.logEvent("select_content", bundle);

                        BackupHelper.scheduleBackupAlarm(getActivity());
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            progressDialog.hide();
            if (exception != null && getActivity() != null) {
                // A Play services problem opens the error dialog with the backup request code. An
                // authorization problem opens Google's consent screen, whose result returns under
                // REQUEST_AUTHORIZATION_BACKUP_DATA. Any other exception only hides the progress
                // dialog, and the switch is left as it is.
                if (exception instanceof com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException) {
                    showErrorDialog(((com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException) exception)
                            .getConnectionStatusCode(), REQUEST_GOOGLE_PLAY_CONNECTION_AVAILABILITY);
                } else if (exception instanceof com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) {
                    Intent intent = ((com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) exception).getCause()
                            .getIntent();
                    startActivityForResult(intent,
                            REQUEST_AUTHORIZATION_BACKUP_DATA);
                }
            }
        }
    }

    /**
     * Checks only that Drive holds backup metadata for the chosen account; the restore itself runs
     * in GDRBackupService. Unlike BackupTask, it shows no progress dialog.
     */
    private final class RestoreTask
            extends AsyncTask<Void, Void, Boolean> {
        private com.google.api.services.drive.Drive driveService = null;
        private Exception exception = null;

        public RestoreTask(
                com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential) {
            com.google.api.client.http.HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.jackson2.JacksonFactory jsonFactory = com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance();
            driveService = new com.google.api.services.drive.Drive.Builder( transport, jsonFactory, credential)
                    .setRootUrl(DriveHelper.driveRootUrl(getActivity()))
                    .setApplicationName("Drive API Android Quickstart")
                    .build();
        }

        @Override
        protected final void onPreExecute() {

        }


        @Override
        protected final Boolean doInBackground(Void... voids) {
            try {
                BackupMeta backupMeta =
                        DriveHelper.readBackupMeta(driveService);

                if(backupMeta == null) {
                    // With no backup found, the restore account is forgotten, so the next attempt
                    // asks for an account again.
                    clearRestoreAccount();
                    return false;
                } else {

                    return true;
                }
            } catch (Exception e) {
                exception = e;
                cancel(true);
                return null;
            }

        }

        @Override
        protected final void onPostExecute(Boolean output) {
            if (output != null && getActivity() != null) {
                if (!output) {
                    findPreference("restore").setSummary(R.string.preference_summary_no_backup);
                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_title_no_backup_found)
                            .setMessage(R.string.dialog_message_no_backup_found)
                            .setPositiveButton(R.string.dialog_button_ok, null)
                            .create().show();

                } else {

                    // The selected account name travels in the intent under restore_account,
                    // together with the restore action, for the service to use.
                    Intent intent = new Intent(getActivity(), GDRBackupService.class);
                    intent.putExtra("backup_restore_action", "restore");
                    intent.putExtra("restore_account", credential.getSelectedAccountName());
                    getActivity().startService(intent);
                    findPreference("restore").setSummary(R.string.preference_summary_restoring);
                    Toast.makeText(getActivity(), R.string.toast_message_restoring_data, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Handles exceptions the same way as BackupTask, with the restore request codes, so a
            // resolved problem resumes startRestore. Other exceptions end the restore with no
            // message.
            if (exception != null && getActivity() != null) {
                if (exception instanceof com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException) {

                    showErrorDialog(((com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException) exception)
                            .getConnectionStatusCode(), REQUEST_GOOGLE_PLAY_CONNECTION_AVAILABILITY_RESTORE);
                } else if (exception instanceof com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) {
                    Intent intent = ((com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) exception).getCause().getIntent();
                    startActivityForResult(intent,
                                    REQUEST_AUTHORIZATION_RESTORE_DATA);
                }
            }
        }
    }
}
