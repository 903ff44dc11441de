/*
 * Checks FzcHeaderLookup.fromMap. Header names merge regardless of case, null names and null value
 * lists drop out, and a null map reads as empty. Returned lists neither follow later changes to
 * the source nor accept changes.
 */
package io.norveto.edge.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class FzcHeaderLookupTest {
    @Test
    void mergesNamesCaseInsensitivelyAndSkipsNulls() {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("FZC", List.of("a"));
        headers.put("fzc", List.of("b"));
        headers.put(null, List.of("c"));
        headers.put("FZC-Sig", null);

        FzcHeaderLookup lookup = FzcHeaderLookup.fromMap(headers);

        // The merged order follows HashMap iteration, so values are sorted before comparing.
        assertEquals(List.of("a", "b"), lookup.values("Fzc").stream().sorted().toList());
        assertEquals(List.of(), lookup.values("FZC-Sig"));
        assertEquals(List.of(), FzcHeaderLookup.fromMap(null).values("FZC"));
    }

    @Test
    void returnedValuesCannotChangeStoredValues() {
        List<String> values = new ArrayList<>(List.of("a"));
        FzcHeaderLookup lookup = FzcHeaderLookup.fromMap(Map.of("Host", values));
        // Changing the source list after fromMap must not reach the values the lookup hands back.
        values.add("changed");

        assertThrows(UnsupportedOperationException.class, () -> lookup.values("host").add("b"));
        assertEquals(List.of("a"), lookup.values("HOST"));
    }
}
