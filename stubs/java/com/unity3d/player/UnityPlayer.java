// Stand-in for Unity's UnityPlayer: no Unity host here; the messages sent to it are kept, as its game objects would get them.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** "<game object>.<method>(<message>)", in the order sent. */
    public static final List<String> sent = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String methodName, String message) {
        sent.add(gameObject + "." + methodName + "(" + message + ")");
    }
}
