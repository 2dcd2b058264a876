/*
 * Shows a placeholder in an ImageView at once, then downloads, downsamples and caches the remote
 * image on a small worker pool. The image is posted back only if the view still asks for the same
 * URL. load does the cache check on the caller's thread and hands the download, the redirect
 * handling and the decoding to a worker. The cache and the pool are static and shared by every
 * call. The view's tag holds the requested URL, so a view that has since been given another URL
 * ignores the late result.
 */
package cat.lameva.iptv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Loads remote posters with bounded memory, download size and worker count. */
final class Artwork {
    /**
     * Bitmaps are keyed by URL and weighed by their byte count, so the 8 MiB limit measures pixel
     * memory rather than the number of entries; the least recently used bitmaps are evicted first.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Two threads share a queue of 80 tasks; when the queue is full, DiscardPolicy silently drops
     * the new task and that view keeps its placeholder.
     */
    private static final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(80), new ThreadPoolExecutor.DiscardPolicy());

    static void load(ImageView view, String url, boolean allowHttp) {
        view.setImageResource(android.R.drawable.ic_menu_gallery);
        view.setBackgroundColor(Ui.PANEL);
        // The tag is set before any early return, so an older pending download for this view sees
        // a mismatch and cannot overwrite it.
        view.setTag(url);
        if (url.isEmpty()) return;
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        workers.execute(() -> {
            byte[] data = null;
            try {
                URL current = Source.httpUri(url).toURL();
                int redirects = 0;
                // At most six requests are made; if the sixth is also a redirect, data stays null
                // and the task ends at the null check.
                while (redirects < 6) {
                    // This is checked on every hop, so a plain HTTP redirect target is refused as
                    // well unless allowHttp is set.
                    if (current.getProtocol().equals("http") && !allowHttp) return;
                    HttpURLConnection connection = (HttpURLConnection) current.openConnection();
                    // Redirects are followed by hand so that each hop gets the protocol checks.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    try {
                        int code = connection.getResponseCode();
                        if (code >= 300 && code < 400) {
                            String location = connection.getHeaderField("Location");
                            if (location == null) return;
                            URL next = new URL(current, location);
                            // Any exception from this check on the redirect target ends the task
                            // through the catch below.
                            Source.httpUri(next.toString());
                            // An HTTPS image may not move to a non-HTTPS URL, even when allowHttp
                            // is true.
                            if (current.getProtocol().equals("https") && !next.getProtocol().equals("https")) return;
                            current = next;
                            redirects++;
                            continue;
                        }
                        if (code != 200) return;
                        try (InputStream in = connection.getInputStream();
                             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                            byte[] chunk = new byte[8192];
                            int read;
                            while ((read = in.read(chunk)) != -1) {
                                // The download stops as soon as the body would pass 4 MiB; the
                                // partial data is discarded and the placeholder stays.
                                if (out.size() + read > 4 * 1024 * 1024) return;
                                out.write(chunk, 0, read);
                            }
                            data = out.toByteArray();
                        }
                        break;
                    } finally {
                        // The connection is closed on every exit, including the early returns.
                        connection.disconnect();
                    }
                }
                if (data == null) return;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // This first pass reads only the dimensions; a body that is not an image leaves
                // them non-positive and ends the task.
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                int largest = Math.max(bounds.outWidth, bounds.outHeight);
                while (largest / options.inSampleSize > 512) options.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (bitmap == null) return;
                cache.put(url, bitmap);
                // The bitmap stays in the cache either way, but it is set on the UI thread only if
                // the tag still holds this URL.
                view.post(() -> {
                    if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
                });
            } catch (Exception ignored) {
                // Artwork is optional; on failure the placeholder stays.
            }
        });
    }
}
