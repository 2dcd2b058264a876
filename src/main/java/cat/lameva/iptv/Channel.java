/*
 * Immutable description of one playable stream with a copied, read-only header map. It also
 * derives a favourite id from the source id and the stream's stable id, or from its URL when no
 * stable id exists.
 */
package cat.lameva.iptv;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Channel implements Serializable {
    public final String stableId;
    public final String name;
    public final String group;
    public final String url;
    public final Map<String, String> headers;

    /**
     * The stable id is left empty, so favoriteId falls back to the URL.
     */
    public Channel(String name, String group, String url, Map<String, String> headers) {
        this(name, group, url, headers, "");
    }

    public Channel(String name, String group, String url, Map<String, String> headers, String stableId) {
        this.stableId = stableId;
        this.name = name;
        // A blank group becomes the fixed default label; a null group throws here.
        this.group = group.trim().isEmpty() ? "Sense categoria" : group;
        this.url = url;
        this.headers = Collections.unmodifiableMap(new HashMap<>(headers));
    }

    /**
     * Hashes sourceId, a newline and the stable id (or the URL when the stable id is empty) with
     * SHA-256 and returns 64 lowercase hex characters, so a channel keeps the same favourite
     * across reloads while that input is unchanged.
     */
    public String favoriteId(String sourceId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (sourceId + "\n" + (stableId.isEmpty() ? url : stableId)).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte octet : digest) result.append(String.format("%02x", octet));
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
