/*
 * Reacts to nothing: every Meizu push callback is overridden with an empty body, so messages,
 * registration ids and status results delivered by the SDK are discarded.
 */
package com.zennevex;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

/**
 * 魅族推送监听接收器, 需要继承 MzPushMessageReceiver
 */

    public class MzReceiver extends MzPushMessageReceiver {

        @Override
        public void onMessage(Context context, String message) {}

        /**
         * The registerId is not stored, so no other code can read it from this receiver.
         */
        @Override
        public void onRegister(Context context, String registerId) {}

        @Override
        public void onUnRegister(Context context, boolean success) {}

        @Override
        public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {}

        /**
         * The status callbacks for registration, unregistration, the push switch, tags and aliases
         * likewise ignore their results, failures included.
         */
        @Override
        public void onRegisterStatus(Context context, RegisterStatus registerStatus) {}

        @Override
        public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {}

        @Override
        public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) { }

        @Override
        public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) { }
}
