/*
 * Callback that hands back a chosen place as PlaceData.
 */
package com.beltarel.romin.util;

import com.beltarel.romin.model.PlaceData;

public interface LocationSelectionListener {
    public void selectLocation(PlaceData data);
}
