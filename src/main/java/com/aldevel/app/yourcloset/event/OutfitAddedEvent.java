package com.aldevel.app.yourcloset.event;

/**
 * EventBus event: an outfit was saved.
 */
public final class OutfitAddedEvent {
}
