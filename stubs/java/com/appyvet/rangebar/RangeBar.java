// Stand-in for com.appyvet.rangebar.RangeBar (materialrangebar, not served): a seek bar with ticks
// from 0 to the tick end; its one pin is dragged to a tick and its value read back as text.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    private float tickEnd = 5f;
    private float tickInterval = 1f;
    private int pinIndex;
    private boolean temporaryPins = true;
    private boolean dragging;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        // The attributes go only to View and are not read here, unlike the library's RangeBar,
        // which takes its tick and pin settings from XML.
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * dp);
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        setPinIndex(pinIndex);
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        setPinIndex(pinIndex);
    }

    /** Temporary pins show the value only while the pin is dragged; otherwise it is always shown. */
    public void setTemporaryPins(boolean temporaryPins) {
        this.temporaryPins = temporaryPins;
        invalidate();
    }

    /** Puts the pin on the tick nearest to the value. */
    public void setSeekPinByValue(float value) {
        // Here a value outside the ticks is clamped to the first or last tick, whereas the
        // library's RangeBar throws IllegalArgumentException for it.
        setPinIndex(Math.round(value / tickInterval));
    }

    /** Whole values are given without a fraction, e.g. "15". */
    public String getRightPinValue() {
        final float value = pinIndex * tickInterval;
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    private int tickCount() {
        return (int) (tickEnd / tickInterval);
    }

    private void setPinIndex(int index) {
        pinIndex = Math.max(0, Math.min(index, tickCount()));
        invalidate();
    }

    private float barLeft() {
        return getPaddingLeft() + 16 * dp;
    }

    private float tickSpacing() {
        return (getWidth() - getPaddingRight() - 16 * dp - barLeft()) / tickCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (56 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float y = getHeight() - getPaddingBottom() - 16 * dp;
        final float left = barLeft();
        final float right = left + tickCount() * tickSpacing();
        final float pinX = left + pinIndex * tickSpacing();

        paint.setColor(0xFFBDBDBD);
        paint.setStrokeWidth(2 * dp);
        canvas.drawLine(left, y, right, y, paint);
        for (int i = 0; i <= tickCount(); i++) {
            canvas.drawCircle(left + i * tickSpacing(), y, 2 * dp, paint);
        }
        paint.setColor(0xFF0091EA);
        canvas.drawLine(left, y, pinX, y, paint);
        canvas.drawCircle(pinX, y, (dragging ? 10 : 8) * dp, paint);
        if (dragging || !temporaryPins) {
            canvas.drawText(getRightPinValue(), pinX, y - 14 * dp, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                // fall through: the pin jumps to the touched tick
            case MotionEvent.ACTION_MOVE:
                setPinIndex(Math.round((event.getX() - barLeft()) / tickSpacing()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
