/*
 * Callback reporting whether an operation succeeded or failed.
 */
package com.beltarel.romin.util;

public interface OnCompletionListener {
    public void onComplete(boolean isSuccess);
}
