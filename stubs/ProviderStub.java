// Stands in for an IPTV provider: an M3U list (/playlist.m3u, Basic auth) and an Xtream Codes
// server (/player_api.php, /live|movie|series/<user>/<pass>/<id>.<ext>, /posters/<id>.png),
// computed from stubs/provider.txt (read on every request, path relative to the working dir);
// streams serve stubs/media.ts, posters stubs/poster.png. JDK only. Run from the project root:
//   java stubs/ProviderStub.java 8080        Tests: ProviderStub.start(0).getAddress().getPort()
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Executors;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ProviderStub {
    public static void main(String[] args) throws IOException {
        System.out.println("http://127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "provider-stub");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", ex -> {
            try (ex) {
                handle(ex, "http://127.0.0.1:" + s.getAddress().getPort());
            } catch (Exception e) {
                e.printStackTrace();
                try { send(ex, 500, "text/plain", e.toString()); } catch (Exception ignored) { }
            }
        });
        s.start();
        return s;
    }

    Map<String, List<String[]>> d = new HashMap<>(); // record kind -> field arrays (kind left out)
    String user, pass, base, dur;

    ProviderStub(String base) throws IOException {
        for (String l : Files.readAllLines(Path.of("stubs/provider.txt"), UTF_8)) {
            String[] f = l.split("\\|", -1);
            if (!l.isBlank() && !l.startsWith("#"))
                d.computeIfAbsent(f[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(f, 1, f.length));
        }
        user = find("user", null)[0]; pass = find("password", null)[0]; dur = find("duration", null)[0];
        this.base = base;
    }

    static void handle(HttpExchange ex, String base) throws IOException {
        ProviderStub st = new ProviderStub(base);
        String path = ex.getRequestURI().getPath(), agent = ex.getRequestHeaders().getFirst("User-Agent");
        String[] p = path.split("/");
        if (path.equals("/playlist.m3u")) {
            String ok = "Basic " + Base64.getEncoder().encodeToString((st.user + ":" + st.pass).getBytes(UTF_8));
            if (!ok.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"IPTV\"");
                send(ex, 401, "text/plain", "unauthorized");
            } else send(ex, 200, "audio/x-mpegurl", st.m3u());
        } else if (path.equals("/player_api.php")) {
            Map<String, String> q = new HashMap<>();
            for (String kv : Objects.toString(ex.getRequestURI().getRawQuery(), "").split("&")) {
                String[] a = kv.split("=", 2);
                if (a.length == 2) q.put(URLDecoder.decode(a[0], UTF_8), URLDecoder.decode(a[1], UTF_8));
            }
            send(ex, 200, "application/json", st.api(q));
        } else if (p.length == 5 && p[4].matches("\\d+\\.\\w+") && List.of("live", "movie", "series").contains(p[1])) {
            String id = p[4].replaceAll("\\..*", ""), ext = p[4].replaceAll(".*\\.", "");
            String[] r = st.find(p[1].equals("live") ? "live" : p[1].equals("movie") ? "vod" : "episode", id);
            String ua = r != null && p[1].equals("live") && r.length > 4 ? r[4] : "";
            if (!p[2].equals(st.user) || !p[3].equals(st.pass) || r == null || !ua.isEmpty() && !ua.equals(agent))
                send(ex, 403, "text/plain", "forbidden");
            else if (ext.equals("m3u8"))
                send(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                        + (int) Math.ceil(Double.parseDouble(st.dur)) + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:"
                        + st.dur + ",\n" + id + ".ts\n#EXT-X-ENDLIST\n");
            else send(ex, 200, "video/mp2t", Files.readAllBytes(Path.of("stubs/media.ts")));
        } else if (p.length == 3 && p[1].equals("posters") && p[2].matches("\\d+\\.png")) {
            send(ex, 200, "image/png", Files.readAllBytes(Path.of("stubs/poster.png")));
        } else send(ex, 404, "text/plain", "not found");
    }

    String m3u() {
        StringBuilder m = new StringBuilder("#EXTM3U\n");
        for (String[] c : d.get("live")) {
            m.append("#EXTINF:-1 tvg-id=\"" + c[3] + "\" tvg-name=\"" + c[2] + "\" group-title=\""
                    + find("livecat", c[1])[1] + "\"," + c[2] + "\n");
            if (c.length > 4 && !c[4].isEmpty()) m.append("#EXTVLCOPT:http-user-agent=" + c[4] + "\n");
            m.append(base + "/live/" + user + "/" + pass + "/" + c[0] + ".ts\n");
        }
        return m.toString();
    }

    String api(Map<String, String> q) {
        if (!user.equals(q.get("username")) || !pass.equals(q.get("password"))) return f("{'user_info':{'auth':0}}");
        String a = q.getOrDefault("action", ""), cat = q.getOrDefault("category_id", "");
        String secs = f("'duration_secs':%d", Math.round(Double.parseDouble(dur)));
        StringJoiner j = new StringJoiner(",", "[", "]");
        switch (a) {
            case "":
                return f("{'user_info':{'username':%s,'auth':1,'status':'Active','allowed_output_formats':['m3u8','ts']},"
                        + "'server_info':{'url':'127.0.0.1','port':'%s'}}", s(user), base.replaceAll(".*:", ""));
            case "get_live_categories": case "get_vod_categories": case "get_series_categories":
                for (String[] c : d.get(a.split("_")[1] + "cat"))
                    j.add(f("{'category_id':%s,'category_name':%s,'parent_id':0}", s(c[0]), s(c[1])));
                return j.toString();
            case "get_live_streams": case "get_vod_streams": case "get_series":
                String k = a.split("_")[1];
                int n = 0;
                for (String[] c : d.get(k)) {
                    if (!cat.isEmpty() && !cat.equals(c[1])) continue;
                    String mid = k.equals("series") ? f("'series_id':%s,'cover':%s,'plot':%s", c[0], poster(c[0]), s(c[3]))
                            : f("'stream_id':%s,'stream_icon':%s", c[0], k.equals("live") ? "\"\"" : poster(c[0]));
                    j.add(f("{'num':%d,'name':%s,%s,'category_id':%s%s}", ++n, s(c[2]), mid, s(c[1]),
                            k.equals("vod") ? f(",'container_extension':'mp4'") : ""));
                }
                return j.toString();
            case "get_vod_info": {
                String[] v = find("vod", q.getOrDefault("vod_id", ""));
                return v == null ? f("{'info':[],'movie_data':[]}") : f("{'info':{'name':%s,'plot':%s,'movie_image':%s,%s},"
                        + "'movie_data':{'stream_id':%s,'name':%s,'category_id':%s,'container_extension':'mp4'}}",
                        s(v[2]), s(v[3]), poster(v[0]), secs, v[0], s(v[2]), s(v[1]));
            }
            case "get_series_info": {
                String[] v = find("series", q.getOrDefault("series_id", ""));
                if (v == null) return f("{'info':[],'seasons':[],'episodes':[]}");
                Map<Integer, StringJoiner> eps = new TreeMap<>();
                for (String[] e : d.get("episode"))
                    if (e[1].equals(v[0])) eps.computeIfAbsent(Integer.valueOf(e[2]), x -> new StringJoiner(",", "[", "]"))
                            .add(f("{'id':%s,'episode_num':%s,'title':%s,'container_extension':'mp4','season':%s,'info':{%s}}",
                                    s(e[0]), e[3], s(e[4]), e[2], secs));
                StringJoiner seasons = new StringJoiner(",", "[", "]"), episodes = new StringJoiner(",", "{", "}");
                eps.forEach((sn, list) -> {
                    seasons.add(f("{'season_number':%d,'name':'Temporada %d'}", sn, sn));
                    episodes.add(f("'%d':%s", sn, list));
                });
                return f("{'info':{'name':%s,'cover':%s,'plot':%s},'seasons':%s,'episodes':%s}",
                        s(v[2]), poster(v[0]), s(v[3]), seasons, episodes);
            }
            default:
                return "[]";
        }
    }

    /** Formats a JSON template written with ' for " (the arguments are inserted as they are). */
    static String f(String template, Object... args) {
        return String.format(Locale.ROOT, template.replace('\'', '"'), args);
    }

    String poster(String id) {
        return s(base + "/posters/" + id + ".png");
    }

    String[] find(String kind, String id) {
        for (String[] r : d.getOrDefault(kind, List.of())) if (id == null || r[0].equals(id)) return r;
        return null;
    }

    /** A JSON string literal. */
    static String s(String v) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
        boolean text = body instanceof String && !type.contains("apple");
        ex.getResponseHeaders().set("Content-Type", type + (text ? "; charset=utf-8" : ""));
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : b.length);
        if (!head) ex.getResponseBody().write(b);
    }
}
