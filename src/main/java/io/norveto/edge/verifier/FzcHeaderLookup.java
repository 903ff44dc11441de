/*
 * Copies a header map into a case-insensitive tree, merging lists whose names differ only in case
 * and skipping null names or null lists, then returns a lookup over that copy.
 */
package io.norveto.edge.verifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/// Case-insensitive lookup for multi-valued HTTP fields.
@FunctionalInterface
public interface FzcHeaderLookup {
    List<String> values(String name);

    static FzcHeaderLookup fromMap(Map<String, ? extends List<String>> headers) {
        TreeMap<String, List<String>> normalized =
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            headers.forEach((name, values) -> {
                if (name == null || values == null) {
                    return;
                }
                // "Accept" and "accept" append into one list, in the source map's iteration order.
                normalized.computeIfAbsent(name, ignored -> new ArrayList<>()).addAll(values);
            });
        }
        return name -> {
            List<String> values = normalized.get(name);
            // Each call returns a fresh unmodifiable copy, so callers cannot change stored values;
            // unknown names give an empty list.
            return values == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(values));
        };
    }
}
