// Stand-in for the HiChip camera SDK interface com.hichip.callback.ICameraIOSessionCallback (the SDK is not served
// by any registry). HiCamera calls it from its worker thread.
package com.hichip.callback;

import com.hichip.control.HiCamera;

public interface ICameraIOSessionCallback {
    /** state: 0 disconnected, 1 connecting, 2 connected, 3 wrong user or password, 4 logged in. */
    void receiveSessionState(HiCamera camera, int state);

    /** type: the IO control code that was sent; result 0 means the camera accepted it. */
    void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int result);
}
