package com.aldevel.app.yourcloset.event;

/**
 * EventBus event: outfits were added or changed.
 */
public final class OutfitsChangedEvent {
}
