package com.nanigans.android.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Nanigans ad-tracking SDK, which no registry serves. It keeps the app id, user
 * id and debug flag it is given, and prints each event it would send, keeping it for tests.
 */
public class NanigansEventManager {
    public enum TYPE { USER, PURCHASE }

    private static final NanigansEventManager instance = new NanigansEventManager();

    public int appId;
    public String userId;
    public boolean debug;
    /** Each event as the SDK got it, in the order sent. */
    public final List<String> events = new ArrayList<>();

    public static NanigansEventManager getInstance() {
        return instance;
    }

    public void onActivityCreate(Context context, int appId) {
        this.appId = appId;
        record("session start");
    }

    public void onDestroy() {
        record("session end");
        appId = 0;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void trackAppLaunch(String url) {
        record("launch " + url);
    }

    public void trackNanigansEvent(TYPE type, String name, NanigansEventParameter... parameters) {
        StringBuilder event = new StringBuilder(type + " " + name);
        for (NanigansEventParameter parameter : parameters) {
            event.append(' ').append(parameter.name).append('=').append(parameter.value);
        }
        record(event.toString());
    }

    private void record(String event) {
        String line = event + " [app " + appId + ", user " + userId + (debug ? ", debug" : "") + "]";
        events.add(line);
        System.out.println("Nanigans " + line);
    }
}
