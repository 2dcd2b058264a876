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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ProviderStub {
    public static void main(String[] args) throws IOException {
        System.out.println("http://127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "provider-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, "http://127.0.0.1:" + server.getAddress().getPort());
            } catch (Exception exception) {
                exception.printStackTrace();
                try {
                    send(exchange, 500, "text/plain", exception.toString());
                } catch (Exception ignored) {
                }
            }
        });
        server.start();
        return server;
    }

    Map<String, List<String[]>> records = new HashMap<>(); // record kind -> field arrays (kind left out)
    String user, password, base, duration;

    ProviderStub(String base) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/provider.txt"), UTF_8)) {
            String[] fields = line.split("\\|", -1);
            if (!line.isBlank() && !line.startsWith("#"))
                records.computeIfAbsent(fields[0], kind -> new ArrayList<>()).add(Arrays.copyOfRange(fields, 1, fields.length));
        }
        user = find("user", null)[0];
        password = find("password", null)[0];
        duration = find("duration", null)[0];
        this.base = base;
    }

    static void handle(HttpExchange exchange, String base) throws IOException {
        ProviderStub stub = new ProviderStub(base);
        String path = exchange.getRequestURI().getPath(), agent = exchange.getRequestHeaders().getFirst("User-Agent");
        String[] parts = path.split("/");
        if (path.equals("/playlist.m3u")) {
            String expected = "Basic " + Base64.getEncoder().encodeToString((stub.user + ":" + stub.password).getBytes(UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"IPTV\"");
                send(exchange, 401, "text/plain", "unauthorized");
            } else send(exchange, 200, "audio/x-mpegurl", stub.m3u());
        } else if (path.equals("/player_api.php")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : Objects.toString(exchange.getRequestURI().getRawQuery(), "").split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                if (nameAndValue.length == 2)
                    query.put(URLDecoder.decode(nameAndValue[0], UTF_8), URLDecoder.decode(nameAndValue[1], UTF_8));
            }
            send(exchange, 200, "application/json", stub.api(query));
        } else if (parts.length == 5 && parts[4].matches("\\d+\\.\\w+") && List.of("live", "movie", "series").contains(parts[1])) {
            String id = parts[4].replaceAll("\\..*", ""), extension = parts[4].replaceAll(".*\\.", "");
            String[] record = stub.find(parts[1].equals("live") ? "live" : parts[1].equals("movie") ? "vod" : "episode", id);
            String userAgent = record != null && parts[1].equals("live") && record.length > 4 ? record[4] : "";
            if (!parts[2].equals(stub.user) || !parts[3].equals(stub.password) || record == null
                    || !userAgent.isEmpty() && !userAgent.equals(agent))
                send(exchange, 403, "text/plain", "forbidden");
            else if (extension.equals("m3u8"))
                send(exchange, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                        + (int) Math.ceil(Double.parseDouble(stub.duration)) + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:"
                        + stub.duration + ",\n" + id + ".ts\n#EXT-X-ENDLIST\n");
            else send(exchange, 200, "video/mp2t", Files.readAllBytes(Path.of("stubs/media.ts")));
        } else if (parts.length == 3 && parts[1].equals("posters") && parts[2].matches("\\d+\\.png")) {
            // Every numeric poster id returns the same stubs/poster.png, whereas a real provider
            // has an image per title.
            send(exchange, 200, "image/png", Files.readAllBytes(Path.of("stubs/poster.png")));
        } else send(exchange, 404, "text/plain", "not found");
    }

    String m3u() {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        for (String[] channel : records.get("live")) {
            playlist.append("#EXTINF:-1 tvg-id=\"" + channel[3] + "\" tvg-name=\"" + channel[2] + "\" group-title=\""
                    + find("livecat", channel[1])[1] + "\"," + channel[2] + "\n");
            if (channel.length > 4 && !channel[4].isEmpty())
                playlist.append("#EXTVLCOPT:http-user-agent=" + channel[4] + "\n");
            playlist.append(base + "/live/" + user + "/" + password + "/" + channel[0] + ".ts\n");
        }
        return playlist.toString();
    }

    String api(Map<String, String> query) {
        if (!user.equals(query.get("username")) || !password.equals(query.get("password")))
            return json("{'user_info':{'auth':0}}");
        String action = query.getOrDefault("action", ""), category = query.getOrDefault("category_id", "");
        // The single duration from provider.txt is given to every movie and episode, whereas a
        // real catalog gives each title its own length.
        String durationSeconds = json("'duration_secs':%d", Math.round(Double.parseDouble(duration)));
        StringJoiner rows = new StringJoiner(",", "[", "]");
        switch (action) {
            case "":
                return json("{'user_info':{'username':%s,'auth':1,'status':'Active','allowed_output_formats':['m3u8','ts']},"
                        + "'server_info':{'url':'127.0.0.1','port':'%s'}}", quoted(user), base.replaceAll(".*:", ""));
            case "get_live_categories":
            case "get_vod_categories":
            case "get_series_categories":
                for (String[] row : records.get(action.split("_")[1] + "cat"))
                    rows.add(json("{'category_id':%s,'category_name':%s,'parent_id':0}", quoted(row[0]), quoted(row[1])));
                return rows.toString();
            case "get_live_streams":
            case "get_vod_streams":
            case "get_series":
                String kind = action.split("_")[1];
                int number = 0;
                for (String[] item : records.get(kind)) {
                    if (!category.isEmpty() && !category.equals(item[1])) continue;
                    String identity = kind.equals("series")
                            ? json("'series_id':%s,'cover':%s,'plot':%s", item[0], poster(item[0]), quoted(item[3]))
                            : json("'stream_id':%s,'stream_icon':%s", item[0], kind.equals("live") ? "\"\"" : poster(item[0]));
                    rows.add(json("{'num':%d,'name':%s,%s,'category_id':%s%s}", ++number, quoted(item[2]), identity,
                            quoted(item[1]), kind.equals("vod") ? json(",'container_extension':'mp4'") : ""));
                }
                return rows.toString();
            case "get_vod_info": {
                String[] movie = find("vod", query.getOrDefault("vod_id", ""));
                return movie == null ? json("{'info':[],'movie_data':[]}") : json("{'info':{'name':%s,'plot':%s,'movie_image':%s,%s},"
                        + "'movie_data':{'stream_id':%s,'name':%s,'category_id':%s,'container_extension':'mp4'}}",
                        quoted(movie[2]), quoted(movie[3]), poster(movie[0]), durationSeconds, movie[0], quoted(movie[2]),
                        quoted(movie[1]));
            }
            case "get_series_info": {
                String[] series = find("series", query.getOrDefault("series_id", ""));
                if (series == null) return json("{'info':[],'seasons':[],'episodes':[]}");
                Map<Integer, StringJoiner> episodesBySeason = new TreeMap<>();
                for (String[] episode : records.get("episode"))
                    if (episode[1].equals(series[0]))
                        episodesBySeason.computeIfAbsent(Integer.valueOf(episode[2]), season -> new StringJoiner(",", "[", "]"))
                                .add(json("{'id':%s,'episode_num':%s,'title':%s,'container_extension':'mp4','season':%s,'info':{%s}}",
                                        quoted(episode[0]), episode[3], quoted(episode[4]), episode[2], durationSeconds));
                StringJoiner seasons = new StringJoiner(",", "[", "]"), episodes = new StringJoiner(",", "{", "}");
                episodesBySeason.forEach((season, seasonEpisodes) -> {
                    seasons.add(json("{'season_number':%d,'name':'Temporada %d'}", season, season));
                    episodes.add(json("'%d':%s", season, seasonEpisodes));
                });
                return json("{'info':{'name':%s,'cover':%s,'plot':%s},'seasons':%s,'episodes':%s}",
                        quoted(series[2]), poster(series[0]), quoted(series[3]), seasons, episodes);
            }
            default:
                return "[]";
        }
    }

    /** Formats a JSON template written with ' for " (the arguments are inserted as they are). */
    static String json(String template, Object... arguments) {
        return String.format(Locale.ROOT, template.replace('\'', '"'), arguments);
    }

    String poster(String id) {
        return quoted(base + "/posters/" + id + ".png");
    }

    String[] find(String kind, String id) {
        for (String[] record : records.getOrDefault(kind, List.of())) {
            if (id == null || record[0].equals(id)) return record;
        }
        return null;
    }

    /** A JSON string literal. */
    static String quoted(String value) {
        StringBuilder literal = new StringBuilder("\"");
        for (char character : value.toCharArray())
            literal.append(character == '"' || character == '\\' ? "\\" + character
                    : character < 0x20 ? String.format("\\u%04x", (int) character) : String.valueOf(character));
        return literal.append('"').toString();
    }

    static void send(HttpExchange exchange, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
        boolean text = body instanceof String && !type.contains("apple");
        exchange.getResponseHeaders().set("Content-Type", type + (text ? "; charset=utf-8" : ""));
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head ? -1 : bytes.length);
        if (!head) exchange.getResponseBody().write(bytes);
    }
}
