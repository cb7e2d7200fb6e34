/*
 * Stand-in for the app's backend server, http://push.example/, which can't be had here. It runs
 * in-process on 127.0.0.1 port 80 (the hosts file stubs/hosts maps push.example there) and serves,
 * from the data files of the folder that the system property backend.data names (stubs/data by
 * default):
 *   /news/rss?offset=N         the feed, RSS 2.0: 20 items of news.json from offset, newest first
 *   /calendar/rubrics          rubrics.json
 *   /calendar/events?date=D    the events of events.json on the month (yyyy-MM) or day
 *                 [&rubric_id=R]   (yyyy-MM-dd) asked, of one rubric when rubric_id is given
 *   /pages/NAME                the file pages/NAME (the info and recommend pages)
 *   /customers/add?...         registrations and /tokens/addtoken?... push tokens: printed and
 *   /tokens/addtoken?...       kept, decoded, for the tests to read (received())
 */
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class Backend {
    public static final int PAGE = 20;
    private static final List<String> received = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The registrations and tokens received so far, as path?query with the query decoded. */
    public static List<String> received() {
        return received;
    }

    static File data(String name) {
        return new File(System.getProperty("backend.data", "stubs/data"), name);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        try {
            if (path.equals("/news/rss")) {
                reply(exchange, 200, "application/rss+xml", feed(Integer.parseInt(params.getOrDefault("offset", "0"))));
            } else if (path.equals("/calendar/rubrics")) {
                reply(exchange, 200, "application/json", read("rubrics.json"));
            } else if (path.equals("/calendar/events")) {
                reply(exchange, 200, "application/json", events(params.get("date"), params.get("rubric_id")));
            } else if (path.startsWith("/pages/") && data(path.substring(1)).isFile()) {
                reply(exchange, 200, "text/html; charset=utf-8", read(path.substring(1)));
            } else if (path.equals("/customers/add") || path.equals("/tokens/addtoken")) {
                String request = path.substring(1) + "?" + (query == null ? "" : decode(query));
                System.out.println("backend received: " + request);
                received.add(request);
                reply(exchange, 200, "application/json", "{\"status\":\"ok\"}");
            } else {
                reply(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (JSONException | NumberFormatException e) {
            reply(exchange, 400, "text/plain", e.toString());
        }
    }

    /** RSS 2.0 of PAGE items from offset, newest first; none past the end. */
    static String feed(int offset) throws IOException, JSONException {
        JSONArray all = new JSONArray(read("news.json"));
        List<JSONObject> news = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            news.add(all.getJSONObject(i));
        }
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        news.sort(Comparator.comparingLong((JSONObject n) -> {
            try {
                return rfc822.parse(n.optString("date")).getTime();
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException("Bad date in news.json: " + n.optString("date"), e);
            }
        }).reversed());
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>News</title>\n");
        for (JSONObject n : news.subList(Math.min(offset, news.size()), Math.min(offset + PAGE, news.size()))) {
            rss.append("<item><guid isPermaLink=\"false\">").append(n.getInt("id")).append("</guid>")
                    .append("<title>").append(escape(n.getString("title"))).append("</title>")
                    .append("<pubDate>").append(escape(n.getString("date"))).append("</pubDate>")
                    .append("<description>").append(escape(n.optString("content"))).append("</description></item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    /** The events on the date asked (a month yyyy-MM or a day yyyy-MM-dd), of one rubric if given. */
    static String events(String date, String rubricId) throws IOException, JSONException {
        JSONArray all = new JSONArray(read("events.json"));
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            String day = e.getString("date");
            boolean onDate = date != null && (day.equals(date) || day.startsWith(date + "-"));
            if (onDate && (rubricId == null || rubricId.equals(String.valueOf(e.getInt("rubric_id"))))) {
                result.put(e);
            }
        }
        return result.toString();
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
