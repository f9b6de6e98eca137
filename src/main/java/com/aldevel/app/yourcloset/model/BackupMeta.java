/*
 * Plain mutable record of one backup: a device id, a millisecond timestamp of the last backup, and
 * a status taken from the int constants below. The no-arg constructor leaves the fields at Java
 * defaults (null, 0, 0).
 */
package com.aldevel.app.yourcloset.model;

public class BackupMeta {

    String deviceId;
    long lastBackupMillis;
    int status;

    /**
     * Status codes: -1 means no backup exists, 0 to 5 describe backup outcomes and 6 to 10
     * describe restore outcomes. Status is a plain int, so nothing rejects other values.
     */
    public final static int NO_BACKUP = -1;

    public final static int BACKUP_SUCCESS = 0;
    public final static int BACKUP_RUNNING = 1;
    public final static int BACKUP_FAILED_NO_CONNECTION = 2;
    public final static int BACKUP_FAILED_INVALID_ACCOUNT = 3;
    public final static int BACKUP_FAILED_NO_PLAY_SERVICES = 4;
    public final static int BACKUP_FAILED_ERROR = 5;

    public final static int RESTORE_SUCCESS = 6;
    public final static int RESTORE_FAILED = 7;
    public final static int RESTORE_RUNNING = 8;
    public final static int RESTORE_FAILED_VERSION = 9;
    public static final int RESTORE_FAILED_NO_BACKUP = 10;


    public BackupMeta(){

    }

    public BackupMeta(String deviceId,long lastBackupMillis,int status){
        this.deviceId = deviceId;
        this.lastBackupMillis = lastBackupMillis;
        this.status = status;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getLastBackupMillis() {
        return lastBackupMillis;
    }

    public int getStatus() {
        return status;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLastBackupMillis(long lastBackupMillis) {
        this.lastBackupMillis = lastBackupMillis;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
