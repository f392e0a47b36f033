package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It holds the game's
 * Activity and prints each message the plug-ins send to a game object, keeping it for tests.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "gameObject.method(message)", in the order sent. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("Unity received " + line);
    }
}
