/*
 * Stand-in for the Unity engine's Java bridge, which is not rebuilt here: UnitySendMessage prints
 * each message that the plug-in sends to the game, one line a message.
 */
package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
