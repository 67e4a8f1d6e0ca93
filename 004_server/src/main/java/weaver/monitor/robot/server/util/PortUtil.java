package weaver.monitor.robot.server.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PortUtil {

    /**
     * A port in [start, end] that nothing listens on, picked at random; -1 when all are taken.
     */
    public static int getRandomFreePort(int start, int end) {
        List<Integer> ports = new ArrayList<>();
        for (int port = start; port <= end; port++) {
            ports.add(port);
        }
        Collections.shuffle(ports);
        for (int port : ports) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // in use
            }
        }
        return -1;
    }
}
