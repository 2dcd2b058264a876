/*
 * Downloads a source's channels either as an M3U file, optionally sent with HTTP Basic
 * credentials, or through a player API that needs three requests: account, categories and live
 * streams. fetch is the one HTTP routine. It follows redirects by hand, applies the HTTP and HTTPS
 * rules on every hop, drops the Authorization header when the host changes, caps the body size and
 * checks for thread interruption before each request and each chunk. Failures reach the caller as
 * IOException with a user-facing message.
 */
package cat.lameva.iptv;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaylistRepository {
    /**
     * The limit counts raw bytes, before UTF-8 decoding.
     */
    private static final int MAX_BYTES = 25 * 1024 * 1024;

    public List<Channel> load(Source source) throws Exception {
        // Validation runs before any network access.
        source.validate();
        if (!source.xtream) {
            Response response = fetch(source.url, basicAuth(source), source.allowsHttp);
            // The playlist is parsed against the final URL after redirects, so relative stream
            // paths resolve from where the playlist was actually served.
            return M3uParser.parse(response.body, response.url);
        }

        // The account check and both list requests reuse this URL with the credentials query
        // appended.
        String api = source.base() + "/player_api.php?" + source.credentials();
        JSONObject authentication = new JSONObject(fetch(api, null, source.allowsHttp).body).optJSONObject("user_info");
        // auth must be the string 1; a missing user_info object counts as rejected.
        if (authentication == null || !"1".equals(authentication.optString("auth"))) {
            throw new IOException("El servidor no ha acceptat l’usuari o la contrasenya.");
        }
        // A missing status counts as active; any other value except Active, in any case, is
        // refused.
        if (!"Active".equalsIgnoreCase(authentication.optString("status", "Active"))) {
            throw new IOException("El compte del servidor no està actiu.");
        }

        JSONArray categories = TvCatalog.rows(fetch(api + "&action=get_live_categories", null, source.allowsHttp).body);
        Map<String, String> categoryNames = new HashMap<>();
        for (int index = 0; index < categories.length(); index++) {
            JSONObject category = categories.getJSONObject(index);
            categoryNames.put(category.optString("category_id"), category.optString("category_name", "Directe"));
        }

        JSONArray streams = TvCatalog.rows(fetch(api + "&action=get_live_streams", null, source.allowsHttp).body);
        List<Channel> channels = new ArrayList<>();
        // Prefer HLS when the server advertises it; otherwise use TS.
        JSONArray outputs = authentication.optJSONArray("allowed_output_formats");
        String extension = "ts";
        if (outputs != null) {
            for (int index = 0; index < outputs.length(); index++) {
                // An m3u8 value anywhere in the list selects HLS, whatever its position.
                if ("m3u8".equals(outputs.optString(index))) extension = "m3u8";
            }
        }
        for (int index = 0; index < streams.length(); index++) {
            JSONObject stream = streams.getJSONObject(index);
            String id = stream.optString("stream_id");
            // Entries with a non-numeric stream_id are skipped, so the last path segment below is
            // always digits plus the extension.
            if (!id.matches("[0-9]+")) continue;
            String url = source.base() + "/live/" + Source.encode(source.username) + "/"
                    + Source.encode(source.password) + "/" + id + "." + extension;
            // An unknown category_id falls back to Directe. The stable id xtream:<id> ties
            // favourites to the stream id rather than to the URL, so they survive a change of
            // credentials or output format.
            channels.add(new Channel(
                    stream.optString("name", "Canal " + id),
                    categoryNames.containsKey(stream.optString("category_id"))
                            ? categoryNames.get(stream.optString("category_id")) : "Directe",
                    url, Collections.emptyMap(), "xtream:" + id));
        }
        return channels;
    }

    /**
     * Returns null when there is no username, so fetch sends no Authorization header; NO_WRAP
     * keeps the encoded value on one line.
     */
    private String basicAuth(Source source) {
        if (source.username.isEmpty()) return null;
        String raw = source.username + ":" + source.password;
        return "Basic " + Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static Response fetch(String value, String auth, boolean allowHttp) throws IOException {
        URI uri = Source.httpUri(value);
        // Only the starting URL is checked here; redirect targets are limited only by the HTTPS
        // rule below.
        if ("http".equalsIgnoreCase(uri.getScheme()) && !allowHttp) {
            throw new IOException("Cal autoritzar HTTP per a aquesta connexió.");
        }
        // At most six requests are made, the original plus five redirects; if the sixth response
        // is also a redirect, the loop ends and the method throws.
        for (int redirects = 0; redirects <= 5; redirects++) {
            // Interruption is checked before each request, so a cancelled load stops between
            // redirects.
            if (Thread.currentThread().isInterrupted()) throw new IOException("Càrrega cancel·lada.");
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "LaMevaIPTV/0.1");
            if (auth != null) connection.setRequestProperty("Authorization", auth);
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Redirecció incompleta del servidor.");
                    // A relative Location value resolves against the current URI before the check.
                    URI next = Source.httpUri(uri.resolve(location).toString());
                    if ("https".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(next.getScheme())) {
                        throw new IOException("El servidor redirigeix una connexió segura cap a HTTP.");
                    }
                    // Never send provider credentials from an Authorization header to another authority.
                    if (!uri.getAuthority().equalsIgnoreCase(next.getAuthority())) auth = null;
                    uri = next;
                    continue;
                }
                // Access errors get their own message before the generic check.
                if (code == 401 || code == 403) throw new IOException("Accés denegat. Revisa les credencials i els permisos de la llista.");
                // Other non-2xx codes fail here, including 1xx; 3xx codes never reach this line.
                if (code < 200 || code >= 300) throw new IOException("El servidor ha respost amb l’error HTTP " + code + ".");
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted()) throw new IOException("Càrrega cancel·lada.");
                        // The check runs before writing, so a body of exactly 25 MB is accepted
                        // and one byte more is refused.
                        if (output.size() + read > MAX_BYTES) throw new IOException("La llista supera el límit de 25 MB.");
                        output.write(buffer, 0, read);
                    }
                    // The body is decoded as UTF-8 whatever charset the server declares, and it is
                    // returned together with the final URI after redirects.
                    return new Response(output.toString("UTF-8"), uri.toString());
                }
            } finally {
                // The connection is closed on every path, including thrown errors and redirects.
                connection.disconnect();
            }
        }
        throw new IOException("El servidor fa massa redireccions.");
    }

    /**
     * Pairs a downloaded body with the URL it was finally served from, which M3U parsing uses as
     * its base.
     */
    static final class Response {
        final String body;
        final String url;

        Response(String body, String url) {
            this.body = body;
            this.url = url;
        }
    }
}
