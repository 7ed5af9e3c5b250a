/*
 * Stand-in for Google Play services' Nearby message (see MessagesClient): the bytes attached to a
 * beacon.
 */
package com.google.android.gms.nearby.messages;

public class Message {
    private final byte[] content;

    /**
     * Any content is accepted here; Play services rejects null or oversized content.
     */
    public Message(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
