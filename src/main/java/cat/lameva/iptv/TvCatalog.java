/*
 * Turns the JSON answers of an Xtream Codes player_api.php into Entry objects for browsing.
 * categories() gives folder entries, items() gives the movies or series in one category, and
 * detail() gives one movie, or one series with its episodes in order. Every request goes through
 * call(), which adds the login and the action and fetches through PlaylistRepository with the
 * connection's HTTP permission. rows() accepts answers that come as an array, an object, null or
 * an empty body. IDs that end up in stream URLs are kept only when they are digits, and extensions
 * only when they are short and alphanumeric.
 */
package cat.lameva.iptv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Movies and series of an Xtream Codes server, read through its player_api.php. */
final class TvCatalog {
    static final class Detail {
        /**
         * For a movie only item is filled and episodes stays empty.
         */
        Entry item;
        final List<Entry> episodes = new ArrayList<>();
    }

    /** The rows of a list answer: an object stands for its values, an empty body or null for none. */
    static JSONArray rows(String body) throws JSONException {
        if (body.trim().isEmpty()) return new JSONArray();
        Object value = new JSONTokener(body).nextValue();
        if (value instanceof JSONArray) return (JSONArray) value;
        JSONArray rows = new JSONArray();
        // JSON null gives an empty list; a bare string or number is not a list and throws.
        if (value == JSONObject.NULL) return rows;
        if (!(value instanceof JSONObject)) throw new JSONException("Not a list");
        JSONObject object = (JSONObject) value;
        // An object's values become the rows, and its keys are dropped; {"a":{..},"b":{..}} gives
        // two rows.
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) rows.put(object.get(keys.next()));
        return rows;
    }

    private static String call(Source source, String action) throws IOException {
        // The action is appended raw, so callers encode any parameter values they attach to it, as
        // items() and detail() do.
        return PlaylistRepository.fetch(source.base() + "/player_api.php?" + source.credentials() + "&action=" + action,
                null, source.allowsHttp).body;
    }

    private static Entry entry(Source source, String kind) {
        Entry entry = new Entry();
        // The connection id lets TvState.removeSource find every entry that came from this
        // connection.
        entry.source = source.id;
        entry.kind = kind;
        return entry;
    }

    /** The id becomes a path segment of a stream URL, so only digits are kept. */
    private static boolean digits(String id) { return id.matches("[0-9]+"); }

    private static String extension(JSONObject value, String fallback) {
        String extension = value.optString("container_extension", fallback);
        // The pattern also checks the fallback, so a missing, empty or odd value such as "m3u8?x"
        // ends up as "mp4".
        return extension.matches("[a-zA-Z0-9]{1,8}") ? extension : "mp4";
    }

    private static JSONObject object(JSONObject value, String name) {
        JSONObject child = value.optJSONObject(name);
        // A missing child, or one that is not an object, becomes an empty object, so the opt*
        // defaults below apply instead of a null check.
        return child == null ? new JSONObject() : child;
    }

    List<Entry> categories(Source source, String kind) throws Exception {
        // Any kind other than "movie" is asked for as a series.
        JSONArray rows = rows(call(source, kind.equals("movie") ? "get_vod_categories" : "get_series_categories"));
        List<Entry> folders = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            Entry folder = entry(source, kind);
            folder.folder = true;
            // The folder id is the category_id that items() later takes as categoryId.
            folder.id = row.optString("category_id");
            folder.name = folder.category = row.optString("category_name");
            folders.add(folder);
        }
        return folders;
    }

    /** An empty categoryId lists every item. */
    List<Entry> items(Source source, String kind, String categoryId) throws Exception {
        JSONArray rows = rows(call(source, (kind.equals("movie") ? "get_vod_streams" : "get_series")
                + (categoryId.isEmpty() ? "" : "&category_id=" + Source.encode(categoryId))));
        List<Entry> items = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            Entry item = entry(source, kind);
            item.name = row.optString("name");
            if (kind.equals("movie")) {
                item.id = row.optString("stream_id");
                // A movie whose stream_id is not made of digits is skipped, because that id
                // becomes a path segment of its stream URL.
                if (!digits(item.id)) continue;
                item.poster = row.optString("stream_icon");
                item.extension = extension(row, "mp4");
            } else {
                // A series id is only ever sent as an encoded query value, so it is not filtered.
                item.id = row.optString("series_id");
                item.poster = row.optString("cover");
                item.plot = row.optString("plot");
            }
            items.add(item);
        }
        return items;
    }

    /** A movie, or a series with the episodes of every season in order; entry.id names either. */
    Detail detail(Source source, Entry entry) throws Exception {
        Detail detail = new Detail();
        Entry item = detail.item = entry(source, entry.kind);
        item.id = entry.id;
        if (entry.kind.equals("movie")) {
            JSONObject body = new JSONObject(call(source, "get_vod_info&vod_id=" + Source.encode(entry.id)));
            JSONObject info = object(body, "info");
            // Fields that the info answer lacks keep the values the entry got from the listing.
            item.name = info.optString("name", entry.name);
            item.plot = info.optString("plot");
            item.poster = info.optString("movie_image", entry.poster);
            item.extension = extension(object(body, "movie_data"), entry.extension);
            return detail;
        }
        JSONObject body = new JSONObject(call(source, "get_series_info&series_id=" + Source.encode(entry.id)));
        JSONObject info = object(body, "info");
        item.name = info.optString("name", entry.name);
        item.poster = info.optString("cover", entry.poster);
        item.plot = info.optString("plot", entry.plot);
        // A missing "episodes" gives the text "null" and so no seasons; an object such as
        // {"1":[e1,e2],"2":[e3]} gives two seasons.
        JSONArray seasons = rows(String.valueOf(body.opt("episodes")));
        for (int season = 0; season < seasons.length(); season++) {
            // A season that is not an array gives null and is skipped.
            JSONArray episodes = seasons.optJSONArray(season);
            for (int index = 0; episodes != null && index < episodes.length(); index++) {
                JSONObject row = episodes.getJSONObject(index);
                Entry episode = entry(source, "series");
                // id keeps the series id and episode holds the episode's own stream id, which the
                // stream URL is built from.
                episode.id = entry.id;
                episode.episode = row.optString("id");
                if (!digits(episode.episode)) continue;
                episode.season = row.optInt("season");
                episode.number = row.optInt("episode_num");
                episode.name = row.optString("title");
                episode.extension = extension(row, "mp4");
                detail.episodes.add(episode);
            }
        }
        // Sorting by season and then number makes the order of the server's seasons irrelevant;
        // List.sort is stable, so equal numbers keep the server's order.
        detail.episodes.sort(Comparator.<Entry>comparingInt(episode -> episode.season).thenComparingInt(episode -> episode.number));
        return detail;
    }
}
