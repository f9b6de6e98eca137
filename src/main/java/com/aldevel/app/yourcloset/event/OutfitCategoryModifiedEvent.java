package com.aldevel.app.yourcloset.event;

/**
 * EventBus event: outfit categories or an outfit's category changed.
 */
public final class OutfitCategoryModifiedEvent {
}
