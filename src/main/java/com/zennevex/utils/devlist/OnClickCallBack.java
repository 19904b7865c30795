/*
 * Callback that receives the adapter position of a tapped device-type row.
 */
package com.zennevex.utils.devlist;

public interface OnClickCallBack {
    public void callBack(int position);
}
