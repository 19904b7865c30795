// Stand-in for the Meizu push SDK status class com.meizu.cloud.pushsdk.platform.message.RegisterStatus (no registry here serves
// it): the answer to a register request, as MzPushMessageReceiver reads it from the broadcast. The app reads none of it.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private final String code;
    private final String message;
    private final String pushId;

    public RegisterStatus(String code, String message, String pushId) {
        this.code = code;
        this.message = message;
        this.pushId = pushId;
    }

    @Override
    public String toString() {
        return "RegisterStatus{code=" + code + ", message=" + message + ", pushId=" + pushId + "}";
    }
}
