// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which no registry serves.
// It holds the current activity and records every message the Java side sends to the game, printing each one.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Every UnitySendMessage call, as "gameObject.method: message", in the order sent. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }

    /**
     * Empty in this stub, like pause and quit below; in Unity these three act on the running
     * engine.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void quit() {
    }
}
