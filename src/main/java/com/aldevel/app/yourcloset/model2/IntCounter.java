/*
 * Mutable holder for one public int, set by the constructor and freely changeable afterwards.
 */
package com.aldevel.app.yourcloset.model2;

public final class IntCounter {
    public int count = 0;

    public IntCounter(int count) {
        this.count = count;
    }
}
