/*
 * Push broadcasts are played through the console, and the test checks what the receivers log. A
 * Huawei registration, message, state change and notification click each produce a log line under
 * the tag TAG. A package-manager query shows that exactly one receiver, MzReceiver, answers each
 * Meizu action within the app's package.
 */
package com.zennevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class PushReceiverTest extends AppTest {

    @Test
    public void huaweiReceiverLogsTokenMessageStateAndEvent() {
        phone.start(null);
        // The console command adds extras as name=value pairs. A :bytes or :bool suffix gives the
        // extra that type, so msg_data arrives as a byte array and push_state as a boolean.
        run("broadcast com.huawei.android.push.intent.REGISTRATION device_token=tok1",
                "broadcast com.huawei.android.push.intent.RECEIVE msg_data:bytes=hello device_token=tok1",
                "broadcast com.huawei.intent.action.PUSH_STATE push_state:bool=true",
                "broadcast com.huawei.android.push.intent.CLICK");
        // Only the messages are kept, and the full list is used as each failure message so a
        // mismatch shows everything that was logged.
        List<String> logs = ShadowLog.getLogsForTag("TAG").stream().map(l -> l.msg).collect(Collectors.toList());
        for (String s : new String[]{"华为推送onTokentok1", "华为推送onPushMsghello arg2 tok1", "华为推送onPushStatetrue"}) {
            assertTrue(logs.toString(), logs.contains(s));
        }
        // Only the start of the click event's line is fixed; whatever follows the event name is
        // not checked.
        assertTrue(logs.toString(), logs.stream().anyMatch(s -> s.startsWith("华为推送onEventNOTIFICATION_OPENED")));
    }

    @Test
    public void meizuReceiverIsDeclaredForEachActionOfItsBase() {
        for (String action : new String[]{MzPushMessageReceiver.ACTION_MESSAGE, MzPushMessageReceiver.ACTION_REGISTER,
                MzPushMessageReceiver.ACTION_UNREGISTER, MzPushMessageReceiver.ACTION_PLATFORM_STATUS}) {
            List<ResolveInfo> r = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryBroadcastReceivers(new Intent(action).setPackage("com.zennevex.ifishtank"), 0);
            // Exactly one match means no other receiver in the package also answers the action,
            // and it must be MzReceiver.
            assertEquals(action, 1, r.size());
            assertEquals(MzReceiver.class.getName(), r.get(0).activityInfo.name);
        }
    }
}
