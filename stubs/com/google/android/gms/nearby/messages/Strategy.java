/*
 * Stand-in for Google Play services' Nearby discovery strategy (see MessagesClient), which scans
 * BLE alone.
 */
package com.google.android.gms.nearby.messages;

public final class Strategy {
    public static final Strategy BLE_ONLY = new Strategy();

    private Strategy() {}
}
