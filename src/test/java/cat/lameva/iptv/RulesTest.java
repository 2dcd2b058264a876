/*
 * Tests the rules of the app's model classes under Robolectric, with no UI. It covers Source
 * validation, its base URL and credential encoding, and TvCatalog's parsing of list or object JSON
 * into rows. It also covers TvState: watched marks, resume points, undo, favorites, personal
 * lists, recent items, hiding, removing a source, and backup validation and restore. Finally it
 * checks the blocked mode that TvState enters on a state file it won't accept.
 */
package cat.lameva.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Passes only if the rule throws IllegalArgumentException or IllegalStateException; any other
     * exception propagates and fails the test, and a normal return fails with "accepted".
     */
    static void refused(Runnable rule) {
        try { rule.run(); fail("accepted"); } catch (IllegalArgumentException | IllegalStateException expected) { }
    }

    /**
     * The name is set equal to the id; the tests pass an empty episode for movie and live items.
     */
    static Entry entry(String source, String kind, String id, String episode) {
        Entry entry = new Entry(); entry.source = source; entry.kind = kind; entry.id = id; entry.name = id; entry.episode = episode;
        return entry;
    }

    @Test public void sourceRules() {
        new Source(null, "Nom", "https://tv.example/llista.m3u", "", "", false, false).validate();
        // The refused cases are a blank name, an ftp URL, a URL without scheme, an http URL with
        // the last flag false, and a source with the sixth flag true, a user name and an empty
        // password.
        for (Source bad : Arrays.asList(new Source(null, " ", "https://tv.example/a.m3u", "", "", false, true),
                new Source(null, "Nom", "ftp://tv.example/a.m3u", "", "", false, true),
                new Source(null, "Nom", "tv.example/a.m3u", "", "", false, true),
                new Source(null, "Nom", "http://tv.example/a.m3u", "", "", false, false),
                new Source(null, "Nom", "https://tv.example", "usuari", "", true, false))) refused(bad::validate);
        refused(() -> Source.httpUri("http:///sense-host"));
        refused(() -> Source.httpUri("http://a b"));
        // base() drops the surrounding spaces and trailing slashes but keeps port and path;
        // credentials() percent-encodes space as %20 rather than +, the apostrophe as %27 and ç as
        // its UTF-8 bytes, so "a b/ç&" becomes a%20b%2F%C3%A7%26.
        Source server = new Source(null, "Nom", " https://tv.example:8443/iptv// ", "l'usuari", "a b/ç&", true, false);
        assertEquals("https://tv.example:8443/iptv", server.base());
        assertEquals("username=l%27usuari&password=a%20b%2F%C3%A7%26", server.credentials());
        // Two sources sharing a name but not URL and login must get different ids.
        assertFalse(server.id.equals(new Source(null, "Nom", "https://tv.example", "u", "p", true, false).id));
    }

    @Test public void catalogRows() throws Exception {
        // rows takes either a JSON array or an object whose values are the rows, treats blank text
        // and null as no rows, and must throw on anything that isn't JSON, such as an HTML page.
        assertEquals(2, TvCatalog.rows("[{\"a\":1},{\"a\":2}]").length());
        assertEquals(2, TvCatalog.rows("{\"1\":{\"a\":1},\"2\":{\"a\":2}}").length());
        assertEquals(0, TvCatalog.rows(" ").length());
        assertEquals(0, TvCatalog.rows("null").length());
        try { TvCatalog.rows("<html>"); fail("accepted"); } catch (Exception expected) { }
    }

    @Test public void stateRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TvState state = new TvState(context);
        Entry movie = entry("a", "movie", "7", ""), episode = entry("a", "series", "9", "91"), other = entry("b", "live", "3", "");
        // Stores progress 5000 of 9000 for the movie; marking it unwatched resets its resume point
        // to 0, and undo brings back both the watched mark and the saved duration.
        state.played(movie, movie, 5000, 9000, false);
        state.mark(Arrays.asList(movie, episode), true);
        assertTrue(state.watched(movie) && state.watched(episode));
        state.mark(Collections.singletonList(movie), false);
        assertEquals(0, state.resume(movie));
        state.undo();
        assertTrue(state.watched(movie));
        assertEquals(9000, state.progress(movie).getLong("duration"));
        // Toggling the movie twice leaves it out of favorites while other stays in; other is
        // checked again after source "a" is removed.
        state.toggleFavorite(movie); state.toggleFavorite(other); state.toggleFavorite(movie);
        assertFalse(state.favorite(movie));
        // After a blank and a padded name, list 0 is named "Llista", trimmed; adding other twice
        // still leaves two entries, so duplicates are dropped.
        state.newList("  "); state.newList(" Llista ");
        state.add(0, Arrays.asList(other, movie, other));
        assertEquals("Llista", state.lists().getJSONObject(0).getString("name"));
        assertEquals(2, state.lists().getJSONObject(0).getJSONArray("entries").length());
        state.played(episode, episode, 1000, 2000, false);
        // Recent puts the latest played first, and the episode is listed under its series id 9,
        // not the episode id 91.
        assertEquals(Arrays.asList("9", "7"), Arrays.asList(state.entries("recent").get(0).id, state.entries("recent").get(1).id));
        state.hide(episode);
        assertTrue(state.entries("recent").stream().noneMatch(item -> item.id.equals("9")));
        // Taken before removeSource, so the backup still holds source "a" for the validate and
        // restore checks below.
        String backup = state.data.toString();
        // Removing source "a" drops its entries from lists, favorites and progress, and keeps
        // source "b"'s.
        state.removeSource("a");
        assertEquals(1, state.lists().getJSONObject(0).getJSONArray("entries").length());
        assertEquals("b", state.lists().getJSONObject(0).getJSONArray("entries").getJSONObject(0).getString("source"));
        assertFalse(state.data.getJSONObject("progress").keys().hasNext());
        assertTrue(state.favorite(other));
        TvState.validate(backup);
        // validate must reject a top-level array, an object without progress, and a favorite with
        // a kind it doesn't accept.
        for (String bad : new String[]{"[]", "{\"favorites\":[],\"recent\":[],\"lists\":[]}",
                "{\"favorites\":[{\"source\":\"a\",\"kind\":\"radio\",\"id\":\"1\",\"name\":\"x\"}],\"recent\":[],\"lists\":[],\"progress\":{}}"}) {
            try { TvState.validate(bad); fail(bad); } catch (Exception expected) { }
        }
        // A fresh TvState on the same context sees the movie watched, so restore writes the state
        // to storage.
        new TvState(context).restore(backup);
        assertTrue(new TvState(context).watched(movie));

        File file = new File(context.getFilesDir(), "state.json");
        // A state file of {} leaves TvState blocked: changes throw instead of overwriting, and the
        // file keeps its content.
        Files.write(file.toPath(), "{}".getBytes());
        TvState blocked = new TvState(context);
        assertTrue(blocked.blocked);
        // toggleFavorite declares JSONException, which is wrapped in AssertionError so that it
        // fails the test rather than counting as refused.
        refused(() -> { try { blocked.toggleFavorite(movie); } catch (org.json.JSONException error) { throw new AssertionError(error); } });
        assertEquals("{}", new String(Files.readAllBytes(file.toPath())));
    }
}
