// Stand-in for the HiChip camera SDK interface com.hichip.callback.ICameraPlayStateCallback (not served by any
// registry). HiCamera calls it from its worker thread.
package com.hichip.callback;

import com.hichip.control.HiCamera;

public interface ICameraPlayStateCallback {
    /** cmd: 0 picture size (width, height), 3 recording started, 4 recording ended. */
    void callbackState(HiCamera camera, int cmd, int width, int height);

    void callbackPlayUTC(HiCamera camera, int utc);
}
