// Stand-in for the feed-directory web API, the storage server that serves s.db and the feeds'
// audio relays, none of which can be reached from here. It answers the requests FeedLoader and
// FileUtils build, computed from a data file (stubs/feeds.txt) and, with --generate, enough made-up
// records to pass the app's integrity check; each online feed's mount is an endless audio stream.
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class FeedApiServer {
    static final class Country {
        String id, name, code;
    }

    static final class State {
        String id, name, code;
        Country country;
    }

    static final class County {
        String id, name, lat, lon;
        State state;
    }

    static final class Feed {
        int id, status, listeners, bitrate;
        String descr, genre, mount;
        List<County> counties = new ArrayList<County>();
    }

    final Map<String, Country> countries = new LinkedHashMap<String, Country>();
    final Map<String, State> states = new LinkedHashMap<String, State>();
    final Map<String, County> counties = new HashMap<String, County>();
    final List<Feed> feeds = new ArrayList<Feed>();
    private final byte[] audio;
    private final File database;
    private final HttpServer http;
    private volatile boolean running = true;
    private final AtomicInteger streaming = new AtomicInteger();

    /** Starts on 127.0.0.1:port (0 picks a free port); database may be null. */
    public FeedApiServer(int port, File data, boolean generate, File audio, File database) throws IOException {
        this.audio = Files.readAllBytes(audio.toPath());
        this.database = database;
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                add(line.split("\\|"));
            }
        }
        if (generate) {
            generate();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            try {
                route(exchange);
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address to give the app's policestream.api setting. */
    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/audio/";
    }

    /** The address to give the app's policestream.storage setting. */
    public String storageUrl() {
        return "http://127.0.0.1:" + port() + "/s.db";
    }

    /** How many relay streams are being sent now. */
    public int streaming() {
        return streaming.get();
    }

    public void stop() {
        running = false;
        http.stop(0);
    }

    private void add(String[] f) {
        switch (f[0]) {
            case "country": {
                Country c = new Country();
                c.id = f[1];
                c.name = f[2];
                c.code = f[3];
                countries.put(c.id, c);
                break;
            }
            case "state": {
                State s = new State();
                s.id = f[1];
                s.country = countries.get(f[2]);
                s.name = f[3];
                s.code = f[4];
                states.put(s.id, s);
                break;
            }
            case "county": {
                County c = new County();
                c.id = f[1];
                c.state = states.get(f[2]);
                c.name = f[3];
                c.lat = f[4];
                c.lon = f[5];
                counties.put(c.id, c);
                break;
            }
            case "feed": {
                Feed feed = new Feed();
                feed.id = Integer.parseInt(f[1]);
                feed.status = Integer.parseInt(f[2]);
                feed.listeners = Integer.parseInt(f[3]);
                feed.bitrate = Integer.parseInt(f[4]);
                feed.descr = f[5];
                feed.genre = f[6];
                feed.mount = f[7];
                for (String id : f[8].split(",")) {
                    feed.counties.add(counties.get(id));
                }
                feeds.add(feed);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    /** 30 countries of 2 states of 20 counties each, and 5200 feeds spread over those counties. */
    private void generate() {
        List<String> countyIds = new ArrayList<String>();
        for (int c = 0; c < 30; c++) {
            add(new String[] {"country", "" + (500 + c), "Country " + c, "C" + c});
            for (int s = 0; s < 2; s++) {
                String stateId = "" + (5000 + c * 2 + s);
                add(new String[] {"state", stateId, "" + (500 + c), "State " + c + "-" + s, "S" + s});
                for (int k = 0; k < 20; k++) {
                    int n = countyIds.size();
                    String id = "" + (50000 + n);
                    add(new String[] {"county", id, stateId, "County " + n,
                            "" + (25 + (n % 40) * 0.6), "" + (-125 + (n / 40) * 1.8)});
                    countyIds.add(id);
                }
            }
        }
        for (int i = 0; i < 5200; i++) {
            add(new String[] {"feed", "" + (100000 + i), i % 3 == 0 ? "0" : "1", "" + (i * 37 % 500), "16",
                    "Feed " + i, "Public Safety", "/g" + i, countyIds.get(i % countyIds.size())});
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/audio/")) {
            api(exchange);
        } else if (path.equals("/s.db") && database != null && database.exists()) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(database.toPath()));
        } else {
            for (Feed feed : feeds) {
                if (feed.mount.equals(path)) {
                    relay(exchange, feed);
                    return;
                }
            }
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
        String action = String.valueOf(q.get("a"));
        if (action.equals("countries")) {
            for (Country c : countries.values()) {
                xml.append("<country id=\"").append(c.id).append("\" name=\"").append(esc(c.name))
                        .append("\" code=\"").append(esc(c.code)).append("\"/>");
            }
        } else if (action.equals("states")) {
            for (State s : states.values()) {
                if (s.country.id.equals(q.get("coid"))) {
                    xml.append("<state id=\"").append(s.id).append("\" name=\"").append(esc(s.name))
                            .append("\" code=\"").append(esc(s.code)).append("\"/>");
                }
            }
        } else if (action.equals("feeds") || action.equals("feed")) {
            List<Feed> chosen = new ArrayList<Feed>(feeds);
            if (action.equals("feed")) {
                chosen.removeIf(f -> !String.valueOf(f.id).equals(q.get("feedId")));
            } else if (q.containsKey("top")) {
                chosen.sort((a, b) -> b.listeners - a.listeners);
                chosen = chosen.subList(0, Math.min(chosen.size(), Integer.parseInt(q.get("top"))));
            }
            for (Feed f : chosen) {
                feedXml(xml, f);
            }
        } else {
            send(exchange, 400, "text/plain", ("unknown action " + action).getBytes(StandardCharsets.UTF_8));
            return;
        }
        xml.append("</response>\n");
        send(exchange, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void feedXml(StringBuilder xml, Feed f) {
        xml.append("<feed id=\"").append(f.id).append("\" status=\"").append(f.status)
                .append("\" listeners=\"").append(f.listeners).append("\" bitrate=\"").append(f.bitrate)
                .append("\" descr=\"").append(esc(f.descr)).append("\" genre=\"").append(esc(f.genre))
                .append("\" mount=\"").append(esc(f.mount)).append("\">");
        xml.append("<relay host=\"127.0.0.1\" port=\"").append(port()).append("\"/>");
        for (County c : f.counties) {
            xml.append("<county coid=\"").append(c.state.country.id).append("\" stid=\"").append(c.state.id)
                    .append("\" ctid=\"").append(c.id).append("\" name=\"").append(esc(c.name))
                    .append("\" lat=\"").append(c.lat).append("\" lon=\"").append(c.lon)
                    .append("\" stateCode=\"").append(esc(c.state.code))
                    .append("\" countryCode=\"").append(esc(c.state.country.code)).append("\"/>");
        }
        xml.append("</feed>");
    }

    /** An online feed's mount: the audio file looped, 4 KB each 100 ms, until the client goes. */
    private void relay(HttpExchange exchange, Feed feed) throws IOException {
        if (feed.status != 1) {
            send(exchange, 403, "text/plain", "feed offline".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        int pos = 0;
        streaming.incrementAndGet();
        try {
            while (running) {
                for (int i = 0; i < 4096; i++) {
                    out.write(audio[pos]);
                    pos = (pos + 1) % audio.length;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // the client went away, or the server stops
        } finally {
            streaming.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Arguments: [--port N] [--generate] [--db FILE]; data and audio from stubs/. */
    public static void main(String[] args) throws IOException {
        int port = 8080;
        boolean generate = false;
        File db = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--generate")) {
                generate = true;
            } else if (args[i].equals("--db")) {
                db = new File(args[++i]);
            }
        }
        FeedApiServer server = new FeedApiServer(port, new File("stubs/feeds.txt"), generate,
                new File("stubs/loop.mp3"), db);
        System.out.println("feed API at " + server.apiUrl() + ", storage at " + server.storageUrl());
    }
}
