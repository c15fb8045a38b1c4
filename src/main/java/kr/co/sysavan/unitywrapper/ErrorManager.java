/*
 * Reports errors and empty results to a Unity object through CallbackPayload.send, from either a
 * bare code or a membership Result.Error's state.
 */
package kr.co.sysavan.unitywrapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.sysavan.pinkfongid.membership.data.Result;

/**
 * Errors go to the Unity object's "OnError" method, results with nothing to report to "OnEmpty".
 */
public class ErrorManager {
    public static void sendErrorCallback(String unityCallbackObjectName, int code) {
        CallbackPayload.send(unityCallbackObjectName, "OnError", Collections.singletonMap("code", code));
    }

    public static void sendErrorCallback(String unityCallbackObjectName, Result.Error error) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("code", error.getState().getCode());
        // The state's string form travels beside its code, so Unity gets both.
        fields.put("error", String.valueOf(error.getState()));
        CallbackPayload.send(unityCallbackObjectName, "OnError", fields);
    }

    public static void sendEmptyCallback(String unityCallbackObjectName) {
        // An empty map is still sent, as the JSON text {}.
        CallbackPayload.send(unityCallbackObjectName, "OnEmpty", Collections.emptyMap());
    }
}
