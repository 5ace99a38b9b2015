/*
 * Callback that receives the text of an incoming message.
 */
package com.beltarel.romin.util;

public interface SmsListener{
    public void messageReceived(String messageText);
}
