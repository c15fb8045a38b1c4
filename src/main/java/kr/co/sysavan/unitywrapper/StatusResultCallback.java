/*
 * An immutable status of any type, made through result, that CallbackPayload sends to Unity as
 * text.
 */
package kr.co.sysavan.unitywrapper;

public class StatusResultCallback {
    public final Object status;

    private StatusResultCallback(Object status) {
        this.status = status;
    }

    public static StatusResultCallback result(Object status) {
        return new StatusResultCallback(status);
    }
}
