/*
 * Mutable reference to a live channel, a movie, a series, a category folder or an episode, with
 * keys for lookup and progress and a JSON round trip for storage. json writes only identifying and
 * episode fields: poster, plot and parent are not written, and the transient channel is not
 * serialised. Entries restored through from therefore have no Channel attached.
 */
package cat.lameva.iptv;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class Entry implements Serializable {
    public String source = "";
    public String kind = "live";
    public String id = "";
    public String name = "";
    public String category = "";
    public String poster = "";
    public String plot = "";
    public String extension = "mp4";
    public String parent = "";
    public String episode = "";
    public int season;
    public int number;
    public boolean folder;
    public transient Channel channel;

    /**
     * Folders get a category marker so a folder and an item with the same id stay apart: source s,
     * kind live and id 7 give s:live:7 for the item, or s:live:category:7 for the folder.
     */
    public String key() { return source + ":" + kind + ":" + (folder ? "category:" : "") + id; }
    /**
     * When an episode id is set, progress is keyed by it instead of by id.
     */
    public String progressKey() { return source + ":" + kind + ":" + (episode.isEmpty() ? id : episode); }
    /**
     * Only non-folder movie or series entries count as on-demand.
     */
    public boolean vod() { return !folder && !kind.equals("live"); }

    public JSONObject json() throws JSONException {
        return new JSONObject().put("source", source).put("kind", kind).put("id", id).put("name", name)
                .put("category", category).put("folder", folder).put("extension", extension)
                .put("episode", episode).put("season", season).put("number", number);
    }

    public static Entry from(JSONObject value) throws JSONException {
        Entry entry = new Entry();
        // getString throws JSONException when any of these four required fields is missing.
        entry.source = value.getString("source");
        entry.kind = value.getString("kind");
        entry.id = value.getString("id");
        entry.name = value.getString("name");
        // The kind must be one of three values, and the lengths are capped before any optional
        // field is read.
        if (!Arrays.asList("live", "movie", "series").contains(entry.kind)
                || entry.source.length() > 100 || entry.id.length() > 512 || entry.name.length() > 1000)
            throw new JSONException("Invalid reference");
        entry.category = value.optString("category");
        entry.folder = value.optBoolean("folder");
        entry.extension = value.optString("extension", "mp4");
        // Any extension that is not 1 to 8 letters or digits is reset to mp4.
        if (!entry.extension.matches("[a-zA-Z0-9]{1,8}")) entry.extension = "mp4";
        entry.episode = value.optString("episode");
        entry.season = value.optInt("season");
        entry.number = value.optInt("number");
        return entry;
    }

    /**
     * The id is the channel's favourite hash for this source, so it equals favoriteId for the same
     * channel and source.
     */
    public static Entry live(Source source, Channel channel) {
        Entry entry = new Entry();
        entry.source = source.id;
        entry.id = channel.favoriteId(source.id);
        entry.name = channel.name;
        entry.category = channel.group;
        entry.channel = channel;
        return entry;
    }
}
