/*
 * An immutable boolean, made through result, that CallbackPayload sends to Unity as the result
 * field.
 */
package kr.co.sysavan.unitywrapper;

public class BooleanResultCallback {
    public final boolean value;

    private BooleanResultCallback(boolean value) {
        this.value = value;
    }

    public static BooleanResultCallback result(boolean value) {
        return new BooleanResultCallback(value);
    }
}
