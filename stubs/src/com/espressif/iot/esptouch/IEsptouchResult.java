// Stand-in for Espressif's com.espressif.iot.esptouch.IEsptouchResult (the esptouch library, not served by any registry).
package com.espressif.iot.esptouch;

/** One outcome of an esptouch task: a device that took the Wi-Fi settings, or the failure when none did. */
public interface IEsptouchResult {
    boolean isSuc();

    boolean isCancelled();
}
