/*
 * Stand-in for Google Play services' Nearby Messages client, a device service (BLE scanning backed
 * by Google's servers) that no registry here serves. It keeps each app's subscriptions on this
 * machine; beaconSighted stands for the scan finding a beacon with an attached message and fires
 * every kept subscription's PendingIntent with that message. With Bluetooth off or missing there is
 * nothing to scan with, so subscribe and unsubscribe give a failed Task.
 */
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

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

    /**
     * The options are ignored here, while Play services scans by their strategy.
     */
    public Task<Void> subscribe(PendingIntent pendingIntent, SubscribeOptions options) {
        return withBluetooth(() -> {
            subscriptions.removeIf(pendingIntent::equals);
            subscriptions.add(pendingIntent);
        });
    }

    public Task<Void> unsubscribe(PendingIntent pendingIntent) {
        return withBluetooth(() -> subscriptions.removeIf(pendingIntent::equals));
    }

    /** Makes the change and gives a done Task, or a failed one when Bluetooth is off or missing. */
    private static Task<Void> withBluetooth(Runnable change) {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth == null || !bluetooth.isEnabled()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Bluetooth is off")));
        }
        change.run();
        return Tasks.forResult(null);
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

    /**
     * Only found messages reach the listener here; Play services also reports lost ones through
     * onLost.
     */
    public void handleIntent(Intent intent, MessageListener listener) {
        byte[] content = intent.getByteArrayExtra(EXTRA_CONTENT);
        if (content != null) {
            listener.onFound(new Message(content));
        }
    }
}
