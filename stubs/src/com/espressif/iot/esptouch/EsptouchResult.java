// Stand-in for Espressif's esptouch result class (the esptouch library, not served by any registry).
package com.espressif.iot.esptouch;

/** A device answer (its BSSID and IP), or the failed or cancelled outcome of a task with no answer. */
class EsptouchResult implements IEsptouchResult {
    private final boolean mSuc;
    private final boolean mCancelled;
    private final String mBssid;
    private final String mIp;

    EsptouchResult(boolean suc, boolean cancelled, String bssid, String ip) {
        mSuc = suc;
        mCancelled = cancelled;
        mBssid = bssid;
        mIp = ip;
    }

    @Override
    public boolean isSuc() {
        return mSuc;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public String toString() {
        return "EsptouchResult{suc=" + mSuc + ", cancelled=" + mCancelled + ", bssid=" + mBssid + ", ip=" + mIp + "}";
    }
}
