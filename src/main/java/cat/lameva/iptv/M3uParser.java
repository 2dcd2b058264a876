/*
 * Turns the text of an M3U playlist into Channel objects, resolving each stream line against the
 * playlist's URL. Metadata from #EXTINF, #EXTGRP and #EXTVLCOPT lines accumulates in pending
 * variables until the next non-comment line, which uses it and then resets it. If any line starts
 * with an #EXT-X- tag, the body is returned as a single HLS stream at the base URL instead of a
 * list. Duplicate stream URLs are kept once, and an empty result throws.
 */
package cat.lameva.iptv;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class M3uParser {
    /**
     * Matches key="value" pairs; a value cannot contain a double quote, and unquoted values are
     * not matched.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    public static List<Channel> parse(String content, String baseUrl) {
        // The byte order mark is removed so the header check also passes for files that start with
        // one.
        String clean = content.replace("\uFEFF", "").trim();
        if (!clean.startsWith("#EXTM3U")) {
            throw new IllegalArgumentException("La resposta no és una llista M3U vàlida.");
        }
        // Any exception from this check reaches the caller, unlike the per-line check in the loop.
        URI base = Source.httpUri(baseUrl);
        if (Pattern.compile("(?m)^#EXT-X-").matcher(clean).find()) {
            return Collections.singletonList(new Channel(
                    "Emissió HLS", "Directe", baseUrl, Collections.emptyMap()));
        }

        List<Channel> channels = new ArrayList<>();
        Set<String> urls = new HashSet<>();
        String pendingName = "";
        String pendingGroup = "";
        String pendingId = "";
        Map<String, String> headers = new HashMap<>();

        // Both LF and CRLF line endings are accepted.
        for (String line : clean.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                pendingName = metadataName(line);
                pendingGroup = "";
                pendingId = "";
                // Later tvg-id and group-title values win; the first non-empty tvg-name fills a missing title.
                Matcher matcher = ATTRIBUTE.matcher(line);
                while (matcher.find()) {
                    if (matcher.group(1).equals("tvg-id")) pendingId = matcher.group(2);
                    if (matcher.group(1).equals("group-title")) pendingGroup = matcher.group(2);
                    if (matcher.group(1).equals("tvg-name") && pendingName.isEmpty()) pendingName = matcher.group(2);
                }
                // Headers restart at each #EXTINF, so option lines placed before it are dropped.
                headers = new HashMap<>();
            } else if (line.startsWith("#EXTGRP:")) {
                pendingGroup = line.substring("#EXTGRP:".length()).trim();
            } else if (line.startsWith("#EXTVLCOPT:http-user-agent=")) {
                headers.put("User-Agent", line.substring(line.indexOf('=') + 1));
            } else if (line.startsWith("#EXTVLCOPT:http-referrer=")) {
                headers.put("Referer", line.substring(line.indexOf('=') + 1));
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                try {
                    // A relative line resolves against the playlist URL: a base ending in
                    // /list/a.m3u with the line b.ts gives /list/b.ts on the same host. Failures
                    // from resolve or from the check are IllegalArgumentException, and the line is
                    // skipped.
                    String stream = base.resolve(line).toString();
                    Source.httpUri(stream);
                    // The first occurrence of a URL wins; a later duplicate is dropped but still
                    // clears the pending metadata.
                    if (urls.add(stream)) {
                        // Numbering follows the kept channels, so the third kept channel without a
                        // name becomes Canal 3.
                        String name = pendingName.isEmpty() ? "Canal " + (channels.size() + 1) : pendingName;
                        // The tvg-id is combined with the raw pending name and group, so two
                        // entries that share a tvg-id but differ in title get different favourite
                        // ids.
                        String stableId = pendingId.isEmpty() ? "" : "tvg:" + pendingId + "\n"
                                + pendingName + "\n" + pendingGroup;
                        channels.add(new Channel(name, pendingGroup, stream, headers, stableId));
                    }
                } catch (IllegalArgumentException ignored) {
                    // Malformed or unsupported URLs are skipped.
                }
                // The reset runs whether the line was kept, duplicated or skipped.
                pendingName = "";
                pendingGroup = "";
                pendingId = "";
                headers = new HashMap<>();
            }
        }
        if (channels.isEmpty()) {
            throw new IllegalArgumentException("No s’han trobat canals HTTP o HTTPS a la llista.");
        }
        return channels;
    }

    /**
     * Returns the text after the first comma outside double quotes, so commas inside attribute
     * values are passed over: for #EXTINF:-1 group-title="A,B",News the result is News. Without
     * such a comma the result is empty.
     */
    private static String metadataName(String line) {
        boolean quoted = false;
        for (int index = "#EXTINF:".length(); index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == '"') quoted = !quoted;
            else if (character == ',' && !quoted) return line.substring(index + 1).trim();
        }
        return "";
    }
}
