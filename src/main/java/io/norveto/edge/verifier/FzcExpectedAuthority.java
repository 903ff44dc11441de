package io.norveto.edge.verifier;

import java.util.Objects;

/// Authority the server expects, normalized and validated on construction.
///
/// It accepts an [FzcUnverifiedAuthority] only when both kind and normalized authority match exactly.
public record FzcExpectedAuthority(
        String normalizedAuthority,
        FzcAuthorityKind kind
) {
    public FzcExpectedAuthority {
        // Storing the normalized form lets accepts use plain equality.
        normalizedAuthority = FzcAuthorityValues.requireNormalized(normalizedAuthority);
        kind = Objects.requireNonNull(kind, "kind");
    }

    public static FzcExpectedAuthority host(String authority) {
        return new FzcExpectedAuthority(authority, FzcAuthorityKind.HOST);
    }

    public static FzcExpectedAuthority ip(String authority) {
        return new FzcExpectedAuthority(authority, FzcAuthorityKind.IP);
    }

    boolean accepts(FzcUnverifiedAuthority authority) {
        // The match is exact, with no wildcard or suffix matching. The candidate's value is
        // compared as given, without normalizing it again.
        return kind == authority.kind()
               && normalizedAuthority.equals(authority.normalizedAuthority());
    }
}
