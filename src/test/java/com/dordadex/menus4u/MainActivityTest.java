/*
 * Checks that booting MainActivity under Robolectric brings up Cordova with NearbyPlugin
 * registered in its plug-in manager and creates the notification channel.
 */
package com.dordadex.menus4u;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.dordadex.senseview.nearby.NearbyPlugin;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBootsCordovaWhichCreatesThePluginFromConfigXmlAndItsChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's appView field is reached by reflection to get at the web view's plug-in
        // manager.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");

        // Runs an action through the manager as the JS bridge would, so the plug-in is loaded
        // before the checks below.
        appView.getPluginManager().exec("NearbyPlugin", "getStoredContent", "Nearby1", "[]");

        assertTrue(appView.getPluginManager().getPlugin("NearbyPlugin") instanceof NearbyPlugin);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The same channel id is the one the plug-in's notifications are expected to carry in
        // NearbyPluginTest.
        assertNotNull(notifications.getNotificationChannel("SV_NOTIFY_CHANNEL_ID"));
    }
}
