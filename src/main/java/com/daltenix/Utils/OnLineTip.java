/*
 * Single-method callback that hands a boolean online state to its implementer.
 */
package com.daltenix.Utils;

public interface OnLineTip {
	 void getResult(boolean isOnLine);
}
