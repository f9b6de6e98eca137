package com.aldevel.app.yourcloset.model2;

public final class IndexHolder {

    public IndexHolder(final int outfitId) {
        this.outfitId = outfitId;
    }

    /**
     * Final, so a holder's outfitId can never change after construction.
     */
    public final int outfitId;
}
