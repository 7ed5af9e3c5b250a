/*
 * Exercises NearbyPlugin end to end: bootApp starts MainActivity before each test, and call sends
 * an action through Cordova's PluginManager and reads the encoded answer from the native-to-JS
 * queue. Beacon sightings go through the stub MessagesClient, whose beaconSighted fires every
 * PendingIntent the plug-in subscribed for this app. Results are checked in the plug-in's
 * SharedPreferences string set and in Robolectric's shadow NotificationManager, where
 * notifications are looked up by message id.
 */
package com.dordadex.senseview.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.dordadex.menus4u.MainActivity;
import com.dordadex.senseview.nearby.Constants.SHARED_PREFERENCES;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;

import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Runs each job as the app does: MainActivity boots Cordova, which calls the plug-in as its JS bridge does. */
@RunWith(RobolectricTestRunner.class)
public class NearbyPluginTest {
    private MainActivity activity;
    private PluginManager plugins;
    /**
     * Holds the answers the plug-in sends back to the page, in Cordova's encoded form.
     */
    private NativeToJsMessageQueue answers;
    private ShadowNotificationManager notifications;

    @Before
    public void bootApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        plugins = appView.getPluginManager();
        // The queue is a private field of the web view, so it is read by reflection.
        answers = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
        // The page picks a bridge mode once loaded; mode 0 keeps answers until the page pulls them
        answers.setBridgeMode(0);
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        // Bluetooth starts on so subscribe and unsubscribe succeed; the Bluetooth-off test turns
        // it off again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Calls the plug-in as the JS bridge does; returns the answer queued for the page, less its length. */
    private String call(String action) {
        // "Nearby1" is the callback id that appears in every answer, and "[]" passes no arguments.
        plugins.exec("NearbyPlugin", action, "Nearby1", "[]");
        // Runs any work the call posted to the main thread before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty queue gives null, which call passes on.
        String answer = answers.popAndEncode(false);
        // Drops the length prefix and its space, so "15 S01 Nearby1 sOK" becomes "S01 Nearby1
        // sOK".
        return answer == null ? null : answer.substring(answer.indexOf(' ') + 1);
    }

    private JSONArray storedContent() throws Exception {
        String answer = call("getStoredContent");
        // In "S01 Nearby1 ", S means success, 0 means the callback is not kept and 1 is Cordova's
        // OK status; the 12-character header precedes the JSON payload, which has no type letter.
        assertEquals("S01 Nearby1 ", answer.substring(0, 12));
        return new JSONArray(answer.substring(12));
    }

    /**
     * An empty set is the default when nothing was ever stored.
     */
    private Set<String> stored() {
        return activity.getSharedPreferences(SHARED_PREFERENCES.KEY, Context.MODE_PRIVATE)
                .getStringSet(SHARED_PREFERENCES.CONTENT_KEY, new HashSet<String>());
    }

    /**
     * Expected values are rebuilt with this same helper, so their toString matches the stored
     * strings.
     */
    private static JSONObject message(int id) throws Exception {
        return new JSONObject().put("id", id).put("title", "Lunch " + id).put("content", "Menu of day " + id);
    }

    /** The device's BLE scan finds a beacon carrying this message. */
    private void sight(Object message) {
        // Any client for this app shares its subscriptions, so this sighting reaches the
        // PendingIntent the plug-in subscribed with.
        Nearby.getMessagesClient(activity).beaconSighted(new Message(message.toString().getBytes()));
        // Lets the delivered intent be handled before the test checks the store and notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subscribeAnswersSuccessAndAFoundMessageIsStoredAndNotified() throws Exception {
        // The trailing "s" marks a string payload, here "OK".
        assertEquals("S01 Nearby1 sOK", call("subscribe"));
        JSONObject message = message(7).put("appId", "com.dordadex.menus4u").put("url", "https://menus4u.example/7");

        sight(message);

        assertEquals(Set.of(message.toString()), stored());
        // The notification is posted under the message's id, 7.
        Notification notification = notifications.getNotification(7);
        assertEquals("SV_NOTIFY_CHANNEL_ID", notification.getChannelId());
        assertEquals("Lunch 7", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Menu of day 7", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Open Website", notification.actions[0].title);
        assertEquals(Uri.parse("https://menus4u.example/7"),
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getData());
    }

