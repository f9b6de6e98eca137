package com.aldevel.app.yourcloset.event;

/**
 * EventBus event: a page of shop products is being fetched.
 */
public final class FetchingShoppingDataEvent {
}
