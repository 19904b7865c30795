// Stand-in for the HiChip camera SDK logger com.hichip.base.HiLog (not served by any registry): prints the line.
package com.hichip.base;

public class HiLog {
    public static void v(String msg) {
        System.out.println("HiLog V " + msg);
    }

    public static void e(String msg) {
        System.err.println("HiLog E " + msg);
    }
}
