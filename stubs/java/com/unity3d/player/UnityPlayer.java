// Stand-in for Unity's UnityPlayer: no Unity host here; messages go nowhere.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
    }
}
