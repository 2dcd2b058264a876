/*
 * Tests how the user organises the catalog: favourites, personal lists, Continue watching,
 * backups, the state file, remote keys and posters. Saved state is checked through fresh TvState
 * objects and through state.json or backup.json under the files directory. The test for an
 * unreadable state file writes it before the activity starts. Export and import go through
 * document-picker intents, whose results are fed back with receiveResult pointing at a file in the
 * cache directory.
 */
package cat.lameva.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OrganisationTest extends AppTest {
    String message() { return shadowOf(dialog()).getMessage().toString(); }
    /**
     * Types into the first child of the dialog's custom view and confirms with the positive
     * button; this is the name prompt used for creating and renaming lists.
     */
    void type(String text) { ((EditText) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText(text); press(AlertDialog.BUTTON_POSITIVE); }

    @Test public void favouritesAreToggledListedByTypeAndALiveOneOpensItsChannel() {
        start(); connect(false, "Llista", false); open("Notícies", false);
        // A long press on the row opens its options, where Favorite is picked.
        open("Meteo Pirineus", true); pick("Favorite");
        connect(true, "Servidor", false); click("Movies"); open("Documentals", false);
        open("Muntanyes: el Pirineu", false); click("☆ Favorite");
        click("Favorites");
        assertEquals(Arrays.asList("Meteo Pirineus", "Muntanyes: el Pirineu"), names());
        // The Live TV action filters the favourites by type, leaving only the channel.
        act("Live TV"); assertEquals(Arrays.asList("Meteo Pirineus"), names());
        open("Meteo Pirineus", false);
        // Opening a live favourite starts PlaybackActivity. The session is read from
        // PlaybackSession.current, whose first entry's channel url ends in stream 103.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Meteo Pirineus", PlaybackSession.current.entries.get(0).name);
        assertTrue(PlaybackSession.current.entries.get(0).channel.url.endsWith("/103.ts"));
        open("Meteo Pirineus", true); pick("Remove favorite");
        act("All"); assertEquals(Arrays.asList("Muntanyes: el Pirineu"), names());
    }

    @Test public void personalListsAreCreatedFilledOpenedRenamedAndDeleted() {
        start(); connect(false, "Llista", false);
        // The neutral button of the category dialog leads to the list picker that offers "+ Create
        // list".
        click("Add categories to a list"); press(AlertDialog.BUTTON_NEUTRAL);
        // The later list name shows that the leading and trailing spaces are dropped.
        pick("+ Create list"); type("  Les meves  ");
        open("Notícies", false); open("3/24 Notícies", true); pick("Add to personal list"); pick("Les meves");
        assertEquals("Added to list", message());
        click("Personal lists"); assertEquals(Arrays.asList("Les meves"), names());
        open("Les meves", false);
        // One list holds categories and single channels alike, and opening a category inside it
        // lists that category's channels.
        assertEquals(Arrays.asList("Esports i Música", "Notícies", "3/24 Notícies"), names());
        open("3/24 Notícies", true); pick("Remove from this list");
        assertEquals(Arrays.asList("Esports i Música", "Notícies"), names());
        open("Esports i Música", false);
        assertEquals(Arrays.asList("Esport Directe", "Música Clàssica & Jazz"), names());
        click("Personal lists"); open("Les meves", true); pick("Rename"); type("Canals");
        assertEquals(Arrays.asList("Canals"), names());
        open("Canals", true); pick("Delete list"); press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(rows().isEmpty());
        // Once the only list is deleted, lists() has length 0.
        assertEquals(0, new TvState(app).lists().length());
    }

    @Test public void continueWatchingShowsStartedTitlesAndHidesOne() throws Exception {
        start(); connect(true, "Servidor", false); click("Movies"); open("Documentals", false);
        Entry movie = rows().get(0);
        // Writes 60 s played out of 600 s straight into TvState. The activity is then paused and
        // resumed before Home is opened, and Home shows the movie with its poster.
        new TvState(app).played(movie, movie, 60_000, 600_000, false);
        controller.pause().resume(); click("Home");
        assertEquals(Arrays.asList("Muntanyes: el Pirineu"), names());
        assertEquals(url + "/posters/203.png", rows().get(0).poster);
        open("Muntanyes: el Pirineu", true); pick("Hide from Continue watching");
        // Hiding the only title empties Continue watching, so its placeholder text appears as the
        // status.
        assertEquals("Movies and series you start watching will appear here.", status());
    }

    @Test public void backupsAreSavedRestoredExportedAndImportedWithoutSecrets() throws Exception {
        start(); connect(true, "Servidor", false); click("Movies"); open("Documentals", false);
        open("Muntanyes: el Pirineu", true); pick("Favorite");
        click("Preferences"); pick("Backups"); pick("Save local copy");
        assertEquals("Local copy saved", message());
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "backup.json").toPath()), StandardCharsets.UTF_8);
        // The local copy holds neither the password nor the server's host, so connection secrets
        // stay out of backups.
        assertFalse(saved.contains("s3cret") || saved.contains("127.0.0.1"));
        open("Muntanyes: el Pirineu", true); pick("Remove favorite");
        // Restore asks for confirmation and brings back the favourite that was removed after
        // saving.
        click("Preferences"); pick("Backups"); pick("Restore local copy"); press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, new TvState(app).entries("favorites").size());

        File exported = new File(app.getCacheDir(), "exported.json");
        click("Preferences"); pick("Backups"); pick("Export file");
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The picker's result is a file Uri in the cache directory, and the exported bytes must
        // equal the local copy.
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported))); settle();
        assertEquals(saved, new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));

        // Two imports are refused with the same message: one whose favourites value is a number,
        // and one of 5,242,881 single-byte characters.
        for (String refused : new String[]{"{\"favorites\": 3}", "x".repeat(5_242_881)}) {
            Files.write(exported.toPath(), refused.getBytes(StandardCharsets.UTF_8));
            click("Preferences"); pick("Backups"); pick("Import file");
            picker = shadowOf(app).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported))); settle();
            assertEquals("Could not save this change.", message());
        }
        // A well-formed backup with empty collections is accepted after confirmation and clears
        // the favourites.
        Files.write(exported.toPath(), "{\"favorites\":[],\"recent\":[],\"lists\":[],\"progress\":{}}".getBytes(StandardCharsets.UTF_8));
        click("Preferences"); pick("Backups"); pick("Import file");
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(exported))); settle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new TvState(app).entries("favorites").isEmpty());
    }

    @Test public void unreadableStateIsReportedAndNotOverwritten() throws Exception {
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "state.json");
        // The broken file is written before start, so the activity meets it on its first load.
        Files.write(file.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals("Local data could not be read. It will not be overwritten.", message());
        connect(false, "Llista", false); open("Notícies", false); open("Meteo Pirineus", true); pick("Favorite");
        assertEquals("Could not save this change.", message());
        // The change fails to save, and the file keeps its broken content.
        assertEquals("{not json", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test public void backMenuAndArrowsMoveThroughTheScreens() {
        start(); connect(true, "Servidor", false);
        click("Series"); open("Sèries de ficció", false); open("El Barri", false);
        ListView episodes = field("episodes");
        View first = ((ViewGroup) episodes.getChildAt(0)).getChildAt(0), second = ((ViewGroup) episodes.getChildAt(1)).getChildAt(0);
        first.requestFocus();
        // Down on the first episode's play view moves focus to the second row's play view, and
        // right then moves to that row's second child.
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(second.isFocused());
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(((ViewGroup) episodes.getChildAt(1)).getChildAt(1).isFocused());
        app.onBackPressed(); settle(); assertEquals("Sèries de ficció", heading());
        ((android.widget.GridView) field("grid")).setSelection(0);
        app.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals("El Barri", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        app.onBackPressed(); settle(); assertEquals("Series", heading());
        app.onBackPressed(); settle(); assertEquals("Continue watching", heading());
        // Back from Continue watching finishes the activity.
        app.onBackPressed(); assertTrue(app.isFinishing());
    }

    @Test public void postersLoadAfterThePlaceholder() throws Exception {
        start(); connect(true, "Servidor", false); click("Movies"); open("Documentals", false);
        // The adapter builds a row view directly. Its poster ImageView is tagged with the poster
        // url, and the loop waits up to 100 rounds of 50 ms plus settle() for the drawable to
        // become a bitmap 120 pixels wide.
        ImageView poster = (ImageView) ((ViewGroup) ((android.widget.GridView) field("grid")).getAdapter().getView(0, null, field("grid"))).getChildAt(0);
        assertEquals(url + "/posters/203.png", poster.getTag());
        for (int round = 0; round < 100 && !(poster.getDrawable() instanceof android.graphics.drawable.BitmapDrawable); round++) {
            Thread.sleep(50); settle();
        }
        assertEquals(120, ((android.graphics.drawable.BitmapDrawable) poster.getDrawable()).getBitmap().getWidth());
    }
}
