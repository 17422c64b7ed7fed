/*
 * Stand-in for two outside servers, answered on this machine (127.0.0.1:8771) from files in stubs/:
 * - the exit-ads feed that ExitTask fetches (R.string.exit_ads_url,
 *   http://127.0.0.1:8771/exit_ads.json): GET /<name> answers stubs/exit-ads/<name>, i.e. the
 *   feed and the icons it links;
 * - the sticker server that StickersActivity's download tasks read (R.string.sticker_url,
 *   http://127.0.0.1:8771/visustickers/): GET /visustickers/<folder>/<n>.png answers the
 *   placeholder stubs/stickers/<folder>.png for every n the tasks fetch from that folder.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public static final int PORT = 8771;

    /** Highest file number the download tasks fetch from each sticker folder (they start at 1). */
    private static final Map<String, Integer> STICKER_COUNTS = new HashMap<>();
    static {
        STICKER_COUNTS.put("animals", 12);
        STICKER_COUNTS.put("animals2d", 6);
        STICKER_COUNTS.put("birthday", 18);
        STICKER_COUNTS.put("christmas", 6);
        STICKER_COUNTS.put("feather", 6);
        STICKER_COUNTS.put("flowers", 12);
        STICKER_COUNTS.put("fruits", 12);
        STICKER_COUNTS.put("love", 18);
        STICKER_COUNTS.put("monsters", 12);
        STICKER_COUNTS.put("owl", 6);
        STICKER_COUNTS.put("hair", 6);
        STICKER_COUNTS.put("birds", 6);
        STICKER_COUNTS.put("spectacles", 6);
        STICKER_COUNTS.put("smiley", 6);
        STICKER_COUNTS.put("tatoos", 12);
    }

    private static final Pattern STICKER_PATH = Pattern.compile("/visustickers/([a-z0-9]+)/([0-9]{1,3})\\.png");

    private final HttpServer server;
    private final File exitAdsDir;
    private final File stickersDir;

    private StubServer(File stubsDir) throws IOException {
        exitAdsDir = new File(stubsDir, "exit-ads");
        stickersDir = new File(stubsDir, "stickers");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/visustickers/", this::answerSticker);
        server.createContext("/", this::answerExitAds);
    }

    /** Serves the files of stubsDir (the project's stubs/ folder) on 127.0.0.1:PORT. */
    public static StubServer start(File stubsDir) throws IOException {
        StubServer stubServer = new StubServer(stubsDir);
        stubServer.server.start();
        return stubServer;
    }

    public void stop() {
        server.stop(0);
    }

    private void answerExitAds(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(exitAdsDir, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            send(exchange, 404, null, new byte[0]);
        } else {
            send(exchange, 200, name.endsWith(".json") ? "application/json" : "image/png",
                Files.readAllBytes(file.toPath()));
        }
    }

    private void answerSticker(HttpExchange exchange) throws IOException {
        Matcher matcher = STICKER_PATH.matcher(exchange.getRequestURI().getPath());
        Integer count = matcher.matches() ? STICKER_COUNTS.get(matcher.group(1)) : null;
        int number = count != null ? Integer.parseInt(matcher.group(2)) : 0;
        if (number < 1 || number > count) {
            send(exchange, 404, null, new byte[0]);
        } else {
            send(exchange, 200, "image/png",
                Files.readAllBytes(new File(stickersDir, matcher.group(1) + ".png").toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
