// Stand-in for the vendor's MQTT cloud broker (mqtt.iot-cloud.example:61613): an embedded Moquette broker
// on 127.0.0.1:61613, in memory, accepting any user.
package standin.broker;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.util.Properties;

public class Broker {
    public static final int PORT = 61613;

    private Server mServer;

    public synchronized void start() throws IOException {
        if (mServer != null) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(PORT));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.mqtt.message_size", "65536");
        Server server = new Server();
        server.startServer(new MemoryConfig(p));
        mServer = server;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stopServer();
            mServer = null;
        }
    }

    public static void main(String[] args) throws IOException {
        final Broker broker = new Broker();
        broker.start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::stop));
        System.out.println("Broker on 127.0.0.1:" + PORT);
    }
}
