/*
 * Plays a queue of live channels, movies or episodes handed over through the static
 * PlaybackSession.current, and saves movie and episode progress into TvState as it goes. onCreate
 * checks the intent's token against that session, wires the on-screen buttons, builds an ExoPlayer
 * with the track preferences from the "settings" preferences, and calls start() for the session's
 * current index. start() builds the URL and HTTP data source for one entry, resumes an unwatched
 * movie or episode from its saved position and re-arms the ten-second saver. When a stream ends,
 * ended() records it as watched and then moves to the next entry or closes. The controls hide
 * themselves five seconds after they are shown, and every button press or key shows them again.
 */
package cat.lameva.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

/** Plays the entries of PlaybackSession.current and records their progress in TvState. */
public final class PlaybackActivity extends Activity {
    /**
     * Both timers, hide and saver, are posted to the main looper, so they run on the same thread
     * as the views and the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hide = () -> setControls(false);
    /**
     * Saves progress every 10 s and then reposts itself, so it keeps running until start(),
     * ended() or onDestroy() removes it.
     */
    private final Runnable saver = new Runnable() {
        @Override public void run() { record(false); handler.postDelayed(this, 10_000); }
    };
    /**
     * Shared with whoever filled PlaybackSession.current; Previous, Next and the end of a stream
     * move session.index in place.
     */
    private PlaybackSession session;
    private TvState state;
    private ExoPlayer player;
    private View controls;
    private TextView title;
    private Button playPause;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(TvText.localizedContext(base));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = PlaybackSession.current;
        // An intent whose "session" extra does not match the current token closes the screen
        // before player and controls exist, which is why onPause, onDestroy and the key handlers
        // check for null.
        if (session == null || !session.token.equals(getIntent().getStringExtra("session"))) { finish(); return; }
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.tv_player);
        state = new TvState(this);
        controls = findViewById(R.id.tv_controls_safe_area);
        // The layout is read by position: child 0 of the toolbar is the title and child 1 the Home
        // button, and children 0 to 4 of the transport row are Previous, -10 s, Play/Pause, +10 s
        // and Next.
        ViewGroup toolbar = findViewById(R.id.tv_player_toolbar), transport = findViewById(R.id.tv_player_transport);
        title = (TextView) toolbar.getChildAt(0);
        button(toolbar, 1, TvText.t("Inici", "Home"), this::home);
        button(transport, 0, TvText.t("Anterior", "Previous"), () -> start(session.index - 1));
        button(transport, 1, "-10 s", () -> seek(-10_000));
        playPause = button(transport, 2, TvText.t("Pausa", "Pause"), this::toggle);
        button(transport, 3, "+10 s", () -> seek(10_000));
        button(transport, 4, TvText.t("Següent", "Next"), () -> start(session.index + 1));
        // With a single entry, Previous and Next would always be out of range, so they are hidden.
        boolean queue = session.entries.size() > 1;
        transport.getChildAt(0).setVisibility(queue ? View.VISIBLE : View.GONE);
        transport.getChildAt(4).setVisibility(queue ? View.VISIBLE : View.GONE);

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        boolean pcm = settings.getBoolean("pcm_audio", false);
        player = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this) {
            @Override protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                // PCM only: capabilities without any encoded (passthrough) format.
                if (!pcm) return super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams);
                // Float output and playback parameters are passed through unchanged, so this sink
                // differs from the default one only in its capabilities.
                return new DefaultAudioSink.Builder(context).setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                        .setEnableFloatOutput(enableFloatOutput).setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams).build();
            }
        }).build();
        TrackSelectionParameters.Builder parameters = player.getTrackSelectionParameters().buildUpon();
        // An empty value means no preference, "off" turns text tracks off altogether, and any
        // other value is taken as a preferred language.
        String audio = settings.getString("audio", ""), subtitles = settings.getString("subtitles", "");
        if (!audio.isEmpty()) parameters.setPreferredAudioLanguage(audio);
        if (subtitles.equals("off")) parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        else if (!subtitles.isEmpty()) parameters.setPreferredTextLanguage(subtitles);
        player.setTrackSelectionParameters(parameters.build());
        // The SurfaceView must be the first child of the view that holds the controls, so the
        // controls lie over the video.
        player.setVideoSurfaceView((SurfaceView) ((ViewGroup) controls.getParent()).getChildAt(0));
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) ended();
            }
            @Override public void onIsPlayingChanged(boolean playing) {
                // The label follows getPlayWhenReady rather than the playing flag, so while play
                // is requested and the stream buffers it still reads Pause.
                playPause.setText(player.getPlayWhenReady() ? TvText.t("Pausa", "Pause") : TvText.t("Reprodueix", "Play"));
            }
            @Override public void onPlayerError(PlaybackException error) {
                error(error.getMessage());
            }
        });
        start(session.index);
    }

    private Button button(ViewGroup parent, int index, String label, Runnable action) {
        Button button = (Button) parent.getChildAt(index);
        button.setText(label);
        button.setBackground(Ui.focusBackground());
        // After the action runs, showing the controls again restarts the five-second hide timer.
        button.setOnClickListener(view -> { action.run(); setControls(true); });
        return button;
    }

    /** Live: the channel URL with its headers; a movie or an episode: the Xtream stream URL. */
    private String url(Entry entry) {
        if (entry.kind.equals("live")) return entry.channel.url;
        String login = Source.encode(session.source.username) + "/" + Source.encode(session.source.password) + "/";
        return entry.kind.equals("movie") ? session.source.base() + "/movie/" + login + entry.id + "." + entry.extension
                : session.source.base() + "/series/" + login + entry.episode + "." + entry.extension;
    }

    private void start(int index) {
        // Out-of-range indexes are ignored, so Previous on the first entry and Next on the last do
        // nothing.
        if (index < 0 || index >= session.entries.size()) return;
        int playbackState = player.getPlaybackState();
        // The outgoing entry is saved before index changes, but only once the player holds a
        // stream; the first call from onCreate and a call right after ended() skip this, so the
        // watched record is not overwritten.
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) record(false);
        session.index = index;
        Entry entry = session.entries.get(index);
        // A live channel or a movie has an empty episode and shows its own name; an episode shows
        // the series title, season and number, as in "<series> · S2 E5 · <episode>".
        title.setText(entry.episode.isEmpty() ? entry.name : session.title.name + " · " + TvText.t("T", "S")
                + entry.season + " E" + entry.number + " · " + entry.name);
        String url = url(entry);
        // Source.httpUri throws for anything but an absolute http or https URL. Plain HTTP is
        // refused unless the connection allows it, and the player is stopped so the previous
        // stream does not go on under the message.
        if (Source.httpUri(url).getScheme().equalsIgnoreCase("http") && !session.source.allowsHttp) {
            player.stop();
            error(TvText.t("Cal autoritzar HTTP per a aquesta connexió.", "HTTP must be allowed for this connection."));
            return;
        }
        // The channel's headers go on every request, and its own User-Agent header replaces the
        // default one because the factory sets the user agent separately.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setUserAgent("LaMevaIPTV/0.1");
        if (entry.channel != null) {
            http.setDefaultRequestProperties(entry.channel.headers);
            if (entry.channel.headers.containsKey("User-Agent")) http.setUserAgent(entry.channel.headers.get("User-Agent"));
        }
        // Only an unwatched movie or episode resumes; a live channel and a watched item start at
        // 0, and played(ended) stores 0 anyway.
        long position = entry.vod() && !state.watched(entry) ? state.resume(entry) : 0;
        player.setMediaSource(new DefaultMediaSourceFactory(http).createMediaSource(MediaItem.fromUri(url)), position);
        player.prepare();
        player.play();
        setControls(true);
        // The saver is reset so its first save comes 10 s after this stream starts rather than on
        // the old schedule.
        handler.removeCallbacks(saver);
        handler.postDelayed(saver, 10_000);
    }

    private void error(String message) {
        title.setText(TvText.t("No s’ha pogut reproduir: ", "Could not play: ") + message);
        setControls(true);
        // setControls posts the hide timer and this cancels it, so the message stays on screen
        // until the user acts.
        handler.removeCallbacks(hide);
    }

    /** Saves the position, duration and title of a movie or episode in Continue watching. */
    private void record(boolean ended) {
        Entry entry = session.entries.get(session.index);
        // A live channel is never saved, and while the duration is still unknown (C.TIME_UNSET)
        // only an end is saved; at an end an unknown duration is stored as 0 through the Math.max.
        if (!entry.vod() || !ended && player.getDuration() == C.TIME_UNSET) return;
        try {
            state.played(session.title, entry, player.getCurrentPosition(), Math.max(0, player.getDuration()), ended);
        } catch (Exception unsaved) {
            // Unreadable local data is not overwritten; playback goes on.
        }
    }

    private void ended() {
        // The saver is stopped before the final record, so it cannot save a later position over
        // the watched mark.
        handler.removeCallbacks(saver);
        record(true);
        // start() on the next index finds the player in STATE_ENDED and so does not record the
        // finished item a second time.
        if (session.index + 1 < session.entries.size()) start(session.index + 1);
        else finish();
    }

    private void seek(long offset) {
        // Only the lower end is clamped to 0; a seek past the end is left to the player.
        player.seekTo(Math.max(0, player.getCurrentPosition() + offset));
    }

    private void toggle() {
        if (player.getPlayWhenReady()) player.pause(); else player.play();
    }

    private void setControls(boolean visible) {
        handler.removeCallbacks(hide);
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        // Focus goes to Play/Pause when nothing has focus or the focused view is hidden, as
        // happens after the controls were GONE.
        if (getCurrentFocus() == null || getCurrentFocus().getVisibility() != View.VISIBLE) playPause.requestFocus();
        handler.postDelayed(hide, 5_000);
    }

    /** Home draws MainActivity afresh and clears the player. */
    private void home() {
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task, dropping the
        // activities above it, and show_home goes with the intent.
        startActivity(new Intent(this, MainActivity.class).putExtra("show_home", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the controls are hidden, D-pad left and right seek by 10 s and centre or Enter
        // shows the controls; the media play/pause key always toggles. Every other key, or any key
        // while the controls are visible, goes to the default handling, and a visible panel has
        // its hide timer restarted.
        boolean hidden = controls != null && controls.getVisibility() != View.VISIBLE;
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) toggle();
        else if (hidden && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) seek(-10_000);
        else if (hidden && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) seek(10_000);
        else if (hidden && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) setControls(true);
        else {
            if (controls != null && !hidden) setControls(true);
            return super.onKeyDown(keyCode, event);
        }
        // Returning true consumes the keys handled above, so focus navigation never sees them.
        return true;
    }

    /** Back hides the controls, or else returns to the catalogue. */
    @Override public void onBackPressed() {
        if (controls != null && controls.getVisibility() == View.VISIBLE) setControls(false);
        else finish();
    }

    @Override protected void onPause() {
        super.onPause();
        if (player == null) return;
        // Progress is saved before pausing, so leaving the screen keeps the current position even
        // between saver runs.
        record(false);
        player.pause();
    }

    @Override protected void onDestroy() {
        // Removing every pending callback stops hide and saver from running against a released
        // player or destroyed views.
        handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        super.onDestroy();
    }
}
