/*
 * Holds the source, the title and a copied list of neighbouring entries for the current playback,
 * plus a random token per session; create replaces the static current session.
 */
package cat.lameva.iptv;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** In-memory context of the title being played. */
final class PlaybackSession {
    static PlaybackSession current;

    final String token = UUID.randomUUID().toString();
    Source source;
    Entry title;
    List<Entry> entries;
    int index;

    static PlaybackSession create(Source source, Entry title, List<Entry> entries, int index) {
        PlaybackSession session = new PlaybackSession();
        session.source = source;
        session.title = title;
        // The list is copied so that later changes to the caller's list cannot shift what index
        // points to.
        session.entries = new ArrayList<>(entries);
        session.index = index;
        current = session;
        return session;
    }
}
