// Stand-in for the HiChip camera SDK thread base com.hichip.base.HiThread (not served by any registry): a Thread
// whose loop runs while isRunning, with a sleep that swallows the interrupt.
package com.hichip.base;

public class HiThread extends Thread {
    protected volatile boolean isRunning = false;

    @Override
    public synchronized void start() {
        isRunning = true;
        super.start();
    }

    protected void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            isRunning = false;
        }
    }
}
