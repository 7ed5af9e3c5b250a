/*
 * Stand-in for Google Play services' Nearby message callback (see MessagesClient).
 */
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
    public void onFound(Message message) {}

    public void onLost(Message message) {}
}
