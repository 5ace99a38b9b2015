/*
 * Callback for a server request: onSuccess, or onFailed with a message.
 */
package com.beltarel.romin.webservice;

public interface ServerListener {
    public void onSuccess();

    public void onFailed(String message);
}
