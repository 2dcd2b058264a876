/*
 * Tests browsing. Live TV is searched, paged, refreshed and switched to another connection. Movies
 * and series open their detail, set marks and favourites, and a season is marked and undone. The
 * global search is filtered by type and by connection. Each test adds connections with
 * AppTest.connect and reads results from the activity's rows, status and heading.
 */
package cat.lameva.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CatalogTest extends AppTest {
    /**
     * Settles after setting the text, so filtering has finished before the assertions run.
     */
    void search(String text) { ((EditText) field("search")).setText(text); settle(); }

    @Test public void liveTvSearchesWithoutAccentsPagesRefreshesAndSwitchesConnection() {
        start(); connect(false, "Llista", false); connect(true, "Servidor", false);
        click("Live TV"); open("Notícies", false);
        // Upper-case text without the accent still finds the accented name, so matching ignores
        // case and accents; the status then counts the single row.
        search("NOTICIES");
        assertEquals(Arrays.asList("3/24 Notícies"), names());
        assertEquals("1 items", status());
        search("");
        // With the search cleared, pressing More results leaves three rows.
        click("More results");
        assertEquals(3, rows().size());
        app.onBackPressed(); settle();
        assertEquals("Live TV", heading());
        // Picking Llista from the connection button makes it the active source and shows its
        // categories. Refresh keeps it active.
        click("Servidor"); pick("Llista");
        assertEquals(Arrays.asList("Esports i Música", "Notícies"), names());
        click("Refresh");
        assertEquals(2, rows().size());
        assertEquals("Llista", ((Source) field("active")).name);
    }

    @Test public void moviesOpenTheirDetailWithPlotPosterAndMarks() {
        start(); connect(true, "Servidor", false);
        click("Movies");
        assertEquals(Arrays.asList("Pel·lícules catalanes", "Documentals"), names());
        open("Pel·lícules catalanes", false);
        assertEquals(Arrays.asList("La Pel·lícula del Mar", "Nit d'Estiu"), names());
        open("Nit d'Estiu", false);
        // The plot is shown as the status text, with its quotes and backslash kept.
        assertEquals("A summer night in Barcelona, told in \"three\" stories (1\\3).", status());
        Entry movie = rows().get(0);
        assertEquals(url + "/posters/202.png", movie.poster);
        assertEquals("mp4", movie.extension);
        click("Mark watched");
        // A fresh TvState built from app reads the mark back from what was stored.
        assertTrue(new TvState(app).watched(movie));
        click("Mark unwatched"); click("☆ Favorite");
        assertTrue(new TvState(app).favorite(movie));
        assertTrue(find(app.getWindow().getDecorView(), "★ Remove favorite") != null);
    }

    @Test public void seriesShowSeasonsEpisodesMarksAndUndo() {
        start(); connect(true, "Servidor", false);
        click("Series"); open("Sèries de ficció", false); open("El Barri", false);
        assertEquals("El Barri · Season 1", heading());
        assertEquals(Arrays.asList("El primer dia", "La carta"), names());
        click("Season"); assertEquals(Arrays.asList("1", "2"), items()); pick("2");
        assertEquals(Arrays.asList("Tornada", "Comiat"), names());
        // A season's row keeps episode and id apart: here episode is 3021 while id is 301.
        assertEquals("3021", rows().get(0).episode);
        assertEquals("301", rows().get(0).id);
        // Marking the season covers both of its episodes, and a single Undo mark clears both
        // again.
        click("Mark season"); pick("Watched");
        TvState state = new TvState(app);
        assertTrue(state.watched(rows().get(0)) && state.watched(rows().get(1)));
        click("Undo mark");
        state = new TvState(app);
        assertTrue(!state.watched(rows().get(0)) && !state.watched(rows().get(1)));
        click("Mark watched");
        assertTrue(new TvState(app).watched(rows().get(0)));
        assertTrue(find(app.getWindow().getDecorView(), "Mark unwatched") != null);
    }

    @Test public void globalSearchFiltersByTypeAndConnectionAndTellsOfAFailingCatalog() throws Exception {
        start(); connect(true, "Servidor", false); connect(false, "Llista", false);
        click("Global search");
        assertEquals(5 + 3 + 2 + 5, rows().size());
        click("Type"); pick("Series");
        assertEquals(Arrays.asList("El Barri", "Les Aventures d'en Pol"), names());
        click("Type"); pick("All"); click("Connection"); pick("Llista");
        assertEquals(5, rows().size());
        search("barri"); assertEquals(0, rows().size());
        List<Source> sources = field("sources");
        // A source is appended straight to the activity's list, bypassing the form and the store.
        // Its catalog fails to load, the status gets the "unavailable" suffix, and with the filter
        // back on All the same rows as before still show.
        sources.add(new Source(null, "Trencada", url + "/absent.m3u", "", "", false, true));
        click("Global search");
        assertTrue(status(), status().endsWith(" · Some catalogs are unavailable"));
        click("Connection"); pick("All");
        assertEquals(5 + 3 + 2 + 5, rows().size());
    }
}
