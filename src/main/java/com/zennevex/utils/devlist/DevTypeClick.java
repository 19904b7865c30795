/*
 * Callback interface that passes a device type and a clicked item id.
 */
package com.zennevex.utils.devlist;

public interface DevTypeClick {
    void getType(int devType, int itemClickId);
}
