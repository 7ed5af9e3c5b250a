/*
 * Receives the broadcasts that Nearby Messages delivers for a background subscription and turns
 * each found message into a stored payload and a notification. onReceive hands the intent to the
 * Nearby messages client, whose listener filters by the payload's appId and then calls
 * storeContent before sendNotification. Payloads are JSON text with id, title, content and url
 * fields and an optional appId. The stored set lives in the preferences file that NearbyPlugin
 * reads and clears, and notifications go to the channel NearbyPlugin creates under the same
 * channel ID.
 */
package com.dordadex.senseview.nearby;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dordadex.senseview.nearby.Constants.SHARED_PREFERENCES;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconMessageReceiver extends BroadcastReceiver {
    private static final String TAG = BeaconMessageReceiver.class.getSimpleName();
    /**
     * Must equal the channel ID that NearbyPlugin registers, because notifications are posted to
     * that channel.
     */
    private String CHANNEL_ID = "SV_NOTIFY_CHANNEL_ID";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // handleIntent decodes the broadcast and calls onFound or onLost on this listener for each
        // message it carries.
        Nearby.getMessagesClient(context).handleIntent(intent, new MessageListener() {
            @Override
            public void onFound(Message message) {
                Log.i(TAG, "Found message via PendingIntent: " + message);
                String myPackageName = context.getPackageName();
                String content = new String(message.getContent());

                try {
                    JSONObject json = new JSONObject(content);
                    // A payload is dropped when its appId differs from this package name, ignoring
                    // case. A payload without appId, or one that isn't JSON, falls through and is
                    // stored.
                    if (json.has("appId")) {
                        String originPackageId = json.getString("appId");
                        if (originPackageId != null) {
                            if (!myPackageName.equalsIgnoreCase(originPackageId)) {
                                Log.i(TAG, "Ignoring Notification with appId: " + originPackageId);
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Storing comes before notifying, so the payload is kept even when no notification
                // can be built.
                storeContent(context, content);
                sendNotification(context, content);
            }

            @Override
            public void onLost(Message message) {
                Log.i(TAG, "Lost message via PendingIntent: " + message);
            }
        });
    }

    public void sendNotification(Context context, final String message) {
        String title = null;
        String content = null;
        String url = null;
        String id = null;

        // getString throws on the first missing key, and that field and every later one stay null.
        // Fields are read in the order id, title, content, url, so a missing title also leaves
        // content and url null.
        try {
            JSONObject json = new JSONObject(message);
            id = json.getString("id");
            title = json.getString("title");
            content = json.getString("content");
            url = json.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        PendingIntent urlPendingIntent = null;
        // The website action is added only for http or https URLs; a null URL or any other scheme
        // leaves urlPendingIntent null.
        if (isWebUrl(url)) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setData(Uri.parse(url));
            urlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            urlPendingIntent = PendingIntent.getActivity(context, 0, urlIntent, 0);
        }

        final String packageName = context.getPackageName();
        // Tapping the notification reopens the app's launcher activity with the action
        // SELECT_NOTIFICATION; the class is loaded by name to build an explicit intent.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        ComponentName componentName = launchIntent.getComponent();
        final String className = componentName.getClassName();

        try {
            Class<?> cls = Class.forName(className);
            Intent notifyIntent = new Intent(context, cls);
            notifyIntent.setAction("SELECT_NOTIFICATION");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Uses the app's mipmap resource named icon when it exists; getIdentifier returns 0
            // otherwise, and the system Bluetooth icon is used instead.
            int idRes = context.getResources().getIdentifier("icon", "mipmap", context.getPackageName());
            int iconId = android.R.drawable.stat_sys_data_bluetooth;
            if (idRes != 0) {
                iconId = idRes;
                Log.d(TAG, "Found normal Notification Icon!");
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            if (urlPendingIntent != null) {
                builder.addAction(android.R.drawable.star_on, "Open Website", urlPendingIntent);
            }

            // The message id doubles as the notification id
            notificationManager.notify(Integer.valueOf(id), builder.build());
        } catch (Exception e) {
            // Reached when the class can't be loaded or the id doesn't parse as an integer; a
            // missing id is null and also fails to parse. In these cases no notification is shown.
            e.printStackTrace();
        }
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private void storeContent(Context context, String content) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES.KEY, Context.MODE_PRIVATE);

        // Copy the stored set: the instance returned by getStringSet must not be modified
        Set<String> contentItems = new HashSet<String>(prefs.getStringSet(SHARED_PREFERENCES.CONTENT_KEY, new HashSet<String>()));
        // Duplicates are detected by exact string only, so the same payload with different key
        // order or whitespace is stored twice; apply writes to disk asynchronously.
        if (!contentItems.contains(content)) {
            SharedPreferences.Editor editor = prefs.edit();
            contentItems.add(content);
            editor.putStringSet(SHARED_PREFERENCES.CONTENT_KEY, contentItems);
            editor.apply();
        }
    }

}
