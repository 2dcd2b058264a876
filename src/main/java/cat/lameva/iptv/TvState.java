/*
 * Keeps the user's personal data as one JSON object in state.json, read once by the constructor
 * and written whole by save() after each change. Each mutator edits data in place and then saves.
 * When the file exists but cannot be parsed or validated, blocked is set and every save throws, so
 * the unreadable file is never replaced. Entries are matched by Entry.key() and progress is looked
 * up by Entry.progressKey(), and mark() keeps one step of undo.
 */
package cat.lameva.iptv;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favourites, Continue watching ("recent"), personal lists and progress, kept in one JSON object
 * that holds no URL and no password, so a backup is data.toString().
 */
final class TvState {
    /**
     * Other classes may read data, or change it through lists(), as long as they call save()
     * afterwards.
     */
    JSONObject data;
    /** Stored state exists but cannot be read: nothing is written over it. */
    boolean blocked;
    private final AtomicFile file;
    /** The progress values that the last mark call replaced, NULL where there was none. */
    private JSONObject undo;

    TvState(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "state.json"));
        try {
            data = validate(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException absent) {
            // A missing file is a first run: an empty state that can be saved normally.
            data = empty();
        } catch (Exception error) {
            // Any other failure also starts empty in memory, but blocked makes save() refuse to
            // write.
            data = empty();
            blocked = true;
        }
    }

    private static JSONObject empty() {
        try {
            return new JSONObject().put("favorites", new JSONArray()).put("recent", new JSONArray())
                    .put("lists", new JSONArray()).put("progress", new JSONObject());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Throws unless text is a backup that this class writes. */
    static JSONObject validate(String text) throws JSONException {
        JSONObject value = new JSONObject(text);
        // Each entry is parsed with Entry.from, so one malformed entry makes the whole text fail.
        entries(value.getJSONArray("favorites"));
        entries(value.getJSONArray("recent"));
        JSONArray lists = value.getJSONArray("lists");
        for (int index = 0; index < lists.length(); index++) {
            lists.getJSONObject(index).getString("name");
            entries(lists.getJSONObject(index).getJSONArray("entries"));
        }
        JSONObject progress = value.getJSONObject("progress");
        // Every progress value must itself be an object, which is what progress() and mark() rely
        // on.
        for (Iterator<String> keys = progress.keys(); keys.hasNext(); ) progress.getJSONObject(keys.next());
        return value;
    }

    private static List<Entry> entries(JSONArray array) throws JSONException {
        List<Entry> result = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) result.add(Entry.from(array.getJSONObject(index)));
        return result;
    }

    List<Entry> entries(String name) {
        try {
            return entries(data.getJSONArray(name));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    boolean favorite(Entry entry) {
        // Each call parses every favourite again and compares keys.
        for (Entry item : entries("favorites")) if (item.key().equals(entry.key())) return true;
        return false;
    }

    void toggleFavorite(Entry entry) throws JSONException {
        // drop removes every copy whose key matches, not just the first.
        if (favorite(entry)) drop(data.getJSONArray("favorites"), item -> item.key().equals(entry.key()));
        else data.getJSONArray("favorites").put(entry.json());
        save();
    }

    /** Never null; "position" and "duration" are in ms. */
    JSONObject progress(Entry entry) {
        // The "progress" object always exists, because validate() requires it and empty() creates
        // it.
        JSONObject value = data.optJSONObject("progress").optJSONObject(entry.progressKey());
        return value == null ? new JSONObject() : value;
    }

    /**
     * A missing record gives false here and 0 in resume(), so the item starts from the beginning.
     */
    boolean watched(Entry entry) { return progress(entry).optBoolean("watched"); }

    long resume(Entry entry) { return progress(entry).optLong("position"); }

    /** Unwatched also clears the saved position; undo() takes back the whole call. */
    void mark(List<Entry> entries, boolean watched) throws JSONException {
        JSONObject progress = data.getJSONObject("progress"), previous = new JSONObject();
        for (Entry entry : entries) {
            String key = entry.progressKey();
            JSONObject value = progress.optJSONObject(key);
            // Only the first value seen for each key is kept, so an entry listed twice cannot
            // overwrite the snapshot with a value this call already changed. The copy through
            // toString keeps the snapshot apart from later edits.
            if (!previous.has(key)) previous.put(key, value == null ? JSONObject.NULL : new JSONObject(value.toString()));
            if (value == null) progress.put(key, value = new JSONObject());
            value.put("watched", watched);
            // Clearing the position makes an item marked unwatched play from 0 again.
            if (!watched) value.remove("position");
        }
        // Each call replaces the snapshot, so only the most recent mark can be undone.
        undo = previous;
        save();
    }

    void undo() throws JSONException {
        if (undo == null) return;
        JSONObject progress = data.getJSONObject("progress");
        for (Iterator<String> keys = undo.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // NULL means the key did not exist before mark, so it is removed rather than set.
            if (undo.get(key) == JSONObject.NULL) progress.remove(key);
            else progress.put(key, undo.get(key));
        }
        // Clearing the snapshot makes a second undo do nothing.
        undo = null;
        save();
    }

    /**
     * Records the position and duration of the item playing, and puts it first in Continue
     * watching under the title's name; at its end the item is marked watched and starts over.
     */
    void played(Entry title, Entry item, long position, long duration, boolean ended) throws JSONException {
        JSONObject progress = data.getJSONObject("progress"), value = progress.optJSONObject(item.progressKey());
        if (value == null) progress.put(item.progressKey(), value = new JSONObject());
        // At the end the position is reset; finishing a 3600000 ms episode stores position 0,
        // duration 3600000 and watched true.
        value.put("position", ended ? 0 : position).put("duration", duration);
        if (ended) value.put("watched", true);
        // A copy is taken through json() so the caller's item keeps its own name; Continue
        // watching shows the title's name, such as the series name for an episode.
        Entry recent = Entry.from(item.json());
        recent.name = title.name;
        JSONArray old = data.getJSONArray("recent");
        drop(old, stored -> stored.key().equals(recent.key()));
        // The array is rebuilt with this item first and the others in their old order; the earlier
        // copy of the item has already been dropped, so it appears once.
        JSONArray list = new JSONArray().put(recent.json());
        for (int index = 0; index < old.length(); index++) list.put(old.get(index));
        data.put("recent", list);
        save();
    }

    void hide(Entry entry) {
        drop(data.optJSONArray("recent"), item -> item.key().equals(entry.key()));
        save();
    }

    /** Callers change the lists in place, then save(). */
    JSONArray lists() { return data.optJSONArray("lists"); }

    void newList(String name) throws JSONException {
        // A blank name is ignored, and the stored name is trimmed.
        if (name.trim().isEmpty()) return;
        lists().put(new JSONObject().put("name", name.trim()).put("entries", new JSONArray()));
        save();
    }

    /** Appends the entries that the list does not hold yet. */
    void add(int index, List<Entry> entries) throws JSONException {
        // index must name an existing list, or getJSONObject throws.
        JSONArray stored = lists().getJSONObject(index).getJSONArray("entries");
        Set<String> keys = new HashSet<>();
        for (Entry entry : entries(stored)) keys.add(entry.key());
        // HashSet.add returns false for keys already present, so entries already in the list and
        // repeats within the argument are both skipped.
        for (Entry entry : entries) if (keys.add(entry.key())) stored.put(entry.json());
        save();
    }

    /** Drops every favourite, recent entry, list entry and progress of that connection. */
    void removeSource(String sourceId) throws JSONException {
        Predicate<Entry> ofSource = entry -> entry.source.equals(sourceId);
        drop(data.getJSONArray("favorites"), ofSource);
        drop(data.getJSONArray("recent"), ofSource);
        for (int index = 0; index < lists().length(); index++) drop(lists().getJSONObject(index).getJSONArray("entries"), ofSource);
        JSONObject progress = data.getJSONObject("progress");
        List<String> keys = new ArrayList<>();
        for (Iterator<String> names = progress.keys(); names.hasNext(); ) keys.add(names.next());
        // Progress keys that begin with the connection id and a colon belong to it; the keys are
        // collected first so that none is removed while progress is being iterated.
        for (String key : keys) if (key.startsWith(sourceId + ":")) progress.remove(key);
        save();
    }

    void restore(String text) throws JSONException {
        data = validate(text);
        // The snapshot refers to the old data, so restoring makes any pending undo void.
        undo = null;
        save();
    }

    private static void drop(JSONArray array, Predicate<Entry> test) {
        // Going backwards means removing index i shifts only elements already visited; in [A,B,A]
        // with A dropped, index 2 and then index 0 go.
        for (int index = array.length() - 1; index >= 0; index--) {
            try {
                if (test.test(Entry.from(array.getJSONObject(index)))) array.remove(index);
            } catch (JSONException unreadable) {
                // validate() lets no unreadable entry in.
            }
        }
    }

    /** Writes data atomically; throws on failure, and always while the stored state is unreadable. */
    void save() {
        // Throwing here, rather than writing, keeps the unreadable file on disk.
        if (blocked) throw new IllegalStateException("Stored state is unreadable");
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(data.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException error) {
            // output is null when startWrite itself failed, in which case there is no partial copy
            // to discard.
            if (output != null) file.failWrite(output);
            throw new UncheckedIOException(error);
        }
    }
}
