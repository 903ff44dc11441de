package io.norveto.edge.verifier;

import java.util.Objects;

/// Expected authority paired with the application state it was resolved to.
///
/// @param expectedAuthority authority the edge is willing to bind credentials to
/// @param authorityState application state selected for the authority
/// @param <T> authority-state type
public record FzcAuthorityResolution<T>(
        FzcExpectedAuthority expectedAuthority,
        T authorityState
) {
    /**
     * Both parts are required. The host and ip factories also throw IllegalArgumentException when
     * the authority fails validation.
     */
    public FzcAuthorityResolution {
        expectedAuthority = Objects.requireNonNull(expectedAuthority, "expectedAuthority");
        authorityState = Objects.requireNonNull(authorityState, "authorityState");
    }

    /**
     * Normalization and validation happen in FzcExpectedAuthority, so " Example.COM. " binds as
     * "example.com".
     */
    public static <T> FzcAuthorityResolution<T> host(String authority, T authorityState) {
        return new FzcAuthorityResolution<>(FzcExpectedAuthority.host(authority), authorityState);
    }

    public static <T> FzcAuthorityResolution<T> ip(String authority, T authorityState) {
        return new FzcAuthorityResolution<>(FzcExpectedAuthority.ip(authority), authorityState);
    }
}
