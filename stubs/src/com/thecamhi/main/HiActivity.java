// Stand-in for the CamHi demo app's base screen com.thecamhi.main.HiActivity (not served by any registry).
package com.thecamhi.main;

import android.app.Activity;

public class HiActivity extends Activity {
    /** The demo app's loading dialog; this stand-in never shows one, so there is nothing to close. */
    public void dismissLoadingProgress() {
    }
}
