/*
 * Stand-in for the device-management server that MDM Home talks to; not the real server. It serves
 * a folder on 127.0.0.1: FOLDER/<device_id>.json is a device's policy, FOLDER/<device_id>.png its
 * wallpaper. Every request must carry the group key in the X-SPPMKEY header, or it answers 403.
 *
 *   java stubs/mdmserver/MdmServer.java FOLDER PORT GROUP_KEY     (PORT 0 takes a free one)
 */
package mdmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MdmServer {
    private final HttpServer server;
    private final Path folder;
    private final String groupKey;
    // each request's path and query, in the order they came
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public MdmServer(Path folder, int port, String groupKey) throws IOException {
        this.folder = folder;
        this.groupKey = groupKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + "?" + query);
        String deviceId = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("device_id=")) {
                deviceId = URLDecoder.decode(pair.substring("device_id=".length()), StandardCharsets.UTF_8);
            }
        }
        int status = 200;
        Path file = null;
        if (!groupKey.equals(exchange.getRequestHeaders().getFirst("X-SPPMKEY"))) {
            status = 403;
        } else if (path.equals("/MdmHomePolicy")) {
            file = folder.resolve(deviceId + ".json");
        } else if (path.equals("/MdmHomeImage")) {
            file = folder.resolve(deviceId + ".png");
        } else if (path.equals("/MdmHomeImageEnd")) {
            System.out.println("MDM stand-in: device " + deviceId + " reported its wallpaper");
        } else {
            status = 404;
        }
        byte[] body = new byte[0];
        if (file != null && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else if (file != null) {
            status = 204;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        MdmServer server = new MdmServer(Paths.get(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("MDM stand-in serving " + args[0] + " at " + server.url());
    }
}
