// Stand-in for Unity's UnityPlayer: the engine is not rebuilt here, so each message is logged
// (tag "Unity") to show what the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        Log.i("Unity", gameObject + "." + method + "(" + argument + ")");
    }
}
