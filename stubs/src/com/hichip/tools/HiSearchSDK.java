// Stand-in for the HiChip camera SDK LAN search com.hichip.tools.HiSearchSDK (not served by any registry). The
// cameras are simulated in this process (com.hichip.control.HiCamera), so the search asks HiCamera which ones are
// on the LAN, once a second until stop(), and reports each camera once per search. They all live on this machine.
package com.hichip.tools;

import com.hichip.control.HiCamera;

import java.util.HashSet;
import java.util.Set;

public class HiSearchSDK {
    public static class HiSearchResult {
        public String uid;
        public String ip;

        HiSearchResult(String uid, String ip) {
            this.uid = uid;
            this.ip = ip;
        }
    }

    /** Called on the search thread for each camera found. */
    public interface ISearchResult {
        void onReceiveSearchResult(HiSearchResult result);
    }

    private final ISearchResult mCallback;
    private volatile Thread mThread;

    public HiSearchSDK(ISearchResult callback) {
        mCallback = callback;
    }

    public synchronized void search() {
        stop();
        mThread = new Thread(() -> {
            Set<String> reported = new HashSet<>();
            try {
                while (mThread == Thread.currentThread()) {
                    for (String uid : HiCamera.getLanCameras()) {
                        if (reported.add(uid)) {
                            mCallback.onReceiveSearchResult(new HiSearchResult(uid, "127.0.0.1"));
                        }
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }, "HiSearchSDK");
        mThread.setDaemon(true);
        mThread.start();
    }

    public synchronized void stop() {
        Thread t = mThread;
        mThread = null;
        if (t != null) {
            t.interrupt();
        }
    }
}
