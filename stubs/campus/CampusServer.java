/*
 * Stand-in for the campus server: serves mapPositions.json and pocketGuide.json from a folder, with
 * their last-updated times at /startup, and records check-ins. Run: java stubs/campus/CampusServer.java FOLDER PORT
 */
package campus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CampusServer {
    public final List<Map<String, String>> checkIns = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CampusServer(Path folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/startup", x -> {
            String maps = updated(folder.resolve("mapPositions.json"));
            send(x, 200, "{\"latestMapsLastUpdated\":\"" + maps + "\",\"latestLocationsLastUpdated\":\"" + maps
                    + "\",\"latestPocketGuideLastUpdated\":\"" + updated(folder.resolve("pocketGuide.json")) + "\"}");
        });
        for(String name : new String[]{"mapPositions", "pocketGuide"}){
            server.createContext("/" + name, x -> send(x, 200, Files.readString(folder.resolve(name + ".json"))));
        }
        server.createContext("/checkin", x -> {
            Map<String, String> form = new HashMap<>();
            for(String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")){
                String[] kv = pair.split("=", 2);
                if(kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            boolean valid = form.containsKey("personId") && form.containsKey("eventRef");
            if(valid) checkIns.add(form);
            send(x, valid ? 200 : 400, "{}");
        });
        server.start();
    }

    private static String updated(Path file) throws IOException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Files.getLastModifiedTime(file).toMillis());
    }

    private static void send(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    public void stop(){ server.stop(0); }

    public static void main(String[] args) throws IOException {
        new CampusServer(Path.of(args[0]), Integer.parseInt(args[1]));
    }
}
