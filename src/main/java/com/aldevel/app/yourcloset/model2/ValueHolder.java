package com.aldevel.app.yourcloset.model2;

public final class ValueHolder {
    /**
     * Level is public and not final, so it can change after construction.
     */
    public int level;

    public ValueHolder(int level) {
        this.level = level;
    }
}
