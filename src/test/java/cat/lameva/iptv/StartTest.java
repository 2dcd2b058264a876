/*
 * Checks the first screen after start: Home shows the continue-watching heading with its empty
 * hint and no rows, and every navigation label is in the window.
 */
package cat.lameva.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test public void opensOnHomeWithNavigationAndEmptyHint() {
        start();
        assertEquals("Continue watching", heading());
        assertEquals("Movies and series you start watching will appear here.", status());
        for (String label : new String[]{"Home", "Global search", "Live TV", "Movies", "Series", "Favorites", "Personal lists", "Connections", "Preferences"})
            assertNotNull(label, find(app.getWindow().getDecorView(), label));
        assertTrue(rows().isEmpty());
    }
}
