/*
 * Base class for the app's Robolectric tests. One HTTP server from ProviderStub serves every test
 * of a class. Before each test, AndroidKeyStoreStub clears its keys, and the test then starts
 * MainActivity. Helpers find views by their exact text, click them, pick items in dialogs and fill
 * the connection form. Every action ends in settle(), which alternates running the main looper
 * with waiting on the activity's "pending" future, so assertions see the screen after background
 * loads end. Activity state is read from private fields by reflection, so renaming such a field
 * makes these helpers fail with an AssertionError.
 */
package cat.lameva.iptv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidKeyStoreStub;
import stubs.ProviderStub;

/** Drives MainActivity as a user does, against the provider stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public abstract class AppTest {
    /**
     * Static, so every test of a subclass shares one server; url carries the port read back from
     * the running server rather than the 0 passed to start.
     */
    static HttpServer provider;
    static String url;
    ActivityController<MainActivity> controller;
    MainActivity app;

    @BeforeClass public static void startProvider() throws Exception {
        // Starts a server only when none runs; stopProvider clears the field, so the next test
        // class gets a fresh one.
        if (provider == null) {
            provider = ProviderStub.start(0);
            url = "http://127.0.0.1:" + provider.getAddress().getPort();
        }
    }

    /**
     * A delay of 0 closes the server without waiting for open exchanges to finish.
     */
    @AfterClass public static void stopProvider() { provider.stop(0); provider = null; }

    /**
     * Runs before each test and forgets every key AndroidKeyStoreStub holds, so no test inherits
     * keys from an earlier one.
     */
    @Before public void keystore() { AndroidKeyStoreStub.install(); AndroidKeyStoreStub.forgetAll(); }

    MainActivity start() {
        // The controller is kept so that tests can later pause, stop, destroy, restart or send a
        // new intent to this same activity instance.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get(); settle(); return app;
    }

    /** Runs the main looper and waits for the worker thread until the screen stops changing. */
    void settle() {
        // Up to 50 rounds. Each round advances the main looper clock by 300 ms so that delayed
        // posts fire. The wait ends only when the future is absent or done both before and after a
        // final idle(), because running the looper can start new background work. Otherwise the
        // method blocks up to 20 seconds on the future.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Read again every round, because the activity may have replaced the future since the
            // last one.
            Future<?> pending = field("pending");
            if (pending == null || pending.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                pending = field("pending");
                if (pending == null || pending.isDone()) return;
            }
            // A failure of the future is swallowed, since tests check the screen rather than the
            // future. If work is still pending after 50 rounds, settle returns without failing.
            try { pending.get(20, TimeUnit.SECONDS); } catch (Exception ignored) { }
        }
    }

    <T> T field(String name) { return field(app, name); }

    /** A private field of an activity of the app. */
    @SuppressWarnings("unchecked") static <T> T field(Object owner, String name) {
        // Looks only at fields declared on the runtime class itself, not inherited ones. A missing
        // name or an access error becomes an AssertionError. The cast is unchecked, so a wrong T
        // fails only where the value is used.
        try { Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return (T) field.get(owner); }
        catch (ReflectiveOperationException error) { throw new AssertionError(error); }
    }

    /**
     * "visible" holds the rows the current screen shows, and names() keeps their order.
     */
    List<Entry> rows() { return field("visible"); }
    List<String> names() { return rows().stream().map(entry -> entry.name).collect(java.util.stream.Collectors.toList()); }
    String status() { return ((TextView) field("status")).getText().toString(); }
    String heading() { return ((TextView) field("heading")).getText().toString(); }

    /**
     * Depth-first search, in child order, for the first shown TextView whose whole text equals
     * text. Buttons match too, since they extend TextView. Returns null when nothing matches.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) return root;
        if (root instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
            View found = find(((ViewGroup) root).getChildAt(index), text); if (found != null) return found;
        }
        return null;
    }

    /** Clicks the visible button or text of the screen. */
    void click(String text) {
        // Searches only the activity's window, so text inside a dialog is not found here.
        View view = find(app.getWindow().getDecorView(), text);
        assertNotNull("no " + text, view); view.performClick(); settle();
    }

    /** Clicks a button of the screen's action row. */
    void act(String text) { find(field("actions"), text).performClick(); settle(); }

    /**
     * Returns the most recently shown dialog, so after one dialog opens another, the helpers act
     * on the newer one.
     */
    AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** Picks a line of the open list dialog. */
    void pick(String text) {
        // Clicks the first item whose toString equals text, passing a null view and the position
        // as both position and id.
        android.widget.ListView list = dialog().getListView();
        for (int index = 0; index < list.getAdapter().getCount(); index++)
            if (list.getAdapter().getItem(index).toString().equals(text)) { list.performItemClick(null, index, index); settle(); return; }
        throw new AssertionError("no item " + text + " in " + items());
    }

    /**
     * The open list dialog's items as strings, used in assertions and in pick's failure message.
     */
    List<String> items() {
        List<String> items = new java.util.ArrayList<>(); android.widget.ListAdapter adapter = dialog().getListView().getAdapter();
        for (int index = 0; index < adapter.getCount(); index++) items.add(adapter.getItem(index).toString());
        return items;
    }

    /**
     * button is one of the AlertDialog BUTTON_ constants.
     */
    void press(int button) { dialog().getButton(button).performClick(); settle(); }

    /** Opens the row named text, as OK on it does; options holds OK down instead. */
    void open(String text, boolean options) {
        // Acts on the first row with that name. In the episode list, a ListView only has children
        // for rows on screen, so the child index is the position minus the first visible position.
        // For example, row 5 with row 3 first on screen is child 2, and that child's first view is
        // the play view.
        List<Entry> rows = rows();
        for (int position = 0; position < rows.size(); position++) if (rows.get(position).name.equals(text)) {
            ViewGroup episodes = field("episodes");
            if (episodes.isShown()) {
                View play = ((ViewGroup) episodes.getChildAt(position - ((AdapterView<?>) episodes).getFirstVisiblePosition())).getChildAt(0);
                if (options) play.performLongClick(); else play.performClick();
            } else {
                AdapterView<?> grid = field("grid");
                // For a long press on a grid row, the registered listener is called directly with
                // a null view.
                if (options) grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
                else grid.performItemClick(null, position, position);
            }
            settle(); return;
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    /** Fills the open connection form and presses Connect. */
    void form(boolean xtream, String name, String address, String user, String password, boolean http, boolean session) {
        // Collects EditTexts and CheckBoxes in tree order, so the indices follow the form's
        // layout: 0 is the Xtream box, 1 to 4 are name, address, user and password, 5 is HTTP
        // permission and 6 is session-only. Reordering the form's views breaks this mapping.
        View form = dialog().getWindow().getDecorView();
        List<View> fields = new java.util.ArrayList<>(); collect(form, fields);
        ((android.widget.CheckBox) fields.get(0)).setChecked(xtream);
        ((EditText) fields.get(1)).setText(name); ((EditText) fields.get(2)).setText(address);
        ((EditText) fields.get(3)).setText(user); ((EditText) fields.get(4)).setText(password);
        ((android.widget.CheckBox) fields.get(5)).setChecked(http); ((android.widget.CheckBox) fields.get(6)).setChecked(session);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void collect(View view, List<View> fields) {
        // Pre-order: a view is added before its children are visited.
        if (view instanceof EditText || view instanceof android.widget.CheckBox) fields.add(view);
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
            collect(((ViewGroup) view).getChildAt(index), fields);
    }

    /** Adds a connection through Connections > + Add connection. */
    void connect(boolean xtream, String name, boolean session) {
        click("Connections"); pick("+ Add connection");
        // An Xtream connection gets the server's base url and an M3U one gets the playlist path,
        // both with the same login and with HTTP allowed.
        form(xtream, name, xtream ? url : url + "/playlist.m3u", "demo", "s3cret", true, session);
    }
}
