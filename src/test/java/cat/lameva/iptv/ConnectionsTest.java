/*
 * Tests adding, validating, saving, editing and deleting connections. Saved connections live in
 * connections.bin under the files directory and are read back with SecureStore. The tests check
 * that the password never appears in the file's raw bytes and that only connections not marked
 * session-only survive a restart. They also corrupt one byte to see that an unreadable store is
 * reported, that adding connections is then refused, and that the file is left unchanged.
 */
package cat.lameva.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConnectionsTest extends AppTest {

    @Test public void addsAnM3uListWithBasicAuthAndOpensLiveTv() throws Exception {
        start(); connect(false, "Llista", false);
        assertEquals("Live TV", heading());
        assertEquals(Arrays.asList("Esports i Música", "Notícies"), names());
        open("Notícies", false);
        assertEquals(Arrays.asList("3/24 Notícies", "Canal Internacional", "Meteo Pirineus"), names());
        // The list's User-Agent travels in each channel's headers map.
        assertEquals("LaMevaTV-Agent/1.0", rows().get(1).channel.headers.get("User-Agent"));
        List<Source> stored = new SecureStore(app).read();
        assertEquals("Llista", stored.get(0).name);
        assertEquals("s3cret", stored.get(0).password);
        // ISO-8859-1 maps each byte to one char, so a plain copy of the password anywhere in the
        // file would show up as a substring.
        byte[] sealed = Files.readAllBytes(new File(app.getFilesDir(), "connections.bin").toPath());
        assertFalse(new String(sealed, "ISO-8859-1").contains("s3cret"));
    }

    @Test public void addsAnXtreamServerAndReadsLiveStreamsFromTheApi() throws Exception {
        start(); connect(true, "Servidor", false);
        assertEquals(Arrays.asList("Esports i Música", "Notícies"), names());
        open("Esports i Música", false);
        assertEquals(Arrays.asList("Esport Directe", "Música Clàssica & Jazz"), names());
        // An Xtream channel's url joins the base url, /live/, user, password and stream id 104,
        // followed by an extension the test leaves open.
        assertTrue(rows().get(0).channel.url.startsWith(url + "/live/demo/s3cret/104."));
    }

    @Test public void theFormRefusesBadInputInPlace() {
        start(); click("Connections"); pick("+ Add connection");
        AlertDialog form = dialog();
        // A blank name keeps the dialog open and shows the error text inside the form itself.
        form(false, " ", url + "/playlist.m3u", "", "", true, false);
        assertTrue(form.isShowing());
        assertTrue(find(form.getWindow().getDecorView(), "Check name, URL, login and HTTP permission.") instanceof TextView);
        // An ftp url is refused in place, and so is an http url when the HTTP box is unchecked.
        form(false, "Llista", "ftp://127.0.0.1/llista.m3u", "", "", true, false);
        assertTrue(form.isShowing());
        form(false, "Llista", url + "/playlist.m3u", "", "", false, false);
        assertTrue(form.isShowing());
        // A wrong password passes the form's checks and closes it, but loading fails, so the
        // status reports it and no source is added.
        form(true, "Servidor", url, "demo", "mala", true, false);
        assertFalse(form.isShowing());
        assertTrue(status().startsWith("Could not load."));
        assertTrue(((List<?>) field("sources")).isEmpty());
    }

    @Test public void savedConnectionsComeBackAndSessionOnlyOnesDoNot() throws Exception {
        start(); connect(false, "Desada", false); connect(true, "Temporal", true);
        assertEquals(2, ((List<?>) field("sources")).size());
        // Destroying this activity and starting a new one shows that only the connection that was
        // not session-only is listed.
        controller.pause().stop().destroy();
        start(); click("Connections");
        assertEquals(Arrays.asList("Desada", "+ Add connection"), items());
    }

    @Test public void editReplacesTheSameIdAndDeleteDropsItsReferences() throws Exception {
        start(); connect(true, "Servidor", false);
        // The id is read before the edit so it can be compared after it.
        String id = new SecureStore(app).read().get(0).id;
        click("Movies"); open("Documentals", false); open("Muntanyes: el Pirineu", true); pick("Favorite");
        click("Connections"); pick("Servidor"); pick("Edit");
        form(true, "Reanomenat", url, "demo", "s3cret", true, false);
        List<Source> stored = new SecureStore(app).read();
        assertEquals(1, stored.size());
        assertEquals(id, stored.get(0).id);
        assertEquals("Reanomenat", stored.get(0).name);
        // The favourite set before the rename still counts afterwards, and deleting the connection
        // removes it too.
        assertEquals(1, new TvState(app).entries("favorites").size());
        click("Connections"); pick("Reanomenat"); pick("Delete"); press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new SecureStore(app).read().isEmpty());
        assertTrue(new TvState(app).entries("favorites").isEmpty());
        // With no connections left, the screen falls back to Continue watching.
        assertEquals("Continue watching", heading());
    }

    @Test public void anUnreadableStoreIsNeitherEditedNorOverwritten() throws Exception {
        start(); connect(false, "Llista", false);
        controller.pause().stop().destroy();
        File file = new File(app.getFilesDir(), "connections.bin");
        // Flipping the lowest bit of the last byte keeps the file's length but makes it
        // unreadable.
        byte[] broken = Files.readAllBytes(file.toPath()); broken[broken.length - 1] ^= 1;
        Files.write(file.toPath(), broken);
        start();
        assertEquals("Local data could not be read. It will not be overwritten.",
                org.robolectric.Shadows.shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();
        click("Connections"); pick("+ Add connection");
        assertEquals("Encrypted storage is unavailable.", org.robolectric.Shadows.shadowOf(dialog()).getMessage().toString());
        // The file's bytes are still exactly the broken ones, so neither the start nor the refused
        // add overwrote it.
        assertTrue(Arrays.equals(broken, Files.readAllBytes(file.toPath())));
    }
}
