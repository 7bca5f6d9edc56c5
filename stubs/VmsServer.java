/*
 * Stand-in for the VMS server that the app talks to, for tries and tests on this machine. It is not
 * the real server: it draws its snapshots, and keeps its events in memory.
 *
 *   java stubs/VmsServer.java PORT CAMERA...
 *
 * A camera is ID, or ID:main for a camera with no substream. It answers:
 *   GET /live/ID/snapshot?stream=substream|mainStream  a JPEG, 640x360 or 1920x1080, in a colour of
 *                                                      the camera's with the time written on it
 *   GET /events?after=N                                [{"id":3,"title":"Motion"}], oldest first
 *   GET /trigger?title=T                               records a camera event
 *   GET /panic                                         records an event titled Panic
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class VmsServer {
    /** Camera id to whether it has only a main stream. */
    private final Map<Integer, Boolean> mainOnly = new HashMap<>();
    private final List<String> eventTitles = new ArrayList<>();
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        String[] cameras = new String[args.length - 1];
        System.arraycopy(args, 1, cameras, 0, cameras.length);
        new VmsServer(Integer.parseInt(args[0]), cameras);
        System.out.println("VMS server stand-in on port " + args[0]);
    }

    /** Starts at once, on 127.0.0.1; port 0 takes a free one. */
    public VmsServer(int port, String... cameras) throws Exception {
        for (String camera : cameras) {
            String[] parts = camera.split(":");
            mainOnly.put(Integer.parseInt(parts[0]), parts.length > 1 && parts[1].equals("main"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int code = 200;
        byte[] body = new byte[0];
        String type = "text/plain";
        String[] parts = path.split("/");
        try {
            if (parts.length == 4 && parts[1].equals("live") && parts[3].equals("snapshot")) {
                int camera = Integer.parseInt(parts[2]);
                boolean substream = "substream".equals(params.get("stream"));
                if (!mainOnly.containsKey(camera) || (substream && mainOnly.get(camera))) {
                    code = 404;
                } else {
                    body = snapshot(camera, substream ? 640 : 1920, substream ? 360 : 1080);
                    type = "image/jpeg";
                }
            } else if (path.equals("/events")) {
                body = eventsAfter(Integer.parseInt(params.getOrDefault("after", "0"))).getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (path.equals("/trigger") && params.containsKey("title")) {
                body = String.valueOf(record(params.get("title"))).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/panic")) {
                body = String.valueOf(record("Panic")).getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
            }
        } catch (NumberFormatException e) {
            code = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
    }

    private static byte[] snapshot(int camera, int width, int height) throws java.io.IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((camera * 0.17f) % 1f, 0.7f, 0.8f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 8));
        g.drawString(LocalTime.now().withNano(0).toString(), width / 10, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Event ids run from 1 in the order recorded. */
    private synchronized int record(String title) {
        eventTitles.add(title);
        return eventTitles.size();
    }

    private synchronized String eventsAfter(int after) {
        StringBuilder json = new StringBuilder("[");
        for (int id = Math.max(after, 0) + 1; id <= eventTitles.size(); ++id) {
            String title = eventTitles.get(id - 1).replace("\\", "\\\\").replace("\"", "\\\"");
            json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(id).append(",\"title\":\"").append(title).append("\"}");
        }
        return json.append("]").toString();
    }
}
