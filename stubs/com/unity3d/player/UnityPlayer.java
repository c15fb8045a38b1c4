// Stand-in for Unity's UnityPlayer: prints each message sent to a Unity object and keeps it for tests.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /** "object.method message", in the order sent. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Only prints and records; Unity calls the object's method.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        String m = object + "." + method + " " + message;
        System.out.println("UnitySendMessage " + m);
        messages.add(m);
    }
}
