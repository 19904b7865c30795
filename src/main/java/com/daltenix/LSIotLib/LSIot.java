/*
 * Wraps a native library that scans for devices and talks to a publish/subscribe server. Java
 * calls its native methods, and native code calls back DataInCb and EvtCb, which pass their
 * arguments on to a single registered listener. Register that listener with SetInterface before
 * callbacks are expected, or they are silently dropped.
 */
package com.daltenix.LSIotLib;

public class LSIot {

    static {
        System.loadLibrary("LSIot");    // Load native lib here.
    }

    /**
     * Only one listener is held, so each SetInterface call replaces the previous one.
     */
    private LSIotInterface mLsIotInterface = null;

    public void SetInterface(LSIotInterface lsIotInterface) {
        mLsIotInterface = lsIotInterface;
    }

    public interface LSIotInterface {

        /**
         * The forwarding methods below discard the boolean results of both callbacks.
         */
        boolean DataInCb(String dev_uuid, String topic, byte[] data);

        boolean EvtCb(int evt, byte[] data);
    }

    public static final int EVT_ID_SCAN_FOUND            = 0x1000;

    public static final int EVT_IDSERVER_CONNECT_LOST    =  1;

    // Called from native code; forwards incoming data to the registered interface.
    public void DataInCb(String dev_uuid, String topic, byte[] payload, Object obj){
        // The trailing obj argument is ignored, and only the first three values reach the
        // listener.
        if (mLsIotInterface != null) {
            mLsIotInterface.DataInCb(dev_uuid, topic, payload);
        }
    }

    // Called from native code; forwards events to the registered interface.
    public void EvtCb(final int iEvent, byte[] payload, Object obj){
        if (mLsIotInterface != null) {
            mLsIotInterface.EvtCb(iEvent, payload);
        }
    }

    public native void ScanDev(String dev_uuid);

    public native void StopScanDev();

    public static final int EVT_ID_SERVER_CONNECT_OK     = 0;

    public native int Init(String azServerURI, int piCleanSession, String pazUsername, String pazPassword,
                              String azOptTopic, boolean bUseTLS, int iPubQOS, int iSubQOS);

    public native int Connect();

    public native int Disconnect();

    public native int Subscribe(String azTopic, int iQos);

    public native int UnSubscribe(String azTopic);

    public native int Publish(String azTopic, byte[] data, int iQos, int iRetained);

}
