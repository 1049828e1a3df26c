// Replacement for the part of the YouTube Data API v3 that the app calls (GET videos, part snippet),
// which can't be reached here. It serves the videos listed in videos.tsv beside it on the loopback
// address, and each thumbnail as a JPEG of one solid colour taken from the video's id.
// Run it alone from the project's root with: java stubs/youtube-data/YouTubeDataServer.java PORT
package youtubedata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public final class YouTubeDataServer {
    private static final String[] SIZES = {"default", "medium", "high", "standard", "maxres"};

    /** Starts the replacement on the given port (0 takes a free one), with videos.tsv read from the working folder. */
    public static HttpServer start(int port) throws IOException {
        Map<String, String[]> videos = new HashMap<>();
        for (String line : Files.readAllLines(Path.of("stubs/youtube-data/videos.tsv"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] row = line.split("\t", 3);
                videos.put(row[0], row);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/youtube/v3/videos", exchange -> answerVideos(exchange, videos));
        server.createContext("/vi/", exchange -> answerThumbnail(exchange, videos));
        server.setExecutor(null);
        server.start();
        return server;
    }

    private static void answerVideos(HttpExchange exchange, Map<String, String[]> videos) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        // Any non-empty key passes and the value of part is never read, unlike the YouTube Data
        // API, which checks the key and returns only the parts named.
        for (String name : new String[]{"part", "id", "key"}) {
            if (query.getOrDefault(name, "").isEmpty()) {
                send(exchange, 400, "application/json",
                        ("{\"error\":{\"code\":400,\"message\":\"Required parameter: " + name + "\"}}").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        StringBuilder items = new StringBuilder();
        // The whole id value is looked up as one id, so a comma-separated list gives no items,
        // unlike the YouTube Data API, which returns each listed video.
        String[] video = videos.get(query.get("id"));
        if (video != null) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/vi/" + video[0] + "/";
            StringBuilder thumbnails = new StringBuilder();
            for (String size : SIZES) {
                thumbnails.append(thumbnails.length() == 0 ? "" : ",")
                        .append('"').append(size).append("\":{\"url\":\"").append(base).append(size).append(".jpg\"}");
            }
            items.append("{\"kind\":\"youtube#video\",\"id\":\"").append(video[0]).append("\",\"snippet\":{\"publishedAt\":\"")
                    .append(video[1]).append("\",\"title\":\"").append(video[2].replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"thumbnails\":{").append(thumbnails).append("}}}");
        }
        send(exchange, 200, "application/json; charset=UTF-8",
                ("{\"kind\":\"youtube#videoListResponse\",\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private static void answerThumbnail(HttpExchange exchange, Map<String, String[]> videos) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 4 || !videos.containsKey(path[2])) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Every size gets the same 480x360 image, unlike YouTube's thumbnails, which range from
        // 120x90 for default to 1280x720 for maxres.
        BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(path[2].hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 480, 360);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        send(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("YouTube Data API replacement on http://127.0.0.1:" + server.getAddress().getPort() + "/youtube/v3/");
    }
}
