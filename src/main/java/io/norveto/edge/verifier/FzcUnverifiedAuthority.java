package io.norveto.edge.verifier;

import java.util.Objects;

/// Authority taken from a request before anything has verified it.
///
/// The value is normalized but not validated: an invalid authority simply matches no expected one.
///
/// @param normalizedAuthority authority as the request named it, normalized on construction
/// @param kind authority namespace the request used
public record FzcUnverifiedAuthority(
        String normalizedAuthority,
        FzcAuthorityKind kind
) {
    public FzcUnverifiedAuthority {
        // Normalizing here lets resolvers look up, and FzcExpectedAuthority compare, the value as
        // given.
        normalizedAuthority = FzcAuthorityValues.normalize(normalizedAuthority);
        kind = Objects.requireNonNull(kind, "kind");
    }
}
