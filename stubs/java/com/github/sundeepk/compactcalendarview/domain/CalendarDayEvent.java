/*
 * Stand-in for the sundeepk compact-calendar-view library, 1.x API (only 3.0.0 is served, and it
 * has no CalendarDayEvent), written from this app's callers: ScheduleFragment.refreshCalendarEvents
 * (new CalendarDayEvent(long timeInMillis, int color)). One dot on a day of CompactCalendarView.
 */
package com.github.sundeepk.compactcalendarview.domain;

public class CalendarDayEvent {

    private final long timeInMillis;
    private final int color;

    public CalendarDayEvent(long timeInMillis, int color) {
        this.timeInMillis = timeInMillis;
        this.color = color;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public int getColor() {
        return color;
    }
}
