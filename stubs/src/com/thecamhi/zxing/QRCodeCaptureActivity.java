// Stand-in for the CamHi demo app's camera QR scanner com.thecamhi.zxing.QRCodeCaptureActivity (not served by any
// registry). There is no phone camera: the "scanned" uid is the system property ifishtank.cameraQr. It finishes
// at once with RESULT_OK and the uid in the extra "uid", or RESULT_CANCELED when the property is unset or empty.
package com.thecamhi.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class QRCodeCaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uid = System.getProperty("ifishtank.cameraQr");
        if (uid == null || uid.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("uid", uid));
        }
        finish();
    }
}
