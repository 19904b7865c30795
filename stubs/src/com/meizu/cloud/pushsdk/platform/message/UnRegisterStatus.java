// Stand-in for the Meizu push SDK status class com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus (no registry here serves
// it): the answer to an unregister request, as MzPushMessageReceiver reads it from the broadcast. The app reads none of it.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
    private final String code;
    private final String message;
    private final boolean isUnRegisterSuccess;

    public UnRegisterStatus(String code, String message, boolean isUnRegisterSuccess) {
        this.code = code;
        this.message = message;
        this.isUnRegisterSuccess = isUnRegisterSuccess;
    }

    @Override
    public String toString() {
        return "UnRegisterStatus{code=" + code + ", message=" + message + ", isUnRegisterSuccess=" + isUnRegisterSuccess + "}";
    }
}
