/*
 * Names the preferences file and the key under which received payloads are stored.
 */
package com.dordadex.senseview.nearby;

public class Constants {

    public interface SHARED_PREFERENCES {
        String KEY = "com.dordadex.senseview.nearby.pref";
        String CONTENT_KEY = KEY + ".content";
    }

}
