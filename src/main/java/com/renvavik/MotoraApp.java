package com.renvavik;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renvavik.data.MotoraApiClient;
import com.renvavik.data.SessionStore;
import com.renvavik.util.PlayAppUpdateCoordinator;

/**
 * Application do Motora: uma única SessionStore e um único cliente da API para todo o processo.
 */
public class MotoraApp extends Application {

    private SessionStore sessionStore;
    private MotoraApiClient apiClient;
    /**
     * Activities between onStart and onStop; above zero means some screen of the app is visible.
     */
    private volatile int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        sessionStore = new SessionStore(this);
        apiClient = new MotoraApiClient(sessionStore);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) { startedActivities++; }
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {
                startedActivities = Math.max(0, startedActivities - 1);
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        PlayAppUpdateCoordinator.init(this);
    }

    public MotoraApiClient getApiClient() {
        return apiClient;
    }

    public SessionStore getSessionStore() {
        return sessionStore;
    }

    public boolean isAppInForeground() {
        return startedActivities > 0;
    }
}
