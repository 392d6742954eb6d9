/*
 * Picks one of three UI languages (en, zh-CN or ja) from an explicit preference, the service
 * endpoint or the system locales. It also reformats membership expiry values for Japanese.
 */
package com.fenbetor.enwriter;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

final class UiLanguage {
    private static final ZoneId JAPAN_TIME = ZoneId.of("Asia/Tokyo");
    private static final DateTimeFormatter JAPANESE_DATE =
            DateTimeFormatter.ofPattern("uuuu年M月d日", Locale.JAPAN);
    private static final DateTimeFormatter JAPANESE_EXPIRATION =
            DateTimeFormatter.ofPattern("uuuu年M月d日 HH:mm 'JST'", Locale.JAPAN);

    private UiLanguage() {
    }

    static String supportedTag(Locale locale) {
        if ("en".equals(locale.getLanguage())) {
            return "en";
        }
        if ("ja".equals(locale.getLanguage())) {
            return "ja";
        }
        // Simplified script, or no script with no country or with CN or SG, maps to zh-CN. Other
        // scripts such as Hant, and regions such as TW, give null so the next locale is tried.
        if ("zh".equals(locale.getLanguage())) {
            String script = locale.getScript();
            if ("Hans".equals(script)) {
                return "zh-CN";
            }
            if (!script.isEmpty()) {
                return null;
            }
            String country = locale.getCountry();
            return country.isEmpty() || "CN".equals(country) || "SG".equals(country)
                    ? "zh-CN"
                    : null;
        }
        return null;
    }

    static String resolve(String preference, Locale... locales) {
        // An empty endpoint never matches the Japanese route, so only the preference and the
        // locales decide.
        return resolveForEndpoint(preference, "", locales);
    }

    static String resolveForEndpoint(String preference, String endpoint, Locale... locales) {
        // Precedence is a known explicit preference, then an endpoint ending in the Japanese draft
        // route, then the first locale that maps, else English. An unrecognized preference string
        // is ignored.
        if ("en".equals(preference) || "zh-CN".equals(preference) || "ja".equals(preference)) {
            return preference;
        }
        if (endpoint.endsWith("/jp/enwriter/draft")) {
            return "ja";
        }
        for (Locale locale : locales) {
            String supported = supportedTag(locale);
            if (supported != null) {
                return supported;
            }
        }
        return "en";
    }

    /**
     * Non-Japanese output returns the value unchanged. For Japanese, an offset timestamp is
     * converted to Tokyo time, then a bare ISO date is tried, and if neither parses the result is
     * an empty string.
     */
    static String membershipExpiration(String value, String language) {
        if (!"ja".equals(language) || value.isEmpty()) {
            return value;
        }
        try {
            return OffsetDateTime.parse(value).atZoneSameInstant(JAPAN_TIME).format(JAPANESE_EXPIRATION);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDate.parse(value).format(JAPANESE_DATE);
        } catch (DateTimeParseException ignored) {
            return "";
        }
    }
}
