/*
 * Drives the Preferences dialog through the shared test harness and checks that each choice takes
 * effect. Switching the interface language recreates the activity in Spanish. The preferred audio
 * language, the subtitle choice and the audio output are stored in the "settings" preferences and
 * reach the ExoPlayer track selection of the playback activity that a later Play starts.
 */
package cat.lameva.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreferencesTest extends AppTest {
    @Test public void espanolRecreatesTheAppInSpanish() {
        start(); click("Preferences");
        // The title is compared with its version text, so a change to that text fails this test.
        assertEquals("Preferences · 0.4.8", shadowOf(dialog()).getTitle().toString());
        pick("Interface language"); pick("Español");
        // The activity is fetched again from the controller because the language switch recreates
        // it, and only the new window carries the Spanish labels.
        app = controller.get(); settle();
        for (String label : new String[]{"Inicio", "TV en directo", "Películas"})
            assertNotNull(label, find(app.getWindow().getDecorView(), label));
        assertEquals("es", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test public void theLanguagesAndAudioOutputChosenReachThePlayer() throws Exception {
        start(); click("Preferences"); pick("Preferred audio language");
        assertEquals(Arrays.asList("Automatic", "Català", "Español", "English"), items()); pick("Español");
        click("Preferences"); pick("Preferred subtitle language"); pick("Off");
        // clickOnItem(1) picks the second entry of the audio output list, and the test expects
        // that pick to set pcm_audio, so that entry must stay second.
        click("Preferences"); pick("Audio output"); shadowOf(dialog()).clickOnItem(1);
        click("Preferences"); pick("Remote help");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Arrows move focus."));
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        assertTrue(settings.getBoolean("pcm_audio", false));
        connect(true, "Servidor", false); click("Movies"); open("Documentals", false); open("Muntanyes: el Pirineu", false); click("Play");
        // The Play click only records the started intent; building PlaybackActivity from
        // getNextStartedActivity() runs it under Robolectric so its player can be read.
        PlaybackActivity player = Robolectric.buildActivity(PlaybackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TrackSelectionParameters parameters = ((ExoPlayer) field(player, "player")).getTrackSelectionParameters();
        assertEquals(Arrays.asList("es"), parameters.preferredAudioLanguages);
        // Choosing Off for subtitles shows up as the text track type being disabled, not as an
        // empty language list.
        assertTrue(parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }
}
