/*
 * Tests PlaybackActivity with a real ExoPlayer against the provider. They cover a channel's url
 * and title, remote keys for pause, seek and the controls, resuming a saved episode and moving on
 * to the next one, the Home button back to MainActivity, and errors shown in the title. player()
 * takes the intent MainActivity started, stops MainActivity and builds PlaybackActivity from that
 * intent. until() then advances the main looper and sleeps in real time, so the player's loading
 * threads make progress.
 */
package cat.lameva.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PlayerTest extends AppTest {
    ActivityController<PlaybackActivity> playback;

    /** Starts the player that MainActivity asked for. */
    PlaybackActivity player() {
        // MainActivity must already have started the player. It is paused and stopped before the
        // player is built, matching the order Android uses when one activity covers another.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        controller.pause().stop();
        playback = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        return playback.get();
    }

    /**
     * The ExoPlayer held in PlaybackActivity's "player" field, read by reflection.
     */
    ExoPlayer exo() { return field(playback.get(), "player"); }

    /** Lets the player work, moving the clock by step each round, until test holds. */
    void until(Predicate<ExoPlayer> test, long step) throws InterruptedException {
        // Up to 1000 rounds. Each round advances the looper clock by step ms and sleeps 20 ms of
        // real time for the loader threads. The final assertion reports the state and the error
        // when the test never held.
        for (int round = 0; round < 1000 && !test.test(exo()); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); Thread.sleep(20);
        }
        assertTrue("player state " + exo().getPlaybackState() + " error " + exo().getPlayerError(), test.test(exo()));
    }

    /**
     * The title is the first child of the player toolbar.
     */
    String title() { return ((TextView) ((android.view.ViewGroup) playback.get().findViewById(R.id.tv_player_toolbar)).getChildAt(0)).getText().toString(); }

    @Test public void aChannelPlaysItsUrlWithTheUserAgentOfTheList() throws Exception {
        start(); connect(false, "Llista", false); open("Notícies", false); open("Canal Internacional", false);
        player();
        until(player -> player.getPlaybackState() == Player.STATE_READY, 50);
        // The media item plays exactly the url the list gave the channel.
        assertEquals(rows().get(1).channel.url, exo().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("Canal Internacional", title());
        assertNull(exo().getPlayerError());
        // The transport row's fifth child is hidden for a live channel.
        assertEquals(View.GONE, ((android.view.ViewGroup) playback.get().findViewById(R.id.tv_player_transport)).getChildAt(4).getVisibility());
    }

    @Test public void remoteKeysToggleSkipShowAndHide() throws Exception {
        start(); connect(true, "Servidor", false); click("Movies"); open("Documentals", false);
        open("Muntanyes: el Pirineu", false); click("Play");
        PlaybackActivity activity = player();
        until(player -> player.getPlaybackState() == Player.STATE_READY && player.isPlaying(), 50);
        View controls = activity.findViewById(R.id.tv_controls_safe_area);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Play/pause clears play-when-ready. A first back then hides the controls instead of
        // leaving.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(exo().getPlayWhenReady());
        activity.onBackPressed();
        assertEquals(View.GONE, controls.getVisibility());
        long position = exo().getCurrentPosition();
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Right seeks forward 10 s, capped at the duration, within 50 ms; left then brings the
        // position back to about 0.
        assertEquals(Math.min(position + 10_000, exo().getDuration()), exo().getCurrentPosition(), 50);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, exo().getCurrentPosition(), 50);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Center showed the controls again, so the first back hides them and the second finishes
        // the activity.
        activity.onBackPressed(); activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void anEpisodeResumesIsMarkedWatchedAtItsEndAndTheNextOneStarts() throws Exception {
        start(); connect(true, "Servidor", false); click("Series"); open("Sèries de ficció", false); open("El Barri", false);
        open("El primer dia", false);
        player();
        // Clock steps of 500 ms carry playback past 4 s. Pausing the player activity stores a
        // resume point that TvState then returns.
        until(player -> player.getCurrentPosition() >= 4000, 500);
        playback.pause();
        Entry first = rows().get(0);
        assertEquals("3011", first.episode);
        long saved = new TvState(app).resume(first);
        assertTrue("saved " + saved, saved >= 4000);
        // Tearing down the player and restarting MainActivity puts the series on Home at the saved
        // episode.
        playback.stop().destroy(); controller.restart().resume(); settle();
        click("Home");
        assertEquals("El Barri", rows().get(0).name);
        assertEquals("3011", rows().get(0).episode);
        open("El Barri", false);
        player();
        until(player -> player.getPlaybackState() == Player.STATE_READY, 50);
        // Reopening starts within 50 ms of the saved point.
        assertTrue(exo().getCurrentPosition() >= saved - 50);
        assertTrue(title(), title().endsWith("El primer dia"));
        // Waits until the player moves on to episode 3012. By then the first episode is stored as
        // watched and the title names the next one.
        until(player -> player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/3012.mp4"), 500);
        assertTrue(new TvState(app).watched(first));
        assertTrue(title(), title().endsWith("La carta"));
    }

    @Test public void homeReturnsToMainActivityWithShowHome() {
        start(); connect(true, "Servidor", false); click("Movies"); open("Documentals", false);
        open("Muntanyes: el Pirineu", false); click("Play");
        PlaybackActivity activity = player();
        click("Movies");
        // The Home button is looked up in the player's own window. Pressing it finishes the player
        // and starts MainActivity with show_home set, and the restarted activity answers with the
        // home screen.
        View home = find(activity.getWindow().getDecorView(), "Home");
        assertNotNull(home); home.performClick();
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("show_home", false));
        controller.newIntent(intent).restart().resume(); settle();
        assertEquals("Continue watching", heading());
    }

    @Test public void aStreamTheServerRefusesShowsItsError() throws Exception {
        start(); connect(true, "Servidor", false); click("Movies"); open("Documentals", false);
        open("Muntanyes: el Pirineu", false);
        Source wrong = new Source(null, "Mala", url, "demo", "mala", true, true);
        // The session is built directly and passed by its token in the "session" extra, bypassing
        // MainActivity.
        PlaybackSession session = PlaybackSession.create(wrong, rows().get(0), java.util.Collections.singletonList(rows().get(0)), 0);
        playback = Robolectric.buildActivity(PlaybackActivity.class, new Intent().putExtra("session", session.token)).setup();
        // A wrong password makes the stream fail, and the error lands in the title.
        until(player -> player.getPlayerError() != null, 50);
        assertTrue(title(), title().startsWith("Could not play: "));
        Source closed = new Source(null, "Tancada", url, "demo", "s3cret", true, false);
        session = PlaybackSession.create(closed, rows().get(0), java.util.Collections.singletonList(rows().get(0)), 0);
        playback = Robolectric.buildActivity(PlaybackActivity.class, new Intent().putExtra("session", session.token)).setup();
        // A source without HTTP permission never starts loading: the player stays idle and the
        // title gives the reason.
        assertEquals("Could not play: HTTP must be allowed for this connection.", title());
        assertEquals(Player.STATE_IDLE, exo().getPlaybackState());
    }
}
