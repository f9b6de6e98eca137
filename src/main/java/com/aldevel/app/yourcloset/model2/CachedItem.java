package com.aldevel.app.yourcloset.model2;

import java.util.ArrayList;

public final class CachedItem {
    public int size;
    public String name;
    public ArrayList<String> labels = new ArrayList<>();
    public long timestamp;
 
    public CachedItem(int size) {
        this.size = size;
        // A timestamp of -1 is the starting value; neither constructor sets another one.
        timestamp = -1;
    }
 
    public CachedItem(int size, String value, ArrayList<String> labels) {
        this(size);
        this.name = value;
        this.labels = labels;
    }}
