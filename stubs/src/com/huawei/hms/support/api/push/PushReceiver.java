// Stand-in for the Huawei HMS 2.x push SDK base receiver com.huawei.hms.support.api.push.PushReceiver (served only
// from Huawei's own repository). onReceive turns these broadcasts into the calls a subclass overrides:
//   com.huawei.android.push.intent.REGISTRATION  extra "device_token" (String)       -> onToken(context, token, extras)
//   com.huawei.android.push.intent.RECEIVE       extra "msg_data" (byte[]),
//                                                extra "device_token" (String)      -> onPushMsg(context, msg, extras)
//   com.huawei.intent.action.PUSH_STATE          extra "push_state" (boolean)       -> onPushState(context, state)
//   com.huawei.android.push.intent.CLICK         extra "event" (an Event name,
//                                                NOTIFICATION_OPENED when absent)   -> onEvent(context, event, extras)
// The defaults hand the Bundle forms on to the older two-argument forms.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_PUSH_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";
    public static final String ACTION_EVENT = "com.huawei.android.push.intent.CLICK";

    public enum Event {
        NOTIFICATION_OPENED,
        NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String action = intent.getAction();
        if (ACTION_TOKEN.equals(action)) {
            onToken(context, extras.getString("device_token"), extras);
        } else if (ACTION_PUSH_MESSAGE.equals(action)) {
            byte[] msg = extras.getByteArray("msg_data");
            onPushMsg(context, msg == null ? new byte[0] : msg, extras);
        } else if (ACTION_PUSH_STATE.equals(action)) {
            onPushState(context, extras.getBoolean("push_state"));
        } else if (ACTION_EVENT.equals(action)) {
            String event = extras.getString("event");
            onEvent(context, event == null ? Event.NOTIFICATION_OPENED : Event.valueOf(event), extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
        onToken(context, token);
    }

    public void onToken(Context context, String token) {
    }

    /** Returns whether the message was handled; the default hands it on with the token and returns false. */
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        onPushMsg(context, msg, extras.getString("device_token"));
        return false;
    }

    public void onPushMsg(Context context, byte[] msg, String token) {
    }

    public void onPushState(Context context, boolean connected) {
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }
}
