// Stand-in for Unity's UnityPlayer: the engine's view. No game runs here; the view stays empty.
// UnitySendMessage, the engine's way of handing a message to a game object, records every message in
// order (read them with getMessages()) and prints each to stdout.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    private static final List<String> messages = new ArrayList<>();

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    // With no engine there is nothing to resume, pause or shut down.
    public void resume() {
    }

    public void pause() {
    }

    public void quit() {
    }

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(message);
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }

    /** Every message sent so far, oldest first. */
    public static synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }
}
