/*
 * RangeSeekbar calls this with itself and both thumb values on every drag event.
 */
package com.beltarel.romin.widget.seekbar;

import android.view.View;

public interface OnRangeChangeListener {
    void setRangeChangeListener(View view, double minValue, double maxValue);
}
