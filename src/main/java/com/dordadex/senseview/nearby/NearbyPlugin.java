/*
 * Exposes background Nearby beacon subscription to Cordova JavaScript and gives access to the
 * payloads that BeaconMessageReceiver saves. initialize must run first: it captures the activity,
 * opens the preferences file and creates the notification channel the receiver posts to. execute
 * then dispatches four actions. subscribe and unsubscribe register or remove the receiver's
 * PendingIntent with the Nearby messages client, while getStoredContent and clearStoredContent
 * read or wipe the stored payload set. Results reach JavaScript through the CallbackContext.
 */
package com.dordadex.senseview.nearby;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.dordadex.senseview.nearby.Constants.SHARED_PREFERENCES;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;

import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPlugin extends CordovaPlugin {
    private static final String TAG = NearbyPlugin.class.getSimpleName();
    private SharedPreferences prefs;
    private PluginManager pluginManager;
    /**
     * Static, so it is shared by every instance and holds the activity from the most recent
     * initialize call.
     */
    private static Activity cordovaActivity;
    /**
     * Must match the channel ID used by BeaconMessageReceiver.
     */
    private String CHANNEL_ID = "SV_NOTIFY_CHANNEL_ID";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(TAG, "Initializing SenseViewNotifyPlugin");
        cordovaActivity = cordova.getActivity();
        pluginManager = webView.getPluginManager();

        prefs = cordovaActivity.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES.KEY, Context.MODE_PRIVATE);
        createNotificationChannel();
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext cbc) throws JSONException {
        // Unknown actions return false, so Cordova answers the caller with INVALID_ACTION.
        if ("subscribe".equals(action)) backgroundSubscribe(cbc);
        else if ("unsubscribe".equals(action)) backgroundUnsubscribe(cbc);
        else if ("getStoredContent".equals(action)) getStoredContent(cbc);
        else if ("clearStoredContent".equals(action)) clearStoredContent(cbc);
        else return false;
        return true;
    }

    private void backgroundUnsubscribe(final CallbackContext callbackContext) {
        final Context ctx = cordovaActivity.getApplicationContext();
        // Removal finds the subscription because getPendingIntent returns a PendingIntent matching
        // the one passed to subscribe: the same receiver component and request code 0.
        Nearby.getMessagesClient(ctx).unsubscribe(getPendingIntent(ctx))
                .addOnSuccessListener(result -> callbackContext.success())
                .addOnFailureListener(e -> callbackContext.error(e.getMessage()));
    }

    private void backgroundSubscribe(final CallbackContext callbackContext) {
        final Context ctx = cordovaActivity.getApplicationContext();
        Log.i(TAG, "Subscribing for background updates.");

        // BLE_ONLY limits discovery to Bluetooth Low Energy scanning.
        final SubscribeOptions options = new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .build();

        // The callback is answered asynchronously when the task completes; on failure the
        // exception message goes to the JavaScript error callback.
        Nearby.getMessagesClient(ctx)
                .subscribe(getPendingIntent(ctx), options)
                .addOnSuccessListener(result -> callbackContext.success())
                .addOnFailureListener(e -> callbackContext.error(e.getMessage()));
    }

    private void getStoredContent(CallbackContext callbackContext) throws JSONException {
        // With nothing stored, the empty default set yields an empty JSON array.
        Set<String> contentItems = prefs.getStringSet(SHARED_PREFERENCES.CONTENT_KEY, new HashSet<String>());
        JSONArray jsonArray = createContentJson(contentItems);
        callbackContext.success(jsonArray);
    }

    public JSONArray createContentJson(Set<String> contentItems) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (String content : contentItems) {
            // The receiver stores non-JSON content too; such a payload is skipped, so the valid
            // ones are still returned.
            try {
                jsonArray.put(new JSONObject(content));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    private void clearStoredContent(CallbackContext callbackContext) {
        SharedPreferences.Editor editor = prefs.edit();
        // clear removes every key in this preferences file, not only the content set.
        editor.clear();
        editor.apply();
        callbackContext.success();
    }

    private PendingIntent getPendingIntent(Context ctx) {
        Intent intent = new Intent(ctx, BeaconMessageReceiver.class);
        // The fixed component and request code make every call resolve to the same PendingIntent,
        // and FLAG_UPDATE_CURRENT updates it in place rather than creating a new one.
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createNotificationChannel() {
        Context context = cordovaActivity.getApplicationContext();

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // These literal strings become the channel's name and description as shown in the
            // system notification settings.
            CharSequence name = "SV_NOTIFY_CHANNEL_NAME";
            String description = "SV_NOTIFY_CHANNEL_DESCRIPTION";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Creating a channel whose ID already exists does not add a second one, so running
            // this on each initialize leaves a single channel.
            notificationManager.createNotificationChannel(channel);
        }
    }
}
