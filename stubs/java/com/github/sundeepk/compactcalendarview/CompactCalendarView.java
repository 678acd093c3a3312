/*
 * Stand-in for the sundeepk compact-calendar-view library, 1.x API (only 3.0.0 is served, and it
 * lacks domain.CalendarDayEvent and addEvents(List<CalendarDayEvent>)), written from this app's
 * callers: EventActivity (inflated from XML) and ScheduleFragment (showPreviousMonth,
 * showNextMonth, setListener, setCurrentDate, removeAllEvents, addEvents, setVisibility).
 *
 * A month grid (weeks start on Monday): weekday initials, then the days, the current date in a
 * circle and a dot under each day that has an event. A tap on a day calls onDayClick with that
 * day's start (default time zone); a horizontal swipe, showNextMonth and showPreviousMonth move the
 * month and call onMonthScroll with the first day of the month now shown.
 */
package com.github.sundeepk.compactcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.sundeepk.compactcalendarview.domain.CalendarDayEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CompactCalendarView extends View {

    public interface CompactCalendarViewListener {
        void onDayClick(Date dateClicked);

        void onMonthScroll(Date firstDayOfNewMonth);
    }

    private static final String[] DAY_INITIALS = {"M", "T", "W", "T", "F", "S", "S"};

    private final List<CalendarDayEvent> events = new ArrayList<>();
    private final Calendar month = Calendar.getInstance();
    private final Calendar selected = Calendar.getInstance();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private CompactCalendarViewListener listener;
    private float downX, downY;

    public CompactCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
        toFirstDayOfMonth(month);
    }

    public void setListener(CompactCalendarViewListener listener) {
        this.listener = listener;
    }

    /** Shows the month of this date, with this date marked. */
    public void setCurrentDate(Date date) {
        selected.setTime(date);
        month.setTime(date);
        toFirstDayOfMonth(month);
        invalidate();
    }

    public void showNextMonth() {
        scrollMonth(1);
    }

    public void showPreviousMonth() {
        scrollMonth(-1);
    }

    public void removeAllEvents() {
        events.clear();
        invalidate();
    }

    public void addEvents(List<CalendarDayEvent> newEvents) {
        events.addAll(newEvents);
        invalidate();
    }

    private void scrollMonth(int by) {
        month.add(Calendar.MONTH, by);
        invalidate();
        if (listener != null) {
            listener.onMonthScroll(month.getTime());
        }
    }

    private static void toFirstDayOfMonth(Calendar c) {
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** Column (0 = Monday) of the first day of the shown month. */
    private int firstColumn() {
        return (month.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private float cellWidth() {
        return getWidth() / 7f;
    }

    private float cellHeight() {
        return getHeight() / 7f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (7 * 40 * density), widthMeasureSpec);
        int height = resolveSize((int) (7 * 36 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = cellWidth();
        float ch = cellHeight();
        float textOffset = textPaint.getTextSize() / 3;

        textPaint.setColor(Color.GRAY);
        for (int col = 0; col < 7; col++) {
            canvas.drawText(DAY_INITIALS[col], cw * col + cw / 2, ch / 2 + textOffset, textPaint);
        }

        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int first = firstColumn();
        boolean selectedInMonth = selected.get(Calendar.YEAR) == month.get(Calendar.YEAR)
                && selected.get(Calendar.MONTH) == month.get(Calendar.MONTH);
        Calendar day = Calendar.getInstance();
        for (int d = 1; d <= days; d++) {
            int cell = first + d - 1;
            float cx = cw * (cell % 7) + cw / 2;
            float cy = ch * (cell / 7 + 1) + ch / 2;

            if (selectedInMonth && selected.get(Calendar.DAY_OF_MONTH) == d) {
                fillPaint.setColor(Color.LTGRAY);
                canvas.drawCircle(cx, cy, Math.min(cw, ch) * 0.4f, fillPaint);
            }
            textPaint.setColor(Color.BLACK);
            canvas.drawText(String.valueOf(d), cx, cy + textOffset, textPaint);

            for (CalendarDayEvent event : events) {
                day.setTimeInMillis(event.getTimeInMillis());
                if (day.get(Calendar.YEAR) == month.get(Calendar.YEAR)
                        && day.get(Calendar.MONTH) == month.get(Calendar.MONTH)
                        && day.get(Calendar.DAY_OF_MONTH) == d) {
                    fillPaint.setColor(event.getColor());
                    canvas.drawCircle(cx, cy + ch * 0.32f, 2.5f * density, fillPaint);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                // A swipe here changes the month in one step once its horizontal travel passes a
                // quarter of the view's width and exceeds the vertical travel, with no animation.
                // The library instead scrolls the month grid along with the finger as it moves.
                if (Math.abs(dx) > getWidth() / 4f && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    scrollMonth(dx < 0 ? 1 : -1);
                } else {
                    dayTapped(ev.getX(), ev.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void dayTapped(float x, float y) {
        int row = (int) (y / cellHeight());
        int col = (int) (x / cellWidth());
        if (row < 1 || col < 0 || col > 6) {
            return;
        }
        int d = (row - 1) * 7 + col - firstColumn() + 1;
        if (d < 1 || d > month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return;
        }
        Calendar clicked = (Calendar) month.clone();
        clicked.set(Calendar.DAY_OF_MONTH, d);
        selected.setTime(clicked.getTime());
        invalidate();
        if (listener != null) {
            listener.onDayClick(clicked.getTime());
        }
    }
}
