// Stand-in for the CamHi demo app's toast helper com.thecamhi.base.HiToast (not served by any registry).
package com.thecamhi.base;

import android.content.Context;
import android.widget.Toast;

public class HiToast {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
