/*
 * Runs a remote-friendly IPTV browser in one activity. A fixed navigation column sits on the left,
 * and a content column is rebuilt by base() for each screen: home, catalog, folder, global search,
 * favorites, personal lists and title detail. Screens load data through async(), which runs jobs
 * on one background thread and discards results whose generation token is out of date. The results
 * go to show() and filter(), which fill the visible list behind one shared adapter. Catalog lists
 * are kept in a bounded, time-limited cache, history is a stack of screen-rebuilding runnables,
 * connections persist through SecureStore and viewing state through TvState.
 */
package cat.lameva.iptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * A unit of work that may throw. It is used both for background loads in async() and for state
     * changes wrapped by checked().
     */
    private interface Job<T> { T run() throws Exception; }
    /**
     * Receives a finished async result on the UI thread. An exception thrown here is turned into
     * failure() rather than propagating.
     */
    private interface Done<T> { void run(T value) throws Exception; }

    /**
     * A single thread, so background loads run one at a time in submission order. onDestroy shuts
     * it down and interrupts any running job.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler used to delay the search refresh. onDestroy clears it so a pending
     * refresh cannot fire afterwards.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every connection known in memory. This includes connections marked session only, which are
     * never written to SecureStore.
     */
    private final List<Source> sources = new ArrayList<>();
    /**
     * rows is the full list for the current screen. visible is the filtered prefix, at most page
     * items long, that the adapter reads directly.
     */
    private final List<Entry> rows = new ArrayList<>(), visible = new ArrayList<>();
    /**
     * History stack. Each runnable rebuilds an earlier screen; push() adds to it, goBack() pops
     * from it and navigate() clears it.
     */
    private final Deque<Runnable> back = new ArrayDeque<>();
    /**
     * elapsedRealtime at which each cache key was stored. cached() uses it to expire entries after
     * five minutes; every removal from cache also removes the key here.
     */
    private final Map<String, Long> cacheTimes = new HashMap<>();
    // Access-ordered cache holding at most eight catalog lists.
    private final LinkedHashMap<String, List<Entry>> cache = new LinkedHashMap<String, List<Entry>>(16, 0.75f, true) {
        // Runs after each put. When a ninth key arrives, the least recently accessed key is
        // dropped together with its timestamp.
        @Override protected boolean removeEldestEntry(Map.Entry<String, List<cat.lameva.iptv.Entry>> eldest) {
            if (size() <= 8) return false;
            cacheTimes.remove(eldest.getKey());
            return true;
        }
    };
    private SecureStore secure;
    private TvState state;
    /**
     * Title detail loaded on the detail screen, reset to null by base(). open() uses it to queue a
     * whole title's episodes, and options() uses it to favorite the series instead of one episode.
     */
    private TvCatalog.Detail detail;
    /**
     * Connection used by catalog screens. It starts as the first stored connection and is null
     * when there are none.
     */
    private Source active;
    /**
     * Future of the latest background load. It is cancelled whenever a new screen or a new load
     * starts.
     */
    private Future<?> pending;
    /**
     * current rebuilds the screen now shown and is replayed by onResume, Retry and history.
     * debounce is the search refresh waiting on the handler.
     */
    private Runnable current, debounce;
    private GridView grid;
    private BaseAdapter adapter;
    private ListView episodes;
    private TextView heading, status;
    private LinearLayout content, actions;
    private EditText search;
    /**
     * page caps visible rows: it starts at 80 and grows by 80. generation tags async work so stale
     * results are discarded. personal is the index of the personal list on screen, or -1.
     */
    private int page = 80, selectedSeason, generation, personal = -1;
    /**
     * The type and source filters apply only on the global screen; an empty string means no
     * filter.
     */
    private String screen = "home", typeFilter = "", sourceFilter = "";
    /**
     * readable turns false when stored connections cannot be read, and editSource then refuses
     * changes. started is set once onCreate has built the first screen.
     */
    private boolean readable = true, started;

    /**
     * Converts a size for every layout call in this class by delegating to Ui.dp with this
     * activity.
     */
    private int dp(int value) { return Ui.dp(this, value); }

    /**
     * Resources for the whole activity resolve through the context returned by
     * TvText.localizedContext. It has to be wrapped here, before onCreate builds any view.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(TvText.localizedContext(base));
    }

    /**
     * The order matters. TvText.load runs before build() reads any label, and SecureStore and
     * TvState exist before sources are read. A read failure leaves sources empty and readable
     * false instead of crashing.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 33 the back gesture reaches goBack through the dispatcher; on older versions it
        // arrives through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        TvText.load(this);
        secure = new SecureStore(this);
        state = new TvState(this);
        try { sources.addAll(secure.read()); } catch (Exception error) { readable = false; }
        // With no connection, active stays null and catalog screens show a setup prompt.
        if (!sources.isEmpty()) active = sources.get(0);
        build(); home(); started = true;
        // Warns when connections could not be read or when TvState reports blocked.
        if (!readable || state.blocked) message(TvText.t("No s’han pogut llegir les dades locals. No les sobreescriurem.", "Local data could not be read. It will not be overwritten."));
    }

    /**
     * TvState is reread from storage each time the activity comes back. The current screen is then
     * rebuilt, so rows reflect what is stored now.
     */
    @Override protected void onResume() {
        super.onResume();
        if (!started) return;
        state = new TvState(this);
        if (current != null) current.run();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        // A show_home intent clears history and makes home the current screen. onResume, which
        // follows onNewIntent for a running activity, then rebuilds it.
        if (intent.getBooleanExtra("show_home", false)) { back.clear(); current = this::home; }
    }

    /**
     * Called once. The navigation column persists, and only content is cleared and refilled by
     * base() on each screen.
     */
    private void build() {
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(dp(24), dp(20), dp(24), dp(16));
        LinearLayout navColumn = Ui.column(this); navColumn.setPadding(0, 0, dp(18), 0);
        navColumn.addView(Ui.text(this, "▶ La meva IPTV", 20, Ui.ACCENT));
        // Top-level destinations go through navigate(), so history is discarded and Back from them
        // returns to home.
        navButton(navColumn, TvText.t("Inici", "Home"), () -> navigate(this::home));
        navButton(navColumn, TvText.t("Cerca global", "Global search"), () -> navigate(this::global));
        navButton(navColumn, TvText.t("TV en directe", "Live TV"), () -> navigate(() -> catalog("live")));
        navButton(navColumn, TvText.t("Pel·lícules", "Movies"), () -> navigate(() -> catalog("movie")));
        navButton(navColumn, TvText.t("Sèries", "Series"), () -> navigate(() -> catalog("series")));
        navButton(navColumn, TvText.t("Favorits", "Favorites"), () -> navigate(this::favorites));
        navButton(navColumn, TvText.t("Llistes personals", "Personal lists"), () -> navigate(this::personalLists));
        // Connections and Preferences only open dialogs, so they leave the current screen and
        // history untouched.
        navButton(navColumn, TvText.t("Connexions", "Connections"), this::connections);
        navButton(navColumn, TvText.t("Preferències", "Preferences"), this::preferences);
        ScrollView navigation = new ScrollView(this); navigation.addView(navColumn);
        root.addView(navigation, new LinearLayout.LayoutParams(dp(190), MATCH_PARENT));
        content = Ui.column(this); root.addView(content, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        // Child 0 is the title text, so child 1 is the Home button, which receives the first focus
        // for D-pad use.
        setContentView(root); navColumn.getChildAt(1).requestFocus();
    }

    /**
     * Every navigation button gets a fixed 43 dp height and a 5 dp gap above it. Clicks ignore the
     * view and run the action.
     */
    private void navButton(LinearLayout parent, String label, Runnable action) {
        View button = Ui.button(this, label, ignored -> action.run());
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH_PARENT, dp(43));
        parameters.topMargin = dp(5); parent.addView(button, parameters);
    }

    /**
     * Clears history before jumping, so Back from the new screen does not return through older
     * screens.
     */
    private void navigate(Runnable action) { back.clear(); action.run(); }
    /**
     * Saves the current screen's rebuild runnable before moving on, so Back replays it. Nothing is
     * saved while current is still null.
     */
    private void push(Runnable action) { if (current != null) back.push(current); action.run(); }

    /**
     * Every screen starts here. Bumping generation and cancelling pending makes results for the
     * old screen drop in async(). Callers must set personal, detail and page after this call,
     * because it resets them. Children are added in the order heading, actions, status, search,
     * grid, episodes and hint, and season() relies on the hint being last.
     */
    private void base(String title, String name, Runnable reload) {
        generation++;
        if (pending != null) pending.cancel(true);
        current = reload; screen = name; personal = -1; detail = null; page = 80;
        rows.clear(); visible.clear(); content.removeAllViews();
        heading = Ui.text(this, title, 26, Ui.WHITE); content.addView(heading);
        actions = new LinearLayout(this);
        HorizontalScrollView actionScroll = new HorizontalScrollView(this);
        actionScroll.setHorizontalScrollBarEnabled(false); actionScroll.addView(actions);
        content.addView(actionScroll);
        status = Ui.text(this, "", 13, Ui.MUTED); status.setMaxLines(3);
        status.setPadding(0, dp(8), 0, dp(8)); content.addView(status);
        search = new EditText(this); search.setSingleLine(true); search.setTextSize(16);
        search.setHint(TvText.t("Cerca…", "Search…")); search.setTextColor(Ui.WHITE); search.setHintTextColor(Ui.MUTED);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setInputType(InputType.TYPE_CLASS_TEXT);
        content.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the previous timer and starts a new 250 ms one. filter()
                // therefore runs once typing pauses, with the page reset to 80.
                if (debounce != null) handler.removeCallbacks(debounce);
                debounce = () -> { page = 80; filter(); }; handler.postDelayed(debounce, 250);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // The grid and the episode list share one adapter. season() hides the grid and shows the
        // list; base() builds both again for the next screen.
        grid = new GridView(this); grid.setNumColumns(1); grid.setVerticalSpacing(dp(6));
        grid.setHorizontalSpacing(dp(8)); grid.setSelector(Ui.focusBackground()); grid.setDrawSelectorOnTop(false);
        // The adapter reads visible directly, so every change to visible must be followed by
        // notifyDataSetChanged.
        adapter = new BaseAdapter() {
            public int getCount() { return visible.size(); }
            public Object getItem(int position) { return visible.get(position); }
            public long getItemId(int position) { return position; }
            // Two view types keep episode rows and poster rows from being recycled into each
            // other.
            @Override public int getViewTypeCount() { return 2; }
            // Type 1 applies only to entries with an episode id while the detail screen is shown.
            @Override public int getItemViewType(int position) {
                return screen.equals("detail") && !visible.get(position).episode.isEmpty() ? 1 : 0;
            }
            // The poster-and-text layout is built only when there is no recycled view. Every field
            // is then bound again, because a recycled row still shows its previous entry.
            public View getView(int position, View reused, ViewGroup parent) {
                if (getItemViewType(position) == 1) return episodeRow(visible.get(position), reused);
                LinearLayout row = reused instanceof LinearLayout ? (LinearLayout) reused
                        : new LinearLayout(MainActivity.this);
                if (reused == null) {
                    row.setPadding(dp(10), dp(7), dp(10), dp(7));
                    ImageView poster = new ImageView(MainActivity.this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    row.addView(poster, new LinearLayout.LayoutParams(dp(54), dp(78)));
                    LinearLayout text = Ui.column(MainActivity.this); text.setPadding(dp(12), 0, 0, 0);
                    TextView title = Ui.text(MainActivity.this, "", 17, Ui.WHITE); title.setMaxLines(2);
                    title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
                    TextView detail = Ui.text(MainActivity.this, "", 12, Ui.MUTED); detail.setMaxLines(2); text.addView(detail);
                    row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                }
                Entry entry = visible.get(position);
                ImageView poster = (ImageView) row.getChildAt(0);
                // Folders and live channels show no poster, so their text takes the full width.
                poster.setVisibility(entry.folder || entry.kind.equals("live") ? View.GONE : View.VISIBLE);
                // Artwork may use HTTP only if the entry's connection allows it. An entry whose
                // connection is gone is treated as not allowed.
                Source source = source(entry.source); Artwork.load(poster, entry.poster, source != null && source.allowsHttp);
                LinearLayout text = (LinearLayout) row.getChildAt(1);
                ((TextView) text.getChildAt(0)).setText((entry.folder ? "▣ "
                        : state.watched(entry) ? "✓ " : state.favorite(entry) ? "★ " : "") + entry.name);
                String detail = kind(entry.kind) + (source == null ? "" : " · " + source.name);
                if (!entry.episode.isEmpty()) detail += " · T" + entry.season + " E" + entry.number;
                // The resume position is read as milliseconds. For example, 754,000 shows as 12
                // min.
                if (state.resume(entry) > 0) detail += " · " + state.resume(entry) / 60000 + " min";
                ((TextView) text.getChildAt(1)).setText(detail);
                return row;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> open(visible.get(position)));
        grid.setOnItemLongClickListener((parent, view, position, id) -> { options(visible.get(position)); return true; });
        content.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        episodes = new ListView(this); episodes.setItemsCanFocus(true);
        episodes.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        episodes.setDivider(null); episodes.setDividerHeight(dp(8)); episodes.setSelector(android.R.color.transparent);
        episodes.setAdapter(adapter); episodes.setVisibility(View.GONE);
        content.addView(episodes, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        content.addView(Ui.text(this, TvText.t("OK: obre · Mantén OK / Menú: opcions · Enrere: torna", "OK: open · Hold OK / Menu: options · Back: return"), 11, Ui.MUTED));
    }

    /**
     * Builds or rebinds an episode row: a focusable text block with title, status and progress
     * bar, plus a mark button beside it. The mark handler calls it again on the same row to
     * refresh it in place.
     */
    private View episodeRow(Entry episode, View reused) {
        LinearLayout row = reused instanceof LinearLayout ? (LinearLayout) reused : new LinearLayout(this);
        if (reused == null) {
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout text = Ui.column(this);
            // Generated ids let the left and right focus links below point between the two views
            // of the same row.
            text.setId(View.generateViewId()); text.setFocusable(true); text.setClickable(true);
            text.setBackground(Ui.focusBackground()); text.setPadding(dp(12), dp(10), dp(12), dp(10));
            TextView title = Ui.text(this, "", 17, Ui.WHITE); title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
            TextView metadata = Ui.text(this, "", 13, Ui.MUTED); metadata.setPadding(0, dp(4), 0, dp(4)); text.addView(metadata);
            ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100); progress.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT)); text.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(5)));
            row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Button mark = Ui.button(this, "", null); mark.setId(View.generateViewId());
            LinearLayout.LayoutParams markParameters = new LinearLayout.LayoutParams(dp(145), dp(56));
            markParameters.leftMargin = dp(10); row.addView(mark, markParameters);
            text.setNextFocusRightId(mark.getId()); mark.setNextFocusLeftId(text.getId());
            // Right moves focus to the mark button and consumes both the down and up events. Other
            // keys go to episodeArrow with column 0, so up and down keep focus in the text column.
            text.setOnKeyListener((view, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return episodeArrow(view, keyCode, event, 0);
                if (event.getAction() == KeyEvent.ACTION_DOWN) mark.requestFocus();
                return true;
            });
            // Mirrors the text block: Left returns to the text, and up and down keep focus in the
            // mark-button column (index 1).
            mark.setOnKeyListener((view, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return episodeArrow(view, keyCode, event, 1);
                if (event.getAction() == KeyEvent.ACTION_DOWN) text.requestFocus();
                return true;
            });
        }
        LinearLayout text = (LinearLayout) row.getChildAt(0); Button mark = (Button) row.getChildAt(1);
        boolean watched = state.watched(episode); long resume = state.resume(episode);
        // The duration comes from stored progress and is 0 when unknown. That hides the bar for
        // in-progress episodes and switches the label to elapsed minutes.
        boolean viewedEpisode = resume > 0; long duration = state.progress(episode).optLong("duration");
        String progressText = watched ? TvText.t("Vist", "Watched")
                : TvText.t(viewedEpisode ? "A mig veure" : "Pendent", viewedEpisode ? "In progress" : "Unwatched");
        if (!watched && viewedEpisode) {
            // Remaining time is rounded up to whole minutes.
            long remaining = (duration - resume + 59_999) / 60_000;
            // For example, a duration of 2,700,000 and a resume of 2,580,001 leave 119,999 ms, so
            // (119,999 + 59,999) / 60,000 = 2 min. When resume is at or past the duration, elapsed
            // minutes are shown instead, and the Catalan wording is singular when exactly one
            // minute remains.
            progressText += duration > resume
                    ? " · " + TvText.t(remaining == 1 ? "Falta " : "Falten ", "Remaining: ") + remaining + " min"
                    : " · " + resume / 60_000 + " min";
        }
        String meta = TvText.t("T", "S") + episode.season + " E" + episode.number + " · " + progressText;
        ((TextView) text.getChildAt(0)).setText((watched ? "✓ " : "") + episode.name);
        TextView metadata = (TextView) text.getChildAt(1); metadata.setText(meta);
        metadata.setTextColor(watched || viewedEpisode ? Ui.ACCENT : Ui.MUTED);
        ProgressBar progress = (ProgressBar) text.getChildAt(2);
        // && binds tighter than ||, so the bar shows when the episode is watched, or when it is in
        // progress and its duration is known.
        progress.setVisibility(watched || viewedEpisode && duration > 0 ? View.VISIBLE : View.INVISIBLE);
        // The percentage comes from resume and duration. A resume of 1,350,000 out of 2,700,000
        // gives 50, and the value is capped at 100 if resume runs past the duration.
        progress.setProgress(watched ? 100 : duration > 0 ? (int) Math.min(100, resume * 100 / duration) : 0);
        text.setContentDescription(TvText.t(viewedEpisode ? "Continua" : "Reprodueix", viewedEpisode ? "Resume" : "Play")
                + ": " + episode.name + ". " + meta);
        // The tag lets onKeyUp find the episode from the focused view when Menu is pressed, since
        // the episode list has no grid selection.
        text.setTag(episode); text.setOnClickListener(view -> open(episode));
        text.setOnLongClickListener(view -> { options(episode); return true; });
        mark.setText(watched ? TvText.t("Marca no vist", "Mark unwatched") : TvText.t("Marca vist", "Mark watched"));
        mark.setContentDescription(mark.getText() + ": " + episode.name); mark.setTag(episode);
        // Toggles watched without refreshing the whole adapter (refresh is false) and rebinds only
        // this row. A content-changed event then makes accessibility services pick up the new
        // labels.
        mark.setOnClickListener(view -> checked(() -> {
            state.mark(Collections.singletonList(episode), !state.watched(episode));
            episodeRow(episode, row);
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            event.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE); row.sendAccessibilityEventUnchecked(event);
            return null;
        }, false));
        return row;
    }

    /**
     * Moves focus up or down one episode while keeping the same column. It returns false for other
     * keys or past either end of the list, so default handling applies. Both the down and up
     * events are consumed, but only the down event moves focus.
     */
    private boolean episodeArrow(View view, int keyCode, KeyEvent event, int childIndex) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        // Positions are adapter indexes. Up from position 0 gives -1, which the next check
        // rejects.
        int target = episodes.getPositionForView(view) + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
        if (target < 0 || target >= visible.size()) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Child indexes count from the first visible row, so the adapter position is
            // translated before lookup. A null means the target row is off screen.
            View targetRow = episodes.getChildAt(target - episodes.getFirstVisiblePosition());
            if (targetRow != null) ((ViewGroup) targetRow).getChildAt(childIndex).requestFocus();
            else { ListView list = episodes; list.setSelection(target); list.post(() -> {
                // The screen may have been rebuilt before the row was laid out.
                if (list != this.episodes) return;
                View selected = list.getChildAt(target - list.getFirstVisiblePosition());
                if (selected != null) ((ViewGroup) selected).getChildAt(childIndex).requestFocus();
            }); }
        }
        return true;
    }

    /**
     * Any value other than live or movie is labelled as series.
     */
    private String kind(String value) {
        return value.equals("live") ? TvText.t("TV en directe", "Live TV")
                : value.equals("movie") ? TvText.t("Pel·lícules", "Movies") : TvText.t("Sèries", "Series");
    }

    /**
     * Action buttons run through safe(), so an exception shows a storage message instead of
     * crashing the activity.
     */
    private void action(String label, Runnable action) { actions.addView(Ui.button(this, label, ignored -> safe(action))); }
    private void safe(Runnable action) {
        try { action.run(); } catch (Exception error) {
            message(TvText.t("No s’ha pogut desar el canvi. Revisa l’emmagatzematge.", "Could not save this change. Check device storage."));
        }
    }

    /**
     * Shorthand that refreshes the adapter after the job succeeds.
     */
    private void checked(Job<?> action) { checked(action, true); }

    /**
     * The adapter is refreshed only after the job returns normally. Any exception becomes a
     * generic save-failure message, and rows stay as they were.
     */
    private void checked(Job<?> action, boolean refresh) {
        try { action.run(); if (refresh) adapter.notifyDataSetChanged(); } catch (Exception error) {
            message(TvText.t("No s’ha pogut desar el canvi.", "Could not save this change."));
        }
    }

    /**
     * The work runs on the worker thread, and both success and failure are posted back to the UI
     * thread. Only the latest call per screen delivers anything, because each call claims a new
     * generation.
     */
    private <T> void async(Job<T> work, Done<T> success) {
        // Results from an outdated screen are dropped by comparing generations.
        final int token = ++generation;
        // Cancelling interrupts the previous job. cached() checks the interrupt flag, so a
        // cancelled load does not store its result.
        if (pending != null) pending.cancel(true);
        // The loading text stays until success replaces it through show() or failure() does.
        status.setText(TvText.t("Carregant…", "Loading…"));
        pending = worker.submit(() -> {
            try {
                T result = work.run();
                runOnUiThread(() -> {
                    // Skips delivery when the activity is gone or a newer screen or load has
                    // claimed the generation.
                    if (isDestroyed() || token != generation) return;
                    try { success.run(result); } catch (Exception error) { failure(); }
                });
            } catch (Exception error) {
                // Failures are dropped under the same conditions as successes, so an old screen's
                // error never reaches the new one.
                runOnUiThread(() -> { if (!isDestroyed() && token == generation) failure(); });
            }
        });
    }

    /**
     * Shows the error on the status line and adds a Retry button that rebuilds the current screen
     * through current.
     */
    private void failure() {
        status.setText(TvText.t("No s’ha pogut carregar. Revisa la connexió, els permisos HTTP i torna-ho a provar.", "Could not load. Check the connection and HTTP permission, then retry."));
        action(TvText.t("Torna-ho a provar", "Retry"), () -> current.run());
    }

    /**
     * Uses an auto-fit poster grid on home and in folders whose first entry is a movie or series;
     * other screens get one column. Then it replaces rows and filters again with the current
     * query.
     */
    private void show(List<Entry> entries) {
        grid.setColumnWidth(dp(245)); boolean poster = screen.equals("home")
                || screen.equals("folder") && !entries.isEmpty() && entries.get(0).vod();
        grid.setNumColumns(poster ? GridView.AUTO_FIT : 1); rows.clear(); rows.addAll(entries); filter();
    }

    /**
     * Every match is counted, but only the first page is kept. For example, 200 matches with page
     * 80 show 80 rows and the More results hint; pressing it raises page to 160.
     */
    private void filter() {
        visible.clear(); int matches = 0; String query = normalize(search.getText().toString());
        for (Entry entry : rows) {
            if (!normalize(entry.name).contains(query)) continue;
            // && binds before ||, so an entry is skipped if a type filter is set and differs, or
            // if a source filter is set and differs.
            if (screen.equals("global") && (!typeFilter.isEmpty() && !entry.kind.equals(typeFilter)
                    || !sourceFilter.isEmpty() && !entry.source.equals(sourceFilter))) continue;
            matches++; if (visible.size() < page) visible.add(entry);
        }
        status.setText(matches + " " + TvText.t("elements", "items")
                + (matches > page ? TvText.t(" · Prem «Més resultats»", " · Select ‘More results’") : ""));
        adapter.notifyDataSetChanged();
    }

    /**
     * NFD splits accented letters into a base letter and combining marks, which \p{M} removes.
     * "Sèries" thus becomes "series" and matches a search typed without accents.
     */
    static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Linear scan over the in-memory connections. It returns null when the id belongs to a removed
     * connection.
     */
    private Source source(String id) {
        for (Source item : sources) if (item.id.equals(id)) return item; return null;
    }

    /**
     * Loads the connection's playlist and wraps each channel as a live entry. Callers run it only
     * on the worker thread, through cached().
     */
    private List<Entry> live(Source source) throws Exception {
        List<Entry> channels = new ArrayList<>();
        for (Channel channel : new PlaylistRepository().load(source)) channels.add(Entry.live(source, channel));
        return channels;
    }

    /**
     * Entries older than 300,000 ms (five minutes) are discarded before use. The work runs outside
     * the lock, and the caller always gets a fresh copy, so it can edit the list (as folder() does
     * with removeIf) without touching the cached one.
     */
    private List<Entry> cached(String key, Job<List<Entry>> work) throws Exception {
        List<Entry> value;
        synchronized (cache) {
            value = cache.get(key);
            if (SystemClock.elapsedRealtime() - cacheTimes.getOrDefault(key, 0L) > 300_000) {
                value = null; cache.remove(key); cacheTimes.remove(key);
            }
        }
        if (value == null) {
            value = work.run();
            // A job that was cancelled, and so interrupted, still returns its result to the caller
            // but does not store it.
            if (!Thread.currentThread().isInterrupted()) synchronized (cache) {
                cache.put(key, value); cacheTimes.put(key, SystemClock.elapsedRealtime());
                // Evict least recently used lists while the total entry count is too large.
                int total = 0; for (List<Entry> item : cache.values()) total += item.size();
                while (total > 50_000 && !cache.isEmpty()) {
                    // Access order puts the least recently used key first. With cached lists of
                    // 30,000 and 25,000 entries (55,000 in total), the older list is removed and
                    // the total drops to 25,000.
                    String oldest = cache.keySet().iterator().next();
                    total -= cache.remove(oldest).size(); cacheTimes.remove(oldest);
                }
            }
        }
        return new ArrayList<>(value);
    }

    /**
     * Adds a connection picker and a Refresh button to the action bar; reload rebuilds the current
     * screen. With no connections at all, the picker opens the add form instead.
     */
    private void sourceAction(Runnable reload) {
        action(active == null ? TvText.t("Afegeix connexió", "Add connection") : active.name, () -> {
            if (sources.isEmpty()) editSource(null);
            else new AlertDialog.Builder(this).setTitle(TvText.t("Connexió", "Connection"))
                    .setItems(sources.stream().map(item -> item.name).toArray(String[]::new), (dialog, index) -> {
                        // Switching connection changes active for every catalog screen and not
                        // only the current one.
                        active = sources.get(index); reload.run();
                    }).show();
        });
        action(TvText.t("Actualitza", "Refresh"), () -> {
            // Refresh empties the whole cache for every connection before rebuilding.
            synchronized (cache) { cache.clear(); cacheTimes.clear(); } reload.run();
        });
    }

    /**
     * Each press shows 80 more of the already loaded matches; it does not fetch anything.
     */
    private void paging() { action(TvText.t("Més resultats", "More results"), () -> { page += 80; filter(); }); }

    /**
     * Shows stored recent entries at once, then refreshes them in the background. Posters are
     * updated, and each series is replaced by its next unwatched episode. Recent entries are
     * dropped if their connection is gone, if they are live channels, or if they are movies
     * already watched.
     */
    private void home() {
        base(TvText.t("Continua mirant", "Continue watching"), "home", this::home); search.setVisibility(View.GONE);
        List<Entry> recent = new ArrayList<>();
        for (Entry entry : state.entries("recent")) if (entry.vod() && source(entry.source) != null
                && !(entry.kind.equals("movie") && state.watched(entry))) recent.add(entry);
        show(recent);
        // Nothing is loaded when there are no recent entries, so the hint text stays.
        if (recent.isEmpty()) { status.setText(TvText.t("Aquí apareixeran les pel·lícules i sèries que comencis a mirar.", "Movies and series you start watching will appear here.")); return; }
        async(() -> {
            List<Entry> result = new ArrayList<>();
            for (Entry entry : recent) {
                try {
                    TvCatalog.Detail stored = new TvCatalog().detail(source(entry.source), entry);
                    if (entry.kind.equals("series")) {
                        // A series with no unwatched episode left disappears from Continue
                        // watching.
                        Entry next = chooseEpisode(stored, entry); if (next == null) continue;
                        // The copy is made through JSON, so the stored episode object keeps its
                        // own name. The copy shows the series name and poster but keeps the
                        // episode fields that open() needs later.
                        Entry copy = Entry.from(next.json()); copy.name = stored.item.name; copy.poster = stored.item.poster;
                        result.add(copy);
                    } else { entry.poster = stored.item.poster; result.add(entry); }
                } catch (Exception ignored) { result.add(entry); }
            }
            return result;
        }, this::show);
    }

    /**
     * Prefers the episode last viewed if it is still unwatched; otherwise it takes the first
     * unwatched episode in detail order. It returns null when every episode is watched.
     */
    private Entry chooseEpisode(TvCatalog.Detail stored, Entry viewed) {
        for (Entry item : stored.episodes) if (item.episode.equals(viewed.episode) && !state.watched(item)) return item;
        for (Entry item : stored.episodes) if (!state.watched(item)) return item; return null;
    }

    /**
     * Movies and series take their categories from TvCatalog and need an Xtream connection. Live
     * categories are built locally by grouping the connection's channels. Both results are cached
     * under connection id, kind and "categories".
     */
    private void catalog(String kind) {
        base(kind(kind), "catalog", () -> catalog(kind)); sourceAction(() -> catalog(kind));
        action(TvText.t("Afegeix agrupacions a una llista", "Add categories to a list"), this::batch);
        // A local copy is taken because the job runs later on the worker, while the active field
        // may change in the meantime.
        Source active = this.active;
        if (active == null) { status.setText(TvText.t("Afegeix una connexió per començar.", "Add a connection to begin.")); return; }
        if (!kind.equals("live") && !active.xtream) {
            status.setText(TvText.t("Les llistes M3U apareixen a TV en directe. Per a temporades i catàlegs, utilitza Xtream Codes.", "M3U lists appear under Live TV. Use Xtream Codes for seasons and catalogs.")); return;
        }
        async(() -> cached(active.id + kind + "categories", () -> {
            if (!kind.equals("live")) return new TvCatalog().categories(active, kind);
            // The TreeMap keeps one folder per category name and sorts the folders by name.
            TreeMap<String, Entry> folders = new TreeMap<>();
            for (Entry item : cached(active.id + "live", () -> live(active))) {
                Entry folder = new Entry(); folder.source = active.id; folder.folder = true;
                folder.name = item.category; folder.id = item.category; folder.category = item.category;
                folders.put(item.category, folder);
            }
            return new ArrayList<>(folders.values());
        }), this::show);
    }

    /**
     * For live folders, channels are filtered by category out of the cached channel list. For
     * other kinds, TvCatalog loads the category by id. Either result is cached under the folder's
     * key.
     */
    private void folder(Entry parent) {
        base(parent.name, "folder", () -> folder(parent)); paging();
        if (parent.kind.equals("live")) action(TvText.t("Afegeix canals a una llista", "Add channels to a list"), this::batch);
        Source source = source(parent.source); if (source == null) { missing(); return; }
        async(() -> cached(parent.key(), () -> {
            if (!parent.kind.equals("live")) return new TvCatalog().items(source, parent.kind, parent.id);
            List<Entry> filtered = cached(source.id + "live", () -> live(source));
            // cached() returns a copy, so this removeIf leaves the shared channel list in the
            // cache intact.
            filtered.removeIf(entry -> !entry.category.equals(parent.category)); return filtered;
        }), this::show);
    }

    private void missing() {
        status.setText(TvText.t("La connexió d’aquest element no està disponible.", "This item's connection is unavailable."));
    }

    /**
     * For each connection, loads live channels and, on Xtream connections, all movies and series,
     * each cached separately. A failing catalog is counted instead of aborting the search. Type
     * and connection filters are applied in filter() without reloading.
     */
    private void global() {
        base(TvText.t("Cerca global", "Global search"), "global", this::global); paging();
        action(TvText.t("Tipus", "Type"), () -> new AlertDialog.Builder(this)
                .setItems(new String[]{TvText.t("Tots", "All"), kind("live"), kind("movie"), kind("series")}, (dialog, index) -> {
                    // The array index matches the dialog order, and index 0 maps to an empty
                    // filter, meaning all types.
                    typeFilter = new String[]{"", "live", "movie", "series"}[index]; filter();
                }).show());
        action(TvText.t("Connexió", "Connection"), () -> {
            List<String> names = new ArrayList<>(); names.add(TvText.t("Totes", "All"));
            for (Source source : sources) names.add(source.name);
            new AlertDialog.Builder(this).setItems(names.toArray(new String[0]), (dialog, index) -> {
                // Offset by one because All sits at index 0 in front of the connection names.
                sourceFilter = index == 0 ? "" : sources.get(index - 1).id; filter();
            }).show();
        });
        action(TvText.t("Actualitza", "Refresh"), () -> {
            synchronized (cache) { cache.clear(); cacheTimes.clear(); } global();
        });
        // A snapshot is handed to the worker, so edits to sources on the UI thread do not affect
        // the running loop.
        List<Source> all = new ArrayList<>(sources);
        async(() -> { List<Entry> result = new ArrayList<>(); int errors = 0;
            for (Source source : all) {
                try { result.addAll(cached(source.id + "live", () -> live(source))); } catch (Exception error) { errors++; }
                if (source.xtream) for (String type : Arrays.asList("movie", "series")) {
                    try { result.addAll(cached(source.id + type + "all", () -> new TvCatalog().items(source, type, ""))); }
                    catch (Exception error) { errors++; }
                }
            } return new Object[]{result, errors}; }, value -> {
                @SuppressWarnings("unchecked") List<Entry> result = (List<Entry>) value[0]; show(result);
                if ((Integer) value[1] > 0) status.append(TvText.t(" · Alguns catàlegs no estan disponibles", " · Some catalogs are unavailable"));
            });
    }

    /**
     * The type buttons filter the favorites already stored, without any background load.
     */
    private void favorites() {
        base(TvText.t("Favorits", "Favorites"), "favorites", this::favorites);
        action(TvText.t("Tots", "All"), () -> show(state.entries("favorites")));
        for (String type : Arrays.asList("live", "movie", "series")) action(kind(type), () -> {
            List<Entry> filtered = state.entries("favorites"); filtered.removeIf(entry -> !entry.kind.equals(type)); show(filtered);
        });
        paging(); show(state.entries("favorites"));
    }

    /**
     * Folders open as folder screens. On home, a movie or series is played straight away once its
     * detail loads. Live channels play directly. An episode on the detail screen plays with the
     * title's episode queue. Anything else opens its title screen.
     */
    private void open(Entry entry) {
        if (entry.folder) { push(() -> folder(entry)); return; }
        Source source = source(entry.source); if (source == null) { message(TvText.t("Torna a configurar la connexió d’origen.", "Set up the source connection again.")); return; }
        // On home a series row is an episode copy, so chooseEpisode finds that same episode again
        // if it is still unwatched.
        if (screen.equals("home") && entry.vod()) { async(() -> new TvCatalog().detail(source, entry), stored -> {
            if (entry.kind.equals("movie")) play(source, stored.item, Collections.singletonList(stored.item), 0);
            else { Entry next = chooseEpisode(stored, entry); if (next == null) { home();
                    message(TvText.t("No hi ha capítols pendents disponibles.", "No unwatched episodes are available.")); return; }
                play(source, stored.item, stored.episodes, stored.episodes.indexOf(next)); }
        }); return; }
        if (entry.kind.equals("live")) {
            // An entry without a channel is looked up by id in the connection's cached channel
            // list. missing() is shown when the channel is not found.
            if (entry.channel != null) { play(source, entry, Collections.singletonList(entry), 0); return; }
            async(() -> cached(source.id + "live", () -> live(source)), channels -> {
                for (Entry item : channels) if (item.id.equals(entry.id)) { play(source, item, Collections.singletonList(item), 0); return; }
                missing();
            }); return;
        }
        if (!entry.episode.isEmpty() && screen.equals("detail") && detail != null) {
            // The queue is every episode of the title, not just the season on screen.
            play(source, detail.item, detail.episodes, detail.episodes.indexOf(entry)); return;
        }
        push(() -> title(entry));
    }

    /**
     * Actions are added only after the detail loads. The favorite and watched toggles rebuild the
     * screen through title(entry), so their labels change.
     */
    private void title(Entry entry) {
        base(entry.name, "detail", () -> title(entry)); search.setVisibility(View.GONE);
        Source source = source(entry.source); if (source == null) { missing(); return; }
        async(() -> new TvCatalog().detail(source, entry), value -> {
            detail = value; heading.setText(value.item.name);
            action(state.favorite(entry) ? TvText.t("★ Treu de favorits", "★ Remove favorite")
                    : TvText.t("☆ Afegeix a favorits", "☆ Favorite"), () -> checked(() -> {
                        state.toggleFavorite(value.item); title(entry); return null;
                    }));
            if (entry.kind.equals("movie")) {
                action(state.resume(value.item) > 0 ? TvText.t("Continua", "Resume") : TvText.t("Reprodueix", "Play"),
                        () -> play(source, value.item, Collections.singletonList(value.item), 0));
                // Marks the movie unwatched first, then starts playback.
                action(TvText.t("Des del principi", "From beginning"), () -> { checked(() -> { state.mark(Collections.singletonList(value.item), false); return null; });
                    play(source, value.item, Collections.singletonList(value.item), 0); });
                action(state.watched(value.item) ? TvText.t("Marca no vista", "Mark unwatched")
                        : TvText.t("Marca vista", "Mark watched"), () -> checked(() -> {
                            state.mark(Collections.singletonList(value.item), !state.watched(value.item)); title(entry); return null;
                        }));
                // On a movie screen, a click on the single row plays the movie instead of opening
                // it again.
                show(Collections.singletonList(value.item)); grid.setOnItemClickListener((parent, view, position, id) ->
                        play(source, value.item, Collections.singletonList(value.item), 0)); status.setText(value.item.plot);
            } else {
                // Starts on the season of the next unwatched episode, else on the first episode's
                // season, and on season 1 when there are no episodes.
                Entry next = chooseEpisode(value, entry); selectedSeason = next == null
                        ? (value.episodes.isEmpty() ? 1 : value.episodes.get(0).season) : next.season;
                action(TvText.t("Temporada", "Season"), () -> {
                    TreeSet<Integer> seasons = new TreeSet<>(); for (Entry episode : value.episodes) seasons.add(episode.season);
                    List<Integer> ordered = new ArrayList<>(seasons);
                    new AlertDialog.Builder(this).setTitle(TvText.t("Temporada", "Season"))
                            .setItems(ordered.stream().map(item -> item + "").toArray(String[]::new), (dialog, index) -> {
                        selectedSeason = ordered.get(index); season();
                    }).show();
                });
                action(TvText.t("Marca temporada", "Mark season"), () -> new AlertDialog.Builder(this)
                        .setItems(new String[]{TvText.t("Vista", "Watched"), TvText.t("No vista", "Unwatched")},
                                (dialog, index) -> checked(() -> { state.mark(new ArrayList<>(rows), index == 0); season(); return null; })).show());
                season();
            }
            // Reverts the last mark through TvState and refreshes the rows.
            action(TvText.t("Desfés marca", "Undo mark"), () -> checked(() -> { state.undo(); adapter.notifyDataSetChanged(); return null; }));
        });
    }

    /**
     * Shows the selected season in the focusable episode list. The page is set to
     * Integer.MAX_VALUE, so no episode is held back by paging.
     */
    private void season() {
        List<Entry> filtered = new ArrayList<>();
        for (Entry episode : detail.episodes) if (episode.season == selectedSeason) filtered.add(episode);
        page = Integer.MAX_VALUE; show(filtered); grid.setVisibility(View.GONE); episodes.setVisibility(View.VISIBLE);
        // The hint text is the last child that base() added to content.
        TextView instructions = (TextView) content.getChildAt(content.getChildCount() - 1);
        instructions.setText(TvText.t("OK: reprodueix · Dreta: marca · Amunt/avall: capítols · Menú: opcions", "OK: play · Right: mark · Up/down: episodes · Menu: options"));
        heading.setText(detail.item.name + " · " + TvText.t("Temporada ", "Season ") + selectedSeason);
    }

    /**
     * The session is passed by token rather than as entries in the Intent. The index is clamped,
     * so an indexOf result of -1 starts at the first item.
     */
    private void play(Source source, Entry entry, List<Entry> queue, int index) {
        PlaybackSession session = PlaybackSession.create(source, entry, queue, Math.max(0, index));
        startActivity(new Intent(this, PlaybackActivity.class).putExtra("session", session.token));
    }

    /**
     * Labels and operations are built as parallel lists, so the chosen index maps straight to its
     * operation.
     */
    private void options(Entry entry) {
        List<String> labels = new ArrayList<>(); List<Runnable> operations = new ArrayList<>();
        labels.add(TvText.t("Obre", "Open")); operations.add(() -> open(entry));
        if (screen.equals("home") && entry.vod()) {
            labels.add(entry.kind.equals("series") ? TvText.t("Veu els capítols", "View episodes")
                    : TvText.t("Veu la fitxa", "View details"));
            operations.add(() -> push(() -> title(entry)));
        }
        // For an episode on the detail screen, the favorite toggle acts on the series item
        // instead.
        Entry favorite = !entry.episode.isEmpty() && detail != null ? detail.item : entry;
        if (!entry.folder) { labels.add(state.favorite(favorite) ? TvText.t("Treu de favorits", "Remove favorite")
                : TvText.t("Afegeix a favorits", "Favorite")); operations.add(() -> checked(() -> {
                    state.toggleFavorite(favorite); return null;
                })); }
        if (entry.folder || entry.kind.equals("live")) { labels.add(TvText.t("Afegeix a una llista personal", "Add to personal list"));
            operations.add(() -> addToList(Collections.singletonList(entry))); }
        // Watched marks are offered for movies and single episodes, not for series entries or live
        // channels.
        if (entry.vod() && (!entry.kind.equals("series") || !entry.episode.isEmpty())) {
            labels.add(state.watched(entry) ? TvText.t("Marca no vist", "Mark unwatched")
                    : TvText.t("Marca vist", "Mark watched"));
            operations.add(() -> checked(() -> { state.mark(Collections.singletonList(entry), !state.watched(entry)); return null; }));
        }
        if (screen.equals("home")) { labels.add(TvText.t("Treu de Continua mirant", "Hide from Continue watching"));
            operations.add(() -> { state.hide(entry); home(); }); }
        // The index is captured now, because personal is reset by the next base() call.
        int listIndex = personal;
        if (listIndex >= 0) { labels.add(TvText.t("Treu d’aquesta llista", "Remove from this list")); operations.add(() -> checked(() -> {
            JSONObject list = state.lists().getJSONObject(listIndex); JSONArray old = list.getJSONArray("entries");
            JSONArray kept = new JSONArray();
            // Keeps every stored entry whose key differs, so all duplicates of the chosen entry
            // are removed together.
            for (int index = 0; index < old.length(); index++) if (!Entry.from(old.getJSONObject(index)).key().equals(entry.key())) kept.put(old.get(index));
            list.put("entries", kept); state.save(); personal(listIndex); return null;
        })); }
        new AlertDialog.Builder(this).setTitle(entry.name).setItems(labels.toArray(new String[0]),
                (dialog, which) -> safe(operations.get(which))).show();
    }

    /**
     * Offers folders and live channels from the current rows that match the search text. All adds
     * every choice, and Add selected adds the checked ones.
     */
    private void batch() {
        List<Entry> choices = new ArrayList<>(); String query = normalize(search.getText().toString());
        for (Entry entry : rows) if ((entry.folder || entry.kind.equals("live")) && normalize(entry.name).contains(query)) choices.add(entry);
        if (choices.isEmpty()) { message(TvText.t("No hi ha canals o agrupacions per afegir.", "There are no channels or categories to add.")); return; }
        // Indexes follow choices, and the listener updates them as boxes are ticked.
        boolean[] checkedItems = new boolean[choices.size()];
        new AlertDialog.Builder(this).setTitle(TvText.t("Selecciona canals o agrupacions", "Select channels or categories"))
                .setMultiChoiceItems(choices.stream().map(entry -> entry.name).toArray(String[]::new), checkedItems, (dialog, which, checked) -> checkedItems[which] = checked)
                .setNeutralButton(TvText.t("Tots", "All"), (dialog, button) -> addToList(choices))
                .setPositiveButton(TvText.t("Afegeix seleccionats", "Add selected"), (dialog, button) -> {
                    List<Entry> selected = new ArrayList<>(); for (int index = 0; index < checkedItems.length; index++) if (checkedItems[index]) selected.add(choices.get(index));
                    if (!selected.isEmpty()) addToList(selected);
                }).setNegativeButton(TvText.t("Cancel·la", "Cancel"), null).show();
    }

    /**
     * Lists personal lists by name, with a final option to create a new list. Entries go into the
     * new list only when the entered name is not blank, and the new list is taken to be the last
     * one.
     */
    private void addToList(List<Entry> entries) {
        List<String> names = new ArrayList<>();
        for (int index = 0; index < state.lists().length(); index++) names.add(state.lists().optJSONObject(index).optString("name"));
        names.add(TvText.t("+ Crea una llista", "+ Create list"));
        new AlertDialog.Builder(this).setTitle(TvText.t("Afegeix a…", "Add to…"))
                .setItems(names.toArray(new String[0]), (dialog, index) -> {
                    if (index == names.size() - 1) askText(TvText.t("Nom de la llista", "List name"), "",
                            value -> checked(() -> { state.newList(value);
                                if (!value.trim().isEmpty()) state.add(state.lists().length() - 1, entries); return null; }));
                    else checked(() -> { state.add(index, entries);
                        message(TvText.t("Afegit a la llista", "Added to list")); return null; });
                }).show();
    }

    /**
     * Shows each personal list as a folder whose id is its index. The click and long-click
     * handlers are replaced, so selecting a list opens it instead of calling open().
     */
    private void personalLists() {
        base(TvText.t("Llistes personals", "Personal lists"), "lists", this::personalLists); search.setVisibility(View.GONE);
        action(TvText.t("+ Crea llista", "+ Create list"), () -> askText(TvText.t("Nom", "Name"), "", value ->
                checked(() -> { state.newList(value); personalLists(); return null; })));
        List<Entry> folders = new ArrayList<>();
        for (int index = 0; index < state.lists().length(); index++) {
            Entry folder = new Entry(); folder.name = state.lists().optJSONObject(index).optString("name");
            folder.id = index + ""; folder.folder = true; folders.add(folder);
        } show(folders);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            int list = Integer.parseInt(visible.get(position).id); push(() -> personal(list)); });
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            listOptions(Integer.parseInt(visible.get(position).id)); return true; });
    }

    /**
     * A stale index falls back to the overview. personal is set after base(), which resets it, so
     * that options() can offer removal from this list. Stored entries that fail to parse are
     * skipped.
     */
    private void personal(int list) {
        JSONObject stored = state.lists().optJSONObject(list);
        if (stored == null) { personalLists(); return; }
        base(stored.optString("name"), "personal", () -> personal(list)); personal = list;
        action(TvText.t("Gestiona llista", "Manage list"), () -> listOptions(list)); paging();
        List<Entry> entries = new ArrayList<>(); JSONArray array = stored.optJSONArray("entries");
        for (int index = 0; index < array.length(); index++) {
            try { entries.add(Entry.from(array.getJSONObject(index))); } catch (Exception ignored) {}
        } show(entries);
    }

    /**
     * Rename ignores a blank name and trims the new one. Delete removes the list at this index
     * after confirmation, and both refresh the overview.
     */
    private void listOptions(int list) {
        new AlertDialog.Builder(this).setItems(new String[]{TvText.t("Canvia el nom", "Rename"), TvText.t("Elimina llista", "Delete list")}, (dialog, which) -> {
            if (which == 0) askText(TvText.t("Nom", "Name"), state.lists().optJSONObject(list).optString("name"), value -> checked(() -> {
                    if (!value.trim().isEmpty()) { state.lists().getJSONObject(list).put("name", value.trim()); state.save(); personalLists(); }
                    return null;
                }));
            else confirm(TvText.t("Elimina aquesta llista personal?", "Delete this personal list?"), () -> { state.lists().remove(list); state.save(); personalLists(); });
        }).show();
    }

    /**
     * Deleting a connection rewrites secure storage without it, drops its references from TvState
     * and clears the cache. active then falls back to the first remaining connection, or null.
     */
    private void connections() {
        List<String> names = new ArrayList<>(); for (Source source : sources) names.add(source.name);
        names.add(TvText.t("+ Afegeix connexió", "+ Add connection"));
        new AlertDialog.Builder(this).setTitle(TvText.t("Connexions", "Connections"))
                .setItems(names.toArray(new String[0]), (dialog, index) -> {
                    if (index == sources.size()) { editSource(null); return; }
                    Source source = sources.get(index);
                    new AlertDialog.Builder(this).setTitle(source.name).setItems(new String[]{TvText.t("Selecciona", "Select"), TvText.t("Edita", "Edit"), TvText.t("Elimina", "Delete")},
                            (child, option) -> { if (option == 0) { active = source; navigate(() -> catalog("live")); }
                                else if (option == 1) editSource(source); else confirm(TvText.t("Elimina aquesta connexió i les seves referències?", "Delete this connection and its references?"), () -> checked(() -> {
                                    // Storage is reread here rather than written from sources, so
                                    // connections kept only for this session are not persisted by
                                    // the delete.
                                    List<Source> stored = secure.read(); stored.removeIf(item -> item.id.equals(source.id)); secure.write(stored);
                                    sources.remove(source); state.removeSource(source.id); active = sources.isEmpty() ? null : sources.get(0);
                                    synchronized(cache){cache.clear();cacheTimes.clear();} home(); return null; })); }).show();
                }).show();
    }

    /**
     * Saved instance state is turned off for these fields, and autofill from API 26, so entered
     * credentials are not kept or offered back by the system.
     */
    private EditText field(LinearLayout parent, String label, String initial, int type) {
        parent.addView(Ui.text(this, label, 14, Ui.MUTED)); EditText input = new EditText(this);
        input.setSingleLine(true); input.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= 26) input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setTextSize(16); input.setInputType(type);
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT); input.setText(initial); parent.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48))); return input;
    }

    /**
     * Refuses to run when connections could not be read. On Connect it validates a new Source,
     * test-loads it in the background, and only then stores it (unless session only) and makes it
     * active. An edit keeps the existing id, so it replaces the old entry.
     */
    private void editSource(Source existing) {
        if (!readable) { message(TvText.t("No es pot modificar el magatzem xifrat.", "Encrypted storage is unavailable.")); return; }
        LinearLayout form = Ui.column(this); form.setPadding(dp(24), dp(12), dp(24), dp(12));
        CheckBox type = new CheckBox(this); type.setText("Xtream Codes"); type.setChecked(existing == null || existing.xtream); form.addView(type);
        EditText name = field(form, TvText.t("Nom", "Name"), existing == null ? "" : existing.name, InputType.TYPE_CLASS_TEXT);
        EditText address = field(form, "URL", existing == null ? "" : existing.url, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText username = field(form, TvText.t("Usuari", "Username"), existing == null ? "" : existing.username, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        EditText password = field(form, TvText.t("Contrasenya", "Password"), existing == null ? "" : existing.password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        CheckBox http = new CheckBox(this); http.setText(TvText.t("Permet HTTP (connexió sense xifrar)", "Allow HTTP (unencrypted connection)"));
        http.setChecked(existing != null && existing.allowsHttp); form.addView(http);
        CheckBox session = new CheckBox(this); session.setText(TvText.t("Només aquesta sessió (no desar)", "This session only (do not save)"));
        form.addView(session);
        CheckBox show = new CheckBox(this); show.setText(TvText.t("Mostra contrasenya", "Show password"));
        show.setOnCheckedChangeListener((button, checked) -> password.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance()));
        form.addView(show); TextView error = Ui.text(this, TvText.t("Desmarca Xtream per a URL M3U. Les credencials es desen xifrades amb Android Keystore.", "Uncheck Xtream for an M3U URL. Credentials are encrypted with Android Keystore."), 13, Ui.MUTED);
        form.addView(error); ScrollView scroller = new ScrollView(this); scroller.addView(form);
        // The dialog window gets FLAG_SECURE once shown, so the form with the password cannot be
        // captured in screenshots.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(TvText.t("Connexió", "Connection")).setView(scroller)
                .setNegativeButton(TvText.t("Cancel·la", "Cancel"), null)
                .setPositiveButton(TvText.t("Connecta", "Connect"), null).create();
        // The positive button is rebound so the dialog stays open when validation fails.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            Source source = new Source(existing == null ? null : existing.id, name.getText().toString(), address.getText().toString(),
                    username.getText().toString(), password.getText().toString(), type.isChecked(), http.isChecked());
            // A validation failure shows a hint inside the dialog and returns before any network
            // call.
            try { source.validate(); } catch (Exception ignored) {
                error.setText(TvText.t("Revisa el nom, la URL, les credencials i el permís HTTP.", "Check name, URL, login and HTTP permission.")); return;
            }
            // The dialog closes before the test load, so a load failure appears on the current
            // screen's status line through async().
            boolean sessionOnly = session.isChecked(); dialog.dismiss();
            async(() -> new PlaylistRepository().load(source), ignored -> {
                // Any earlier entry with the same id is removed first, so an edited connection is
                // not listed twice.
                List<Source> added = new ArrayList<>(sources); added.removeIf(item -> item.id.equals(source.id)); added.add(source);
                if (!sessionOnly) { List<Source> stored = secure.read(); stored.removeIf(item -> item.id.equals(source.id)); stored.add(source); secure.write(stored); }
                sources.clear(); sources.addAll(added); active = source;
                synchronized(cache){cache.clear();cacheTimes.clear();} navigate(() -> catalog("live"));
            });
        })); dialog.show(); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private interface TextDone { void done(String text); }
    /**
     * Passes the raw text to the callback without trimming; callers decide what a blank name
     * means.
     */
    private void askText(String title, String initial, TextDone work) {
        EditText input = new EditText(this); input.setSingleLine(); input.setText(initial);
        new AlertDialog.Builder(this).setTitle(title).setView(input).setPositiveButton(TvText.t("Desa", "Save"),
                (dialog, which) -> work.done(input.getText().toString())).setNegativeButton(TvText.t("Cancel·la", "Cancel"), null).show();
    }

    private void preferences() {
        // Appended to the Preferences title.
        String version = " · 0.4.8";
        new AlertDialog.Builder(this)
                .setTitle(TvText.t("Preferències", "Preferences") + version)
                .setItems(new String[]{TvText.t("Idioma de la interfície", "Interface language"), TvText.t("Idioma preferit de l’àudio",
                                "Preferred audio language"), TvText.t("Idioma preferit dels subtítols", "Preferred subtitle language"),
                        TvText.t("Còpies de seguretat", "Backups"), TvText.t("Ajuda del comandament", "Remote help"), TvText.t("Sortida d’àudio", "Audio output")},
                        (dialog, index) -> {
                            if (index == 0) {
                                // The chosen language is stored and the activity is recreated, so
                                // attachBaseContext and every label pick it up.
                                new AlertDialog.Builder(this).setItems(InterfaceLanguages.NAMES, (picker, which) -> {
                                    TvText.select(this, InterfaceLanguages.CODES[which]); recreate();
                                }).show();
                            } else if (index == 1 || index == 2) {
                                String key = index == 1 ? "audio" : "subtitles";
                                // Codes run parallel to the labels. The audio picker shows only
                                // the first four, so Off is offered for subtitles alone.
                                String[] codes = {"", "ca", "es", "en", "off"};
                                CharSequence[] labels = {TvText.t("Automàtic", "Automatic"), "Català",
                                        "Español", "English", TvText.t("Desactivats", "Off")};
                                new AlertDialog.Builder(this).setItems(index == 1 ? Arrays.copyOf(labels, 4) : labels,
                                        (picker, which) -> getSharedPreferences("settings", MODE_PRIVATE).edit()
                                                .putString(key, codes[which]).apply()).show();
                            }
                            else if (index == 3) backups();
                            else if (index == 4) message(TvText.t("Fletxes: moure el focus. OK: obrir. Mantén OK o Menú: opcions. Durant el vídeo: Play/Pausa; esquerra/dreta salta 10 segons amb els controls ocults. OK mostra els controls. Enrere els oculta o torna al catàleg. Els camps de text obren el teclat en pantalla.", "Arrows move focus. OK opens. Hold OK or Menu for options. During video: Play/Pause; left/right skip 10 seconds when controls are hidden. OK shows controls. Back hides controls or returns. Text fields open the on-screen keyboard."));
                            else new AlertDialog.Builder(this)
                                    .setTitle(TvText.t("Sortida d’àudio", "Audio output"))
                                    .setSingleChoiceItems(new String[]{TvText.t("Automàtica", "Automatic"), "Compatible (PCM)"},
                                            getSharedPreferences("settings", MODE_PRIVATE).getBoolean("pcm_audio", false) ? 1 : 0,
                                            (picker, which) -> {
                                                // PCM output is stored as a boolean, and the dialog
                                                // closes as soon as a choice is made.
                                                getSharedPreferences("settings", MODE_PRIVATE).edit()
                                                        .putBoolean("pcm_audio", which == 1).apply();
                                                picker.dismiss();
                                            }).setNegativeButton(TvText.t("Tanca", "Close"), null).show();
                        }).show();
    }

    /**
     * The local copy goes to backup.json in app storage through AtomicFile. Export and import use
     * the system document picker, whose request codes are matched in onActivityResult.
     */
    private void backups() {
        new AlertDialog.Builder(this).setTitle(TvText.t("Sense URL ni contrasenyes", "No URLs or passwords"))
                .setItems(new String[]{TvText.t("Desa còpia local", "Save local copy"), TvText.t("Restaura còpia local",
                        "Restore local copy"), TvText.t("Exporta fitxer", "Export file"), TvText.t("Importa fitxer", "Import file")}, (dialog, which) -> {
                            if (which == 0) checked(() -> {
                                // With AtomicFile, finishWrite commits the new content only after
                                // a full write, and failWrite discards it, so a failed save leaves
                                // the previous backup in place.
                                AtomicFile file = new AtomicFile(new File(getFilesDir(), "backup.json")); FileOutputStream output = file.startWrite();
                                try { output.write(state.data.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(output); }
                                catch (Exception error) { file.failWrite(output); throw error; }
                                message(TvText.t("Còpia local desada", "Local copy saved")); return null;
                            });
                            else if (which == 1) confirm(TvText.t("Substitueix l’organització actual per la còpia local?",
                                    "Replace current organization with the local backup?"), () -> checked(() -> {
                                        state.restore(new String(new AtomicFile(new File(getFilesDir(), "backup.json")).readFully(), StandardCharsets.UTF_8));
                                        home(); return null; }));
                            else {
                                Intent picker = new Intent(which == 2 ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                                        .setType("application/json").addCategory(Intent.CATEGORY_OPENABLE);
                                if (which == 2) picker.putExtra(Intent.EXTRA_TITLE, "la-meva-iptv-backup.json");
                                // 41 means export and 42 means import; onActivityResult tells the
                                // two apart by these values.
                                int request = which == 2 ? 41 : 42;
                                try {
                                    startActivityForResult(picker, request);
                                } catch (ActivityNotFoundException error) {
                                    message(TvText.t("Aquest dispositiu no té selector de fitxers. Pots utilitzar la còpia local.", "This device has no file picker. You can use the local backup."));
                                }
                            }
                        }).show();
    }

    /**
     * Cancelled picks and results without a document URI are ignored.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        // Export writes the current state as UTF-8 JSON to the chosen document.
        if (request == 41) checked(() -> {
            try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
                output.write(state.data.toString().getBytes(StandardCharsets.UTF_8));
            } return null;
        }); else if (request == 42) checked(() -> {
            String text;
            try (InputStream input = getContentResolver().openInputStream(data.getData());
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int size;
                while ((size = input.read(buffer)) != -1) {
                    // Imported backups are limited to 5 MiB.
                    if (output.size() + size > 5_242_880) {
                        // The check runs before each write, so a file of exactly 5,242,880 bytes
                        // is accepted and one more byte rejects the import.
                        throw new IOException();
                    }
                    output.write(buffer, 0, size);
                }
                text = output.toString("UTF-8");
            } TvState.validate(text);
            // The text is validated before asking, and restoring still needs confirmation. home()
            // then shows the restored organization.
            confirm(TvText.t("Restaura l’organització? Cal conservar les mateixes connexions. No inclou credencials.", "Restore organization? The same connections must exist. Credentials are not included."), () ->
                    checked(() -> { state.restore(text); home(); return null; })); return null; });
    }

    /**
     * The action runs through safe(), so a failure shows a storage message; Cancel does nothing.
     */
    private void confirm(String message, Runnable action) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(TvText.t("Continua", "Continue"), (dialog, which) -> safe(action))
                .setNegativeButton(TvText.t("Cancel·la", "Cancel"), null).show();
    }

    private void message(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(TvText.t("D’acord", "OK"), null).show();
    }

    /**
     * Menu first checks the focused view's tag, which episode rows set, then the grid selection.
     * On the lists screen the grid selection opens list options instead of entry options.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && getCurrentFocus() != null && getCurrentFocus().getTag() instanceof Entry) {
            options((Entry) getCurrentFocus().getTag()); return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && grid != null && grid.getSelectedItemPosition() >= 0
                && grid.getSelectedItemPosition() < visible.size()) {
            int position = grid.getSelectedItemPosition();
            if (screen.equals("lists")) listOptions(Integer.parseInt(visible.get(position).id));
            else options(visible.get(position)); return true;
        } return super.onKeyUp(keyCode, event);
    }

    @Override public void onBackPressed() { goBack(); }

    /**
     * Pops history when there is any. Otherwise it returns to home, and on home it closes the
     * activity.
     */
    private void goBack() {
        if (!back.isEmpty()) back.pop().run();
        else if (!screen.equals("home")) home();
        else finish();
    }

    /**
     * Bumping generation makes queued UI callbacks drop their results, shutdownNow interrupts the
     * worker, and removing handler callbacks stops a pending search refresh.
     */
    @Override protected void onDestroy() {
        generation++; worker.shutdownNow(); handler.removeCallbacksAndMessages(null); super.onDestroy();
    }
}
