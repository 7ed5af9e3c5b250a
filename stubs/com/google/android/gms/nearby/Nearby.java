/*
 * Stand-in for Google Play services' Nearby entry point. Play services is not served by any
 * registry here and Nearby Messages is a device service (BLE scanning backed by Google's servers),
 * so its client is replaced by the plain MessagesClient beside this package.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;

public final class Nearby {
    private Nearby() {}

    public static MessagesClient getMessagesClient(Context context) {
        return new MessagesClient(context.getApplicationContext());
    }
}
