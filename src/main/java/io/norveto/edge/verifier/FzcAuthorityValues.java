/*
 * Canonicalizes authority strings: `normalize` turns null into empty, trims, lowercases in the
 * root locale and strips every trailing dot. `requireNormalized` applies that, then rejects blank
 * results, results over 253 characters, and any control, space, non-ASCII, quote, comma or
 * backslash character.
 */
package io.norveto.edge.verifier;

import java.util.Locale;

final class FzcAuthorityValues {
    static final int MAX_LENGTH = 253;

    private FzcAuthorityValues() {
    }

    static String requireNormalized(String authority) {
        String normalized = normalize(authority);
        // Example: " Example.COM. " becomes "example.com" and passes, while null becomes empty and
        // fails as blank.
        if (normalized.isBlank()
                || normalized.length() > MAX_LENGTH
                || normalized.chars().anyMatch(ch -> ch <= 0x20
                                                     || ch >= 0x7f
                                                     || ch == '"'
                                                     || ch == ','
                                                     || ch == '\\')) {
            throw new IllegalArgumentException("FZC authority is invalid");
        }
        return normalized;
    }

    static String normalize(String authority) {
        if (authority == null) {
            return "";
        }
        String normalized = authority.trim().toLowerCase(Locale.ROOT);
        // Looping strips repeated dots, so "a.." becomes "a" and an all-dot input ends empty.
        while (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
