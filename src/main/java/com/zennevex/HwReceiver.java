/*
 * Extends the Huawei push SDK's PushReceiver to log each callback it overrides under the tag "TAG"
 * and to hand every one of them to the base class, so the SDK's default handling still runs. No
 * state is kept between calls.
 */
package com.zennevex;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

import java.io.FileWriter;
import java.io.IOException;

/**
 * 华为推送接收器
 */

public class HwReceiver extends PushReceiver {


    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        // Here and in both onToken overloads the base call runs before logging, while the
        // onPushMsg overloads and onPushState log first.
        super.onEvent(context, event, extras);
        Log.d("TAG", "华为推送" + "onEvent" + event + " Bundle " + extras);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        // new String(msg) decodes the payload with the platform's default charset.
        Log.d("TAG", "华为推送" + "onPushMsg" + new String(msg) + " Bundle " + extras);
        // The base class's return value is passed back unchanged.
        return super.onPushMsg(context, msg, extras);
    }


    @Override
    public void onPushMsg(Context context, byte[] msg, String token) {

        Log.d("TAG", "华为推送" + "onPushMsg" + new String(msg) + " arg2 " + token);
        super.onPushMsg(context, msg, token);
    }

    @Override
    public void onPushState(Context context, boolean webstate) {

        Log.d("TAG", "华为推送" + "onPushState" + webstate);
        super.onPushState(context, webstate);
    }

    @Override
    public void onToken(Context context, String token, Bundle extras) {

        super.onToken(context, token, extras);
        Log.d("TAG", "华为推送" + "onToken" + token + "bundke " + extras);
    }

    @Override
    public void onToken(Context context, String token) {

        super.onToken(context, token);
        Log.d("TAG", "华为推送" + "onToken" + token);
    }


    // 追加一行到外部存储中的 huawei.txt
    private void writeToFile(String data) {
        // The path points to a fixed push folder under external storage; if that folder does not
        // exist, FileWriter throws and the line is lost.
        String filePath = Environment.getExternalStorageDirectory() + "/com/" +
                "vendor/ifishtank/push/huawei.txt";
        try {
            // Append mode keeps earlier lines, each call opens and closes the file itself, and an
            // IOException is only printed.
            FileWriter fw = new FileWriter(filePath, true);
            fw.write(data + "\r\n");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
