/*
 * Stand-in for Google Play services' Nearby Messages client, a device service (BLE scanning backed
 * by Google's servers) that no registry here serves. It keeps each app's subscriptions on this
 * machine; beaconSighted stands for the scan finding a beacon with an attached message and fires
 * every kept subscription's PendingIntent with that message.
 */
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagesClient {
    private static final String EXTRA_CONTENT = "com.google.android.gms.nearby.messages.CONTENT";
    /** The service keeps subscriptions per app, whichever client made them. */
    private static final Map<Context, List<PendingIntent>> SUBSCRIPTIONS = new ConcurrentHashMap<>();

    private final Context context;
    private final List<PendingIntent> subscriptions;

    public MessagesClient(Context context) {
        this.context = context;
        subscriptions = SUBSCRIPTIONS.computeIfAbsent(context, app -> new CopyOnWriteArrayList<>());
    }

    public void subscribe(PendingIntent pendingIntent, SubscribeOptions options) {
        unsubscribe(pendingIntent);
        subscriptions.add(pendingIntent);
    }

    public void unsubscribe(PendingIntent pendingIntent) {
        subscriptions.removeIf(pendingIntent::equals);
    }

    public void beaconSighted(Message message) {
        Intent found = new Intent().putExtra(EXTRA_CONTENT, message.getContent());
        for (PendingIntent subscription : subscriptions) {
            try {
                subscription.send(context, 0, found);
            } catch (PendingIntent.CanceledException e) {
                subscriptions.remove(subscription);
            }
        }
    }

    public void handleIntent(Intent intent, MessageListener listener) {
        byte[] content = intent.getByteArrayExtra(EXTRA_CONTENT);
        if (content != null) {
            listener.onFound(new Message(content));
        }
    }
}
