/*
 * Feeds every touch event to a GestureDetector whose listener maps a tap to onClick and a long,
 * fast fling to one of four swipe hooks, which do nothing unless overridden. onTouch returns the
 * detector's answer, so the view consumes the gesture when the detector handles it.
 */
package com.beltarel.romin.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns flings into swipe callbacks and a single tap into onClick. Subclasses override the ones
 * they need.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Both thresholds are compared with raw pixel distances and pixels-per-second velocities, so
     * they are not scaled by screen density.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the gesture so the later events reach this detector.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // The larger displacement picks the axis; equal displacements count as vertical.
                if (Math.abs(dx) > Math.abs(dy)) {
                    // For example, dx 150, dy -40 and velocityX 300 make a right swipe, while dx
                    // 80 is rejected and returns false.
                    if (Math.abs(dx) < SWIPE_THRESHOLD || Math.abs(velocityX) < SWIPE_VELOCITY_THRESHOLD)
                        return false;
                    if (dx > 0)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                } else {
                    if (Math.abs(dy) < SWIPE_THRESHOLD || Math.abs(velocityY) < SWIPE_VELOCITY_THRESHOLD)
                        return false;
                    // Screen y grows downward, so a positive dy is a swipe toward the bottom.
                    if (dy > 0)
                        onSwipeBottom();
                    else
                        onSwipeTop();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    public void onClick() {
    }
}
