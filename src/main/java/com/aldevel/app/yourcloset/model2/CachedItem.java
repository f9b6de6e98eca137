/*
 * Status record with an optional message and failed filenames; both constructors leave timestamp
 * at -1.
 */
package com.aldevel.app.yourcloset.model2;

import java.util.ArrayList;

public final class CachedItem {
    public int status;
    public String message;
    public ArrayList<String> failedFilenames = new ArrayList<>();
    public long timestamp;
 
    public CachedItem(int status) {
        this.status = status;
        timestamp = -1;
    }
 
    public CachedItem(int status, String message, ArrayList<String> failedFilenames) {
        this(status);
        this.message = message;
        // Replaces the default empty list with the caller's list exactly as given, so a null
        // argument leaves the field null.
        this.failedFilenames = failedFilenames;
    }}
