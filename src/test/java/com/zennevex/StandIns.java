package com.zennevex;

import standin.broker.Broker;
import standin.cloud.CloudServer;
import standin.device.Devices;

/** Starts the cloud, broker and device stand-ins once for all the tests of a run, as stubs/run does for the app. */
public final class StandIns {
    private static boolean started;
    /** The simulated devices, for tests that look at their state. */
    public static Devices devices;

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        CloudServer.seed();
        CloudServer.seedDevices();
        CloudServer.start("127.0.0.1", 80);
        new Broker().start();
        devices = new Devices();
        devices.start();
        started = true;
    }
}
