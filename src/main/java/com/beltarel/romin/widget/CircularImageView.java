/*
 * Clips normal ImageView drawing to a circle centred in the view whose diameter is the smaller
 * side; the clip is set before super.onDraw so the image lands inside it.
 */
package com.beltarel.romin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView drawn inside the largest circle that fits its bounds.
 */
public class CircularImageView extends AppCompatImageView {
    private final Path path = new Path();

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        // For example, a 200 by 100 view gets radius 50 centred at (100, 50).
        path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
