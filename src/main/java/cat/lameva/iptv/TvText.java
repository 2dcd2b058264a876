/*
 * Keeps the interface language and its translation catalog as process-wide state that t reads.
 * load works out the language from the saved choice, a boolean english setting and the first
 * system locale. It writes the result back to settings, and for Spanish or French it reads a JSON
 * catalog from assets once per process. select stores an explicit choice and reloads.
 * localizedContext reloads and wraps a context in the chosen locale.
 */
package cat.lameva.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class TvText {
    static final String LANGUAGE_KEY = "interfaceLanguage";
    /**
     * Parsed catalogs by language tag; read and written only inside the synchronized load.
     */
    private static final Map<String, Map<String, String>> catalogs = new HashMap<>();
    /**
     * Volatile so t, which takes no lock, sees the map published by the latest load; an empty map
     * makes t return the English text.
     */
    private static volatile Map<String, String> translations = Collections.emptyMap();
    private static volatile String language = "en";

    static synchronized void load(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        LocaleList systemLocales = Resources.getSystem().getConfiguration().getLocales();
        // Null goes in for the english flag when that key is absent, so resolve can tell unset
        // from false.
        String saved = InterfaceLanguages.resolve(settings.getString(LANGUAGE_KEY, null),
                settings.contains("english") ? settings.getBoolean("english", false) : null,
                systemLocales.isEmpty() ? "" : systemLocales.get(0).toLanguageTag());
        if (!saved.equals(settings.getString(LANGUAGE_KEY, null))) settings.edit().putString(LANGUAGE_KEY, saved).apply();
        // Only Spanish and French have catalogs; Catalan returns the Catalan argument and any
        // other language gets the English text.
        if ((saved.equals("es") || saved.equals("fr")) && !catalogs.containsKey(saved)) {
            Map<String, String> catalog = new HashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("localization/" + saved + ".json"), StandardCharsets.UTF_8))) {
                StringBuilder raw = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) raw.append(line);
                JSONObject json = new JSONObject(raw.toString());
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    catalog.put(key, json.getString(key));
                }
            } catch (Exception ignored) {
                // A missing or malformed catalog leaves the translations empty.
            }
            // The map is cached even when reading failed, so a missing file is not retried in this
            // process; entries put before an exception stay.
            catalogs.put(saved, Collections.unmodifiableMap(catalog));
        }
        translations = catalogs.getOrDefault(saved, Collections.emptyMap());
        language = saved;
    }

    static void select(Context context, String value) {
        if (!InterfaceLanguages.supports(value)) throw new IllegalArgumentException("Unsupported language");
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(LANGUAGE_KEY, value).apply();
        load(context);
    }

    static Context localizedContext(Context context) {
        load(context);
        // Copies the current configuration so only the locale differs in the returned context.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(locale()));
        return context.createConfigurationContext(configuration);
    }

    static Locale locale() {
        return Locale.forLanguageTag(language);
    }

    // Catalogs are keyed by the Catalan text; the English text is the fallback.
    static String t(String catalan, String english) {
        // Example: with language "es" and a catalog mapping "Canals" to "Canales", t("Canals",
        // "Channels") gives "Canales"; with "en", or a key absent from the catalog, it gives
        // "Channels".
        return language.equals("ca") ? catalan : translations.getOrDefault(catalan, english);
    }
}
