package com.aldevel.app.yourcloset.model2;

public final class ValueHolder {
    /**
     * categoryId is public and not final, so it can change after construction.
     */
    public int categoryId;

    public ValueHolder(int categoryId) {
        this.categoryId = categoryId;
    }
}
