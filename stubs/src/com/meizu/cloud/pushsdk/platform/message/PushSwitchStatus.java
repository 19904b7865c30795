// Stand-in for the Meizu push SDK status class com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus (no
// registry here serves it): the notification and pass-through message switches, as MzPushMessageReceiver reads
// them from the broadcast. The app reads none of it.
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
    private final String code;
    private final String message;
    private final boolean switchNotificationMessage;
    private final boolean switchThroughMessage;

    public PushSwitchStatus(String code, String message, boolean switchNotificationMessage,
                            boolean switchThroughMessage) {
        this.code = code;
        this.message = message;
        this.switchNotificationMessage = switchNotificationMessage;
        this.switchThroughMessage = switchThroughMessage;
    }

    @Override
    public String toString() {
        return "PushSwitchStatus{code=" + code + ", message=" + message + ", notification="
                + switchNotificationMessage + ", through=" + switchThroughMessage + "}";
    }
}
