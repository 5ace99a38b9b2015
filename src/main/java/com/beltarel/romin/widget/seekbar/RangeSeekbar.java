package com.beltarel.romin.widget.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beltarel.romin.R;

/**
 * A bar with two thumbs selecting a range between app:minValue and app:maxValue. Both thumbs
 * start at the ends until setValues places them, and the listener hears every change while a
 * thumb is dragged.
 */
public class RangeSeekbar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float min, max;
    private float minValue, maxValue;
    private boolean draggingMin;
    private OnRangeChangeListener listener;

    public RangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekbar);
        min = minValue = a.getFloat(R.styleable.RangeSeekbar_minValue, 0);
        max = maxValue = a.getFloat(R.styleable.RangeSeekbar_maxValue, 100);
        a.recycle();
        radius = 12 * getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(radius / 3);
    }

    public void setOnRangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    /** Places both thumbs; the listener is not told. */
    public void setValues(float minValue, float maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (2 * radius), heightMeasureSpec));
    }

    private float toX(float value) {
        return radius + (value - min) / (max - min) * (getWidth() - 2 * radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(getResources().getColor(R.color.circle_gray));
        canvas.drawLine(radius, y, getWidth() - radius, y, paint);
        paint.setColor(getResources().getColor(R.color.colorAccent));
        canvas.drawLine(toX(minValue), y, toX(maxValue), y, paint);
        canvas.drawCircle(toX(minValue), y, radius, paint);
        canvas.drawCircle(toX(maxValue), y, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = min + (event.getX() - radius) / (getWidth() - 2 * radius) * (max - min);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The thumb nearer the touch is dragged; a scrolling parent must not take the gesture.
            draggingMin = value - minValue < maxValue - value;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Each thumb stays between its end of the bar and the other thumb.
        if (draggingMin) {
            minValue = Math.max(min, Math.min(value, maxValue));
        } else {
            maxValue = Math.min(max, Math.max(value, minValue));
        }
        invalidate();
        if (listener != null)
            listener.setRangeChangeListener(this, minValue, maxValue);
        return true;
    }
}
