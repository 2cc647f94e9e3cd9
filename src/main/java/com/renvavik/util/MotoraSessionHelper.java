/*
 * Fetches the current user from the API's me call on a new background thread. On success it saves
 * the login again, keeping the stored session id and driver-online flag and taking email and role
 * from the response where present, then runs the optional callback.
 */
package com.renvavik.util;

import com.renvavik.MotoraApp;
import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;

public final class MotoraSessionHelper {
    private MotoraSessionHelper() {
    }

    public static void syncFromApi(MotoraApp app, Runnable onDone) {
        MotoraApiClient api = app.getApiClient();
        SessionStore store = app.getSessionStore();
        new Thread(() -> {
            MotoraApiClient.ApiResult me = api.me();
            if (me.ok) {
                store.saveLogin(
                        store.getSessionId(),
                        me.json.optString("email", store.getEmail()),
                        me.json.optString("role", store.getRole()),
                        store.isDriverOnline());
            }
            // onDone runs on that worker thread, and it runs even when the call fails.
            if (onDone != null) {
                onDone.run();
            }
        }).start();
    }
}
