package weaver.monitor.robot.core.helper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.SSLSocketFactory;

import weaver.monitor.robot.core.util.CommandUtil;

/**
 * Network checks of the weaver-im server: listening ports, raw TCP exchanges and the WebSocket
 * handshake.
 */
public class WeaverImHelper {

    private static final int TIMEOUT = 5000;

    /**
     * The output of netstat -an.
     */
    public static String getNetStat() {
        List<String> lines = CommandUtil.execSystemCommand("netstat -an", true);
        return String.join(System.lineSeparator(), lines);
    }

    /**
     * True when netstat shows a listening socket on the port.
     */
    public static boolean checkPortByNetStat(String port) {
        for (String line : getNetStat().split("\\r?\\n")) {
            String upper = line.toUpperCase();
            if (upper.contains("LISTEN") && line.matches(".*[:.]" + port.trim() + "\\s.*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Connects to host:port, sends input (when not empty) and returns what the server answers
     * within the timeout; the error text when the connection fails.
     */
    public static String tcp(String host, int port, String input) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            if (input != null && !input.isEmpty()) {
                OutputStream out = socket.getOutputStream();
                out.write(input.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            byte[] buffer = new byte[4096];
            int len;
            try {
                len = socket.getInputStream().read(buffer);
            } catch (SocketTimeoutException e) {
                len = 0;
            }
            return len <= 0 ? "" : new String(buffer, 0, len, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    /**
     * tcp on each port, keyed by port.
     */
    public static Map<Integer, String> tcps(String host, List<Integer> ports, String input) {
        Map<Integer, String> result = new LinkedHashMap<>();
        for (Integer port : ports) {
            result.put(port, tcp(host, port, input));
        }
        return result;
    }

    /**
     * Sends a WebSocket upgrade request to the ws(s) or http(s) url; true when the server answers
     * 101 Switching Protocols.
     */
    public static boolean webSocket(String url) {
        try {
            URI uri = new URI(url);
            boolean secure = "wss".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
            int port = uri.getPort() > 0 ? uri.getPort() : (secure ? 443 : 80);
            String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            byte[] key = new byte[16];
            ThreadLocalRandom.current().nextBytes(key);
            try (Socket socket = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), port), TIMEOUT);
                socket.setSoTimeout(TIMEOUT);
                String request = "GET " + path + " HTTP/1.1\r\n"
                        + "Host: " + uri.getHost() + ":" + port + "\r\n"
                        + "Upgrade: websocket\r\n"
                        + "Connection: Upgrade\r\n"
                        + "Sec-WebSocket-Key: " + Base64.getEncoder().encodeToString(key) + "\r\n"
                        + "Sec-WebSocket-Version: 13\r\n\r\n";
                socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().flush();
                String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                return statusLine != null && statusLine.matches("HTTP/\\S+ 101\\b.*");
            }
        } catch (Exception e) {
            return false;
        }
    }
}
