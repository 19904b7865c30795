// Stand-in for the CamHi demo app's helpers com.thecamhi.base.HiTools (not served by any registry). Pictures are
// written as PNG through Bitmap.compress.
package com.thecamhi.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HiTools {
    public static int dip2px(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 0: a picture name (IMG_yyyyMMdd_HHmmss.png), otherwise a recording name (VID_yyyyMMdd_HHmmss.rec). */
    public static String getFileNameWithTime(int type) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return type == 0 ? "IMG_" + time + ".png" : "VID_" + time + ".rec";
    }

    public static void hideVirtualKey(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean isSDCardValid() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        saveImage(path, bitmap);
    }

    public static boolean saveImage(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
