/*
 * Drives a deferred FzcKeySet with a hand-moved clock and an in-memory fetcher that counts its
 * calls, to pin its fetch timing. Nothing is fetched at construction, and a successful load costs
 * two fetches. A loaded set is reused for 300 seconds. A lookup for an unknown key ID reloads no
 * sooner than five seconds after the last success. Failed reloads throw, then back off from 1
 * second, doubling up to 60.
 */
package io.norveto.edge.verifier;

import static io.norveto.edge.verifier.FzcKeySetTest.assertFailure;
import static io.norveto.edge.verifier.FzcTestDocuments.AUTHORITY;
import static io.norveto.edge.verifier.FzcTestDocuments.discovery;
import static io.norveto.edge.verifier.FzcTestDocuments.jwk;
import static io.norveto.edge.verifier.FzcTestDocuments.jwks;
import static io.norveto.edge.verifier.FzcTestDocuments.newKey;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.security.PublicKey;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class FzcKeySetRefreshTest {
    private static final PublicKey KEY = newKey();
    private static final PublicKey ROTATED_KEY = newKey();

    private final MutableClock clock = new MutableClock();
    private final Map<URI, String> served = new HashMap<>();
    /**
     * Counts every fetcher call: a successful load adds two, and each failed attempt in the
     * backoff test adds one.
     */
    private int fetches;
    private final FzcKeySet.FzcDocumentFetcher fetcher = uri -> {
        fetches++;
        String document = served.get(uri);
        if (document == null) {
            // An unserved URI throws a verification failure, so publicKey surfaces it as
            // INVALID_DISCOVERY.
            throw new FzcVerificationException(FzcVerificationFailure.INVALID_DISCOVERY, "not served");
        }
        return document;
    };

    private void serve(String jwks) {
        // Keys both documents by the URIs FzcKeySet derives for AUTHORITY, so a load finds them
        // without any network.
        served.put(FzcKeySet.defaultDiscoveryUri(AUTHORITY), discovery(AUTHORITY));
        served.put(FzcKeySet.defaultJwksUri(AUTHORITY), jwks);
    }

    /// A deferred set whose first lookup has fetched edge-signer-v1.
    private FzcKeySet loadedKeySet() {
        serve(jwks(jwk("edge-signer-v1", KEY)));
        FzcKeySet keySet = FzcKeySet.fromDeferredTrustedPublicAuthority(AUTHORITY, fetcher, clock);
        // This lookup makes the initial load, leaving fetches at 2 for the test that follows.
        keySet.publicKey("edge-signer-v1", "EdDSA");
        return keySet;
    }

    @Test
    void deferredAuthorityFetchesNothingUntilFirstLookup() {
        // Plain HTTP is refused at construction even though fetching is deferred, while HTTPS
        // constructs without fetching.
        assertFailure(FzcVerificationFailure.INVALID_DISCOVERY,
                () -> FzcKeySet.fromDeferredTrustedPublicAuthority(URI.create("http://edge.example.com")));
        FzcKeySet.fromDeferredTrustedPublicAuthority(URI.create("https://edge.example.com"));
        serve(jwks(jwk("edge-signer-v1", KEY)));

        FzcKeySet keySet = FzcKeySet.fromDeferredTrustedPublicAuthority(AUTHORITY, fetcher, clock);

        assertEquals(0, fetches);
        assertEquals(Optional.of(KEY), keySet.publicKey("edge-signer-v1", "EdDSA"));
        assertEquals(2, fetches);
    }

    @Test
    void cachesForDefaultMaxAgeThenRefetches() {
        FzcKeySet keySet = loadedKeySet();
        serve(jwks(jwk("edge-signer-v2", ROTATED_KEY)));

        // At 299 seconds the cached set is still used, even though the served JWKS has already
        // rotated.
        clock.advance(Duration.ofSeconds(299));
        assertEquals(Optional.of(KEY), keySet.publicKey("edge-signer-v1", "EdDSA"));
        assertEquals(2, fetches);

        // At 300 seconds the cache is stale. The next lookup reloads and finds edge-signer-v1
        // gone, and the v2 lookup reuses that load, so fetches go from 2 to 4.
        clock.advance(Duration.ofSeconds(1));
        assertEquals(Optional.empty(), keySet.publicKey("edge-signer-v1", "EdDSA"));
        assertEquals(Optional.of(ROTATED_KEY), keySet.publicKey("edge-signer-v2", "EdDSA"));
        assertEquals(4, fetches);
    }

    @Test
    void unknownKeyRefreshesAtMostEveryFiveSecondsAfterSuccess() {
        FzcKeySet keySet = loadedKeySet();
        serve(jwks(jwk("edge-signer-v1", KEY), jwk("edge-signer-v2", ROTATED_KEY)));

        // At 4,999 ms after the last success, an unknown key ID returns empty without fetching; at
        // 5,000 ms it triggers one reload.
        clock.advance(Duration.ofMillis(4_999));
        assertEquals(Optional.empty(), keySet.publicKey("edge-signer-v2", "EdDSA"));
        assertEquals(2, fetches);

        clock.advance(Duration.ofMillis(1));
        assertEquals(Optional.of(ROTATED_KEY), keySet.publicKey("edge-signer-v2", "EdDSA"));
        assertEquals(4, fetches);
    }

    @Test
    void failedRefreshThrowsAndBacksOffDoublingUpToSixtySeconds() {
        FzcKeySet keySet = loadedKeySet();
        served.clear();

        // After expiry the first reload fails, and the lookup throws instead of falling back to
        // the old key.
        clock.advance(Duration.ofSeconds(300));
        assertFailure(FzcVerificationFailure.INVALID_DISCOVERY, () -> keySet.publicKey("edge-signer-v1", "EdDSA"));

        // Each delay is the wait after the previous failure. Just before it, lookups return empty
        // without fetching; at it, one fetch is made and fails. The delays run 1, 2, 4 and so on,
        // and stay at 60.
        for (long delay : new long[] {1, 2, 4, 8, 16, 32, 60, 60}) {
            int fetchesBefore = fetches;
            clock.advance(Duration.ofSeconds(delay).minusMillis(1));
            assertEquals(Optional.empty(), keySet.publicKey("edge-signer-v1", "EdDSA"));
            assertEquals(fetchesBefore, fetches);

            clock.advance(Duration.ofMillis(1));
            assertFailure(FzcVerificationFailure.INVALID_DISCOVERY, () -> keySet.publicKey("edge-signer-v1", "EdDSA"));
            assertEquals(fetchesBefore + 1, fetches);
        }

        serve(jwks(jwk("edge-signer-v1", KEY)));
        // The next retry falls 60 seconds after the last failure, and once the documents are
        // served again it restores the key.
        clock.advance(Duration.ofSeconds(60));
        assertEquals(Optional.of(KEY), keySet.publicKey("edge-signer-v1", "EdDSA"));
    }

    /// A clock the test moves by hand, so cache ages and backoffs are exact.
    private static final class MutableClock extends Clock {
        /**
         * Starts at a fixed instant that only advance moves, so every cache age and backoff
         * boundary is exact to the millisecond.
         */
        private Instant now = Instant.parse("2026-01-01T00:00:00Z");

        void advance(Duration duration) {
            now = now.plus(duration);
        }

        @Override
        public Instant instant() {
            return now;
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // Hands back the same clock for any zone, so a zone change cannot split time between
            // two clocks.
            return this;
        }
    }
}
