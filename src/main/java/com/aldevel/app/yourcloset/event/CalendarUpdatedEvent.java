package com.aldevel.app.yourcloset.event;

/**
 * EventBus event: the calendar's entries changed.
 */
public final class CalendarUpdatedEvent {
}
