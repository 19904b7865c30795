// Stand-in for Espressif's com.espressif.iot.esptouch.IEsptouchTask (the esptouch library, not served by any registry).
package com.espressif.iot.esptouch;

import java.util.List;

/** Hands the Wi-Fi settings to devices waiting to be set up and collects their answers. */
public interface IEsptouchTask {
    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    List<IEsptouchResult> executeForResults(int expectTaskResultCount);
}