    @Test
    public void unsubscribeAnswersSuccessAndLaterMessagesReachNothing() throws Exception {
        call("subscribe");

        assertEquals("S01 Nearby1 sOK", call("unsubscribe"));
        // After unsubscribing no PendingIntent is left, so the sighting stores and notifies
        // nothing.
        sight(message(8));

        assertEquals(Set.of(), stored());
        assertEquals(0, notifications.size());
    }

    @Test
    public void getStoredContentAnswersEachStoredMessage() throws Exception {
        call("subscribe");
        sight(message(1));
        // A payload that is not JSON is dropped and must not appear in the answer.
        sight("Lunch is served");
        sight(message(2));

        JSONArray content = storedContent();

        // Compared as a set, since the store keeps no order.
        Set<String> answered = new HashSet<>();
        for (int i = 0; i < content.length(); i++) {
            answered.add(content.getJSONObject(i).toString());
        }
        assertEquals(Set.of(message(1).toString(), message(2).toString()), answered);
    }

    @Test
    public void clearStoredContentEmptiesTheStore() throws Exception {
        call("subscribe");
        sight(message(3));
        // Confirms something was stored before clearing it.
        assertEquals(1, stored().size());

        assertEquals("S01 Nearby1 sOK", call("clearStoredContent"));
        assertEquals(0, storedContent().length());
    }

    @Test
    public void subscribeAndUnsubscribeAnswerAnErrorWhileBluetoothIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        // F0 marks a failure with the callback not kept, 9 is Cordova's ERROR status, and the text
        // is the failed Task's ApiException message, status code then text.
        assertEquals("F09 Nearby1 s17: Bluetooth is off", call("subscribe"));
        assertEquals("F09 Nearby1 s17: Bluetooth is off", call("unsubscribe"));
    }

    @Test
    public void unknownActionAnswersInvalidAction() {
        // Status 7 is Cordova's INVALID_ACTION.
        assertEquals("F07 Nearby1 sInvalid action", call("fly"));
    }

    @Test
    public void receiverDropsAnotherAppsMessageAndKeepsOneForThisAppInAnyCaseOrWithoutAppId() throws Exception {
        call("subscribe");

        // An appId naming another app is dropped, one matching the package in any letter case is
        // kept, and a message without appId is kept.
        sight(message(1).put("appId", "com.other.app"));
        sight(message(2).put("appId", "COM.Dordadex.Menus4U"));
        sight(message(3));

        assertEquals(Set.of(message(2).put("appId", "COM.Dordadex.Menus4U").toString(), message(3).toString()), stored());
        assertNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification(2));
        assertNotNull(notifications.getNotification(3));
    }

    @Test
    public void receiverStoresTheSamePayloadOnce() throws Exception {
        call("subscribe");

        sight(message(4));
        // The store is a string set, so the identical payload is kept once.
        sight(message(4));

        assertEquals(Set.of(message(4).toString()), stored());
    }

    @Test
    public void receiverGivesTheWebsiteActionOnlyForAnHttpOrHttpsUrl() throws Exception {
        call("subscribe");

        sight(message(5).put("url", "http://menus4u.example/5"));
        // Only http and https URLs get the "Open Website" action; an ftp URL or no URL leaves
        // actions null.
        sight(message(6).put("url", "ftp://menus4u.example/6"));
        sight(message(9));

        assertEquals("Open Website", notifications.getNotification(5).actions[0].title);
        assertNull(notifications.getNotification(6).actions);
        assertNull(notifications.getNotification(9).actions);
    }
}
