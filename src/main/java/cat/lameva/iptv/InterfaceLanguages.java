/*
 * Picks the interface language from a saved code, an older English flag or the device locale, in
 * that order, with English as the last resort.
 */
package cat.lameva.iptv;

import java.util.Locale;

/** User-facing language selection. Unsupported languages fall back to English. */
final class InterfaceLanguages {
    static final String[] CODES = {"ca", "en", "es", "fr"};
    static final String[] NAMES = {"Català", "English", "Español", "Français"};

    static boolean supports(String code) {
        for (String candidate : CODES) {
            if (candidate.equals(code)) return true;
        }
        return false;
    }

    static String initial(String locale) {
        // Only the language part is kept: ca_ES and ca-ES both give ca, while a null locale gives
        // an empty code and so en.
        String code = locale == null ? "" : locale.replace('_', '-').split("-", 2)[0].toLowerCase(Locale.ROOT);
        return supports(code) ? code : "en";
    }

    static String resolve(String saved, Boolean legacyEnglish, String locale) {
        if (supports(saved)) return saved;
        // The flag is consulted only when nothing was saved; a saved but unsupported code goes
        // straight to the locale.
        if (saved == null && legacyEnglish != null) return legacyEnglish ? "en" : "ca";
        return initial(locale);
    }
}
