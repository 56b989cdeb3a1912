/*
 * Decides how the web screen treats a link Uri and turns it into short text, through scheme tests,
 * a host-and-path description, phone number cleanup and a length limit.
 */
package com.mivorio.dev842139.app996796;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

// tests and display forms of the web screen's link URIs
public final class UriHelper {
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriHelper() {
    }

    public static boolean isAppUri(Uri uri) {
        // The scheme comparison is exact and case-sensitive, and a Uri with no scheme gives false.
        return "mivorio".equals(uri.getScheme());
    }

    // host and path of a URL ("example.com/a"), or the part after the scheme ("+15550100")
    public static String describe(Uri uri) {
        String text;
        // Hierarchical URLs use host and path, opaque ones such as tel: use their scheme-specific
        // part, and the whole string is the last resort.
        if (uri.getHost() != null) {
            text = uri.getHost() + (uri.getPath() != null ? uri.getPath() : "");
        } else if (uri.getSchemeSpecificPart() != null) {
            text = uri.getSchemeSpecificPart();
        } else {
            text = uri.toString();
        }
        return formatForDisplay(text);
    }

    // the dial number with separators dropped: "tel:+1 555-0100" gives "tel:+15550100"
    public static Uri toPhoneUri(Uri uri) {
        // normalizeNumber keeps the digits and a leading plus, and turns keypad letters into their
        // digits.
        return Uri.parse("tel:" + PhoneNumberUtils.normalizeNumber(uri.getSchemeSpecificPart()));
    }

    // pages of the app itself (assets, blank and inline pages)
    public static boolean isInternal(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme)
                || "javascript".equals(scheme);
    }

    // trimmed, and cut with an ellipsis past MAX_DISPLAY_LENGTH characters
    public static String formatForDisplay(String text) {
        String trimmed = text.trim();
        if (trimmed.length() <= MAX_DISPLAY_LENGTH) {
            return trimmed;
        }
        // A 75-character text keeps its first 59 characters plus one ellipsis, 60 characters in
        // all.
        return trimmed.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
