package com.aldevel.app.yourcloset.event;

/**
 * EventBus event: clothing categories or an item's category changed.
 */
public final class ItemCategoryModifiedEvent {
}
