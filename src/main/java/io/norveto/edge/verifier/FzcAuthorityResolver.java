package io.norveto.edge.verifier;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/// Converts unverified authority facts into an expected authority and its state, or empty when none matches.
///
/// @param <T> application authority-state type
@FunctionalInterface
public interface FzcAuthorityResolver<T> {
    Optional<FzcAuthorityResolution<T>> resolve(FzcUnverifiedAuthority authority);

    /// Builds a resolver for host authorities from an exact lookup of the normalized authority.
    ///
    /// The expected authority is taken from the looked-up state via `authorityExtractor`.
    static <T> FzcAuthorityResolver<T> forHosts(
            Function<String, Optional<T>> exactLookup,
            Function<T, String> authorityExtractor
    ) {
        return forKind(FzcAuthorityKind.HOST, exactLookup, authorityExtractor);
    }

    /// Same as [#forHosts(Function, Function)] for literal IP authorities.
    static <T> FzcAuthorityResolver<T> forIps(
            Function<String, Optional<T>> exactLookup,
            Function<T, String> authorityExtractor
    ) {
        return forKind(FzcAuthorityKind.IP, exactLookup, authorityExtractor);
    }

    private static <T> FzcAuthorityResolver<T> forKind(
            FzcAuthorityKind kind,
            Function<String, Optional<T>> exactLookup,
            Function<T, String> authorityExtractor
    ) {
        // Null arguments fail when the resolver is built, not on the first resolve.
        Objects.requireNonNull(exactLookup, "exactLookup");
        Objects.requireNonNull(authorityExtractor, "authorityExtractor");
        // A candidate of the other kind yields empty without calling the lookup.
        return candidate -> {
            if (candidate.kind() != kind) {
                return Optional.empty();
            }
            // The lookup must return Optional.empty() rather than null for a miss. A null result
            // throws NullPointerException.
            Optional<T> state = Objects.requireNonNull(
                    exactLookup.apply(candidate.normalizedAuthority()),
                    "exactLookup result"
            );
            // The expected authority comes from the found state, not from the candidate. An
            // invalid extracted value throws IllegalArgumentException here.
            return state.map(value -> new FzcAuthorityResolution<>(
                    new FzcExpectedAuthority(authorityExtractor.apply(value), kind),
                    value
            ));
        };
    }
}
