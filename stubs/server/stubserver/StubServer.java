// Stands in for the servers the app talks to: the VK API (api.vk.com/method), the OAuth sign-in
// page (oauth.vk.com/authorize), the audio file and image hosts, and the shared-chats backend.
// One loopback HTTP server; its seed data is stubs/server/data.json (and chats.json).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private static final Pattern AUDIO = Pattern.compile("/audio/(-?\\d+_\\d+)\\.mp3");

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final JSONObject data;
    private final VkApi api;
    /** Bytes per second the audio files are sent at, as over a slow network; 0: at full speed. */
    public volatile int audioRate = 0;
    /** The API methods called, in order, for a test to count. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final ChatsBackend chats;

    /** A fresh server on a free loopback port with a fresh copy of data.json. */
    public static StubServer start() throws IOException {
        return new StubServer();
    }

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            data = load("stubs/server/data.json");
            api = new VkApi(data, base);
            chats = new ChatsBackend(data, load("stubs/server/chats.json"));
            http.createContext("/chats/", chats);
        } catch (Exception e) {
            throw new IOException(e);
        }
        http.createContext("/method/", this::method);
        http.createContext("/authorize", this::authorize);
        http.createContext("/audio/", this::audio);
        http.createContext("/img/", this::image);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    public String base() {
        return base;
    }

    public void setProperties() {
        System.setProperty("vk.api", base + "/method/");
        System.setProperty("vk.oauth", base + "/authorize");
        System.setProperty("chats.api", base + "/chats/");
    }

    /** The live data: calls change it, and a test may read or change it. */
    public JSONObject data() {
        return data;
    }

    /** The shared-chats backend, for a test to act as another member. */
    public ChatsBackend chats() {
        return chats;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private JSONObject load(String file) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        return new JSONObject(text.replace("{base}", base));
    }

    /** POST (or GET) /method/<name>: the VK API, always HTTP 200 with a JSON envelope. */
    private void method(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            String name = ex.getRequestURI().getPath().substring("/method/".length());
            calls.add(name);
            JSONObject env = api.request(name, p);
            send(ex, 200, "application/json; charset=utf-8", env.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            // An exception here gives HTTP 500 in plain text, where VK reports every error as JSON
            // with status 200.
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** GET /authorize?...&redirect_uri=<u>: signs the data's user in at once. */
    private void authorize(HttpExchange ex) throws IOException {
        // Redirects at once, where VK first shows a sign-in and consent page; client_id and scope
        // are not checked.
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        try {
            // expires_in=0 is what VK sends for a token with the offline scope, so the app always
            // gets a token that does not expire.
            String to = p.getOrDefault("redirect_uri", "https://oauth.vk.com/blank.html") + "#access_token="
                    + data.getString("token") + "&expires_in=0&user_id=" + data.getJSONObject("user").getInt("id");
            ex.getResponseHeaders().set("Location", to);
        } catch (Exception e) {
            throw new IOException(e);
        }
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /** GET/HEAD /audio/<owner>_<id>.mp3, with Range: bytes=N- (or N-M). */
    private void audio(HttpExchange ex) throws IOException {
        Matcher m = AUDIO.matcher(ex.getRequestURI().getPath());
        JSONObject t = null;
        byte[] mp3 = null;
        try {
            synchronized (api) {
                t = m.matches() ? api.track(m.group(1)) : null;
            }
            if (t != null && !"".equals(t.optString("url", null)))
                mp3 = Media.mp3(t.getString("title"), t.getString("artist"), t.getInt("duration"));
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (mp3 == null) {
            send(ex, 404, "text/plain", "no such track".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int from = 0, to = mp3.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = Integer.parseInt(r[0].trim());
            if (!r[1].trim().isEmpty()) to = Math.min(to, Integer.parseInt(r[1].trim()));
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + mp3.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = new byte[to - from + 1];
        System.arraycopy(mp3, from, body, 0, body.length);
        if (audioRate > 0 && ex.getRequestMethod().equals("GET")) {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0, n = Math.max(1, audioRate / 10); i < body.length; i += n) {
                    out.write(body, i, Math.min(n, body.length - i));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return;
        }
        send(ex, code, "audio/mpeg", body);
    }

    /** GET /img/<name>.png: a one-colour PNG. */
    private void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Every .png name is served, with a one-colour picture picked from the name, where a real
        // host has only its stored images.
        if (path.endsWith(".png")) send(ex, 200, "image/png", Media.png(path.substring(5, path.length() - 4)));
        else send(ex, 404, "text/plain", new byte[0]);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private static void form(String s, Map<String, String> p) throws IOException {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
