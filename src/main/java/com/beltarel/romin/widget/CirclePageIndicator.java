/*
 * Draws a centred row of dots, one per page of the attached ViewPager, with the current page's dot
 * in the accent colour and the rest grey. A listener added in setViewPager redraws on each page
 * selection, and onDraw rereads the page count and current item every time.
 */
package com.beltarel.romin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.beltarel.romin.R;

/**
 * One dot per page of a ViewPager, the current page's dot in the accent colour.
 */
public class CirclePageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius of 4dp converted to pixels; height, spacing and dot size all derive from it.
     */
    private final float radius;
    private ViewPager viewPager;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Callers set the same pager again whenever its pages change, so the listener is added once.
        viewPager.removeOnPageChangeListener(pageListener);
        viewPager.addOnPageChangeListener(pageListener);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a height of 4 * radius, twice a dot's diameter, and takes whatever width the
        // parent offers.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (4 * radius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setViewPager has been called.
        if (viewPager == null)
            return;
        int count = viewPager.getAdapter().getCount();
        float spacing = 3 * radius;
        // Centres the row: with width 200, radius 4, spacing 12 and three dots, x starts at 88,
        // giving dots at 88, 100 and 112.
        float x = (getWidth() - spacing * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(getResources().getColor(i == viewPager.getCurrentItem() ? R.color.colorAccent : R.color.circle_gray));
            canvas.drawCircle(x + i * spacing, getHeight() / 2f, radius, paint);
        }
    }
}
