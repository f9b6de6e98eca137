/*
 * Immutable wrapper around one int, fixed at construction and never changed afterwards.
 */
package com.aldevel.app.yourcloset.model2;

public final class ItemAddStatusEvent {

    public final int value;

    public ItemAddStatusEvent(int value) {
        this.value = value;
    }

}
