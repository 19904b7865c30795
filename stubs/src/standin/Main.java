// Starts the server and device stand-ins in one process, as stubs/run needs them: the cloud stand-in
// (standin.cloud.CloudServer, 127.0.0.1:80), the MQTT broker (standin.broker.Broker) and the simulated devices
// (standin.device.Devices), which come online in the cloud stand-in once they have their Wi-Fi settings.
package standin;

import standin.broker.Broker;
import standin.cloud.CloudServer;
import standin.device.Devices;

public class Main {
    public static void main(String[] args) throws Exception {
        CloudServer.seed();
        CloudServer.start();
        Broker.main(args);
        Devices.main(args);
    }
}
