package com.aldevel.app.yourcloset.model2;

public final class IndexHolder {

    public IndexHolder(final int index) {
        this.index = index;
    }

    /**
     * Final, so a holder's index can never change after construction.
     */
    public final int index;
}
