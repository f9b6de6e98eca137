package com.aldevel.app.yourcloset.event;

/**
 * EventBus event: a page of shop products has arrived.
 */
public final class ReceivedShoppingDataEvent {
}
