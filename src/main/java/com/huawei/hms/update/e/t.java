/*
 * Routes each message by its what code: 101, 102 and 103 each hand the owner and the message's
 * Bundle to a different static call on s, and other codes are ignored.
 */
package com.huawei.hms.update.e;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class t extends Handler {
    final s a;

    t(s owner) {
        this.a = owner;
    }

    @Override
    public void handleMessage(Message meg) {
        // The cast runs before the switch, so obj must be a Bundle or null whatever the code.
        Bundle data = (Bundle) meg.obj;
        switch (meg.what) {
            case 101:
                s.access$7200(this.a, data);
                return;
            case 102:
                s.access$7800(this.a, data);
                return;
            case 103:
                s.access$8100(this.a, data);
                return;
            default:
                return;
        }
    }
}
