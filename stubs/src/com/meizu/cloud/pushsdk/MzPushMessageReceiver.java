// Stand-in for the Meizu push SDK base receiver com.meizu.cloud.pushsdk.MzPushMessageReceiver (no registry here
// serves it). onReceive turns these broadcasts into the calls a subclass implements:
//   com.meizu.flyme.push.intent.MESSAGE               extra "message" (String)          -> onMessage
//   com.meizu.flyme.push.intent.REGISTER.FEEDBACK     extra "registerId" (String)       -> onRegister
//   com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK   extra "isUnRegisterSuccess" (boolean) -> onUnRegister
//   com.meizu.flyme.push.intent.PLATFORM_STATUS       extra "method": "push_status", "register_status",
//       "unregister_status", "sub_tags" or "sub_alias" -> onPushStatus, onRegisterStatus, onUnRegisterStatus,
//       onSubTagsStatus, onSubAliasStatus; every status reads extras "code" and "message" (Strings), and by method
//       "switchNotificationMessage" and "switchThroughMessage" (booleans), "pushId", "isUnRegisterSuccess",
//       "tags" (String), "alias" (String).
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.meizu.flyme.push.intent.MESSAGE";
    public static final String ACTION_REGISTER = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";
    public static final String ACTION_UNREGISTER = "com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK";
    public static final String ACTION_PLATFORM_STATUS = "com.meizu.flyme.push.intent.PLATFORM_STATUS";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String action = intent.getAction();
        if (ACTION_MESSAGE.equals(action)) {
            onMessage(context, e.getString("message"));
        } else if (ACTION_REGISTER.equals(action)) {
            onRegister(context, e.getString("registerId"));
        } else if (ACTION_UNREGISTER.equals(action)) {
            onUnRegister(context, e.getBoolean("isUnRegisterSuccess"));
        } else if (ACTION_PLATFORM_STATUS.equals(action)) {
            String code = e.getString("code");
            String message = e.getString("message");
            String method = e.getString("method", "");
            switch (method) {
                case "push_status":
                    onPushStatus(context, new PushSwitchStatus(code, message,
                            e.getBoolean("switchNotificationMessage"), e.getBoolean("switchThroughMessage")));
                    break;
                case "register_status":
                    onRegisterStatus(context, new RegisterStatus(code, message, e.getString("pushId")));
                    break;
                case "unregister_status":
                    onUnRegisterStatus(context, new UnRegisterStatus(code, message,
                            e.getBoolean("isUnRegisterSuccess")));
                    break;
                case "sub_tags":
                    onSubTagsStatus(context, new SubTagsStatus(code, message, e.getString("tags")));
                    break;
                case "sub_alias":
                    onSubAliasStatus(context, new SubAliasStatus(code, message, e.getString("alias")));
                    break;
            }
        }
    }

    public abstract void onMessage(Context context, String message);

    public abstract void onRegister(Context context, String registerId);

    public abstract void onUnRegister(Context context, boolean success);

    public abstract void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus);

    public abstract void onRegisterStatus(Context context, RegisterStatus registerStatus);

    public abstract void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus);

    public abstract void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus);

    public abstract void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus);
}
