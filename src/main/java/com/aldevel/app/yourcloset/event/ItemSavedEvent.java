package com.aldevel.app.yourcloset.event;

/**
 * EventBus event: a clothing item was saved.
 */
public final class ItemSavedEvent {
}
