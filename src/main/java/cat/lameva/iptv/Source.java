/*
 * Holds one connection's settings, which cannot change once built, and makes the URLs built from
 * them. The constructor trims every text field except the password, and validate() checks the
 * result. httpUri, base, credentials and encode are the helpers that PlaybackActivity and
 * TvCatalog use to form Xtream requests.
 */
package cat.lameva.iptv;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** One connection: an M3U list or an Xtream Codes server. */
public final class Source {
    public final String id, name, url, username, password;
    public final boolean xtream, allowsHttp;

    /** A null id marks a new connection, which gets a fresh unique id. */
    public Source(String id, String name, String url, String username, String password, boolean xtream, boolean allowsHttp) {
        this.id = id == null ? UUID.randomUUID().toString() : id;
        this.name = name.trim();
        this.url = url.trim();
        this.username = username.trim();
        // The password is kept as typed, because spaces may be part of it.
        this.password = password;
        this.xtream = xtream;
        this.allowsHttp = allowsHttp;
    }

    public void validate() {
        // The URL is checked first, so a malformed one throws before the name or login checks.
        URI uri = httpUri(url);
        if (name.isEmpty()) throw new IllegalArgumentException("The name is blank");
        if ("http".equalsIgnoreCase(uri.getScheme()) && !allowsHttp) throw new IllegalArgumentException("HTTP is not allowed");
        if (xtream && (username.isEmpty() || password.isEmpty())) throw new IllegalArgumentException("Xtream Codes needs a login");
    }

    /** The URI of an absolute http or https URL with a host; anything else throws IllegalArgumentException. */
    static URI httpUri(String value) {
        URI uri;
        try { uri = new URI(value); } catch (URISyntaxException error) { throw new IllegalArgumentException(error); }
        if (uri.getHost() == null || !"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("Not an http or https URL");
        }
        return uri;
    }

    /** The Xtream server root, without a trailing slash. */
    String base() {
        URI uri = httpUri(url);
        String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("/+$", "");
        return uri.getScheme() + "://" + uri.getRawAuthority() + path;
    }

    String credentials() { return "username=" + encode(username) + "&password=" + encode(password); }

    /** UTF-8 percent-encoding fit for a query value and for a path segment. */
    static String encode(String value) {
        // URLEncoder turns a space into "+", which would mean a plus sign in a path, so it becomes
        // %20; a real "+" is already %2B, and "a b+c" gives "a%20b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
