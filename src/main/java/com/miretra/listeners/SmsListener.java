/*
 * Callback contract that receives the text of each incoming message.
 */
package com.miretra.listeners;

public interface SmsListener {
    void messageReceived(String messageText);
}
