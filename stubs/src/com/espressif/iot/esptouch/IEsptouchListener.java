// Stand-in for Espressif's com.espressif.iot.esptouch.IEsptouchListener (the esptouch library, not served by any registry).
package com.espressif.iot.esptouch;

/** Told of each device answer as it comes, on the thread that runs the task. */
public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
