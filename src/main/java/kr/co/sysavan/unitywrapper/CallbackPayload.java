/*
 * Each constructor fills an ordered field map from one kind of result: a login, owned items, a
 * boolean or a status. The Send methods turn the map into JSON and pass it through
 * UnitySendMessage, differing only in the Unity method they name; ErrorManager uses the same
 * static send.
 */
package kr.co.sysavan.unitywrapper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.sysavan.pinkfongid.PinkfongID;

/**
 * A result for the Unity object named unityCallbackObjectName, sent to it as a JSON message.
 */
public class CallbackPayload {
    private final String unityCallbackObjectName;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    private CallbackPayload(String unityCallbackObjectName) {
        this.unityCallbackObjectName = unityCallbackObjectName;
    }

    public CallbackPayload(String unityCallbackObjectName, PinkfongID.LoginResult result) {
        this(unityCallbackObjectName);
        fields.put("isSuccess", result.isSuccess());
        // A failed token fetch hands on an empty token: Unity gets null.
        String accessToken = result.getAccessToken();
        fields.put("accessToken", accessToken == null || accessToken.isEmpty() ? null : accessToken);
        fields.put("isAuthCancelled", result.isAuthCancelled());
        fields.put("error", result.getErrorMessageForUser());
    }

    public CallbackPayload(String unityCallbackObjectName, List<String> ownedItems) {
        this(unityCallbackObjectName);
        // Wrapped ahead of time so the items are already a JSON array when the map becomes a
        // JSONObject.
        fields.put("items", new JSONArray(ownedItems));
    }

    public CallbackPayload(String unityCallbackObjectName, BooleanResultCallback callback) {
        this(unityCallbackObjectName);
        fields.put("result", callback.value);
    }

    public CallbackPayload(String unityCallbackObjectName, StatusResultCallback callback) {
        this(unityCallbackObjectName);
        // String.valueOf turns any status into text, so a null status is sent as the string null.
        fields.put("status", String.valueOf(callback.status));
    }

    static void send(String unityCallbackObjectName, String method, Map<String, ?> fields) {
        // Unity calls the named method on the named GameObject with the JSON text as its single
        // argument.
        UnityPlayer.UnitySendMessage(unityCallbackObjectName, method, new JSONObject(fields).toString());
    }

    public void SendMessage() {
        send(unityCallbackObjectName, "OnLoginResult", fields);
    }

    public void SendOwnedItemMessage() {
        send(unityCallbackObjectName, "OnOwnedItems", fields);
    }

    public void SendKidslockMessage() {
        send(unityCallbackObjectName, "OnKidsLockResult", fields);
    }

    public void SendStatusResultMessage() {
        send(unityCallbackObjectName, "OnLogoutStatus", fields);
    }
}
