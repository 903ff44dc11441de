/*
 * Exercises BoundedInMemoryFzcNonceReplayGuard through the FzcNonceReplayGuard interface. A
 * reservation is keyed by key ID and nonce together, and one that expires exactly at the current
 * instant stops counting. A full guard reports a replay before it reports capacity.
 */
package io.norveto.edge.verifier;

import static io.norveto.edge.verifier.FzcKeySetTest.assertFailure;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import org.junit.jupiter.api.Test;

class BoundedInMemoryFzcNonceReplayGuardTest {
    private static final Instant NOW = Instant.parse("2026-01-01T00:00:00Z");
    private static final Instant LATER = NOW.plusSeconds(60);

    @Test
    void rejectsReplayedNonceForSameKey() {
        FzcNonceReplayGuard guard = new BoundedInMemoryFzcNonceReplayGuard(10);
        guard.rememberOrReject("edge-signer-v1", "nonce-1", NOW, LATER);
        // The same nonce under another key ID is a separate reservation, so only edge-signer-v1
        // sees the replay below.
        guard.rememberOrReject("edge-signer-v2", "nonce-1", NOW, LATER);

        assertFailure(FzcVerificationFailure.REPLAYED_NONCE,
                () -> guard.rememberOrReject("edge-signer-v1", "nonce-1", NOW, LATER));
    }

    @Test
    void reservationExpiringAtNowIsPurgedAndFreesCapacity() {
        FzcNonceReplayGuard guard = new BoundedInMemoryFzcNonceReplayGuard(1);
        guard.rememberOrReject("edge-signer-v1", "nonce-1", NOW, LATER);

        // With capacity 1, this call at LATER succeeds only if the reservation ending at LATER is
        // purged before the replay and capacity checks.
        guard.rememberOrReject("edge-signer-v1", "nonce-1", LATER, LATER.plusSeconds(60));
    }

    @Test
    void fullGuardRejectsNewNonceButReportsReplayFirst() {
        FzcNonceReplayGuard guard = new BoundedInMemoryFzcNonceReplayGuard(1);
        guard.rememberOrReject("edge-signer-v1", "nonce-1", NOW, LATER);

        assertFailure(FzcVerificationFailure.REPLAY_GUARD_CAPACITY,
                () -> guard.rememberOrReject("edge-signer-v1", "nonce-2", NOW, LATER));
        // nonce-1 is still held, so the replay check wins over the capacity check that just failed
        // for nonce-2.
        assertFailure(FzcVerificationFailure.REPLAYED_NONCE,
                () -> guard.rememberOrReject("edge-signer-v1", "nonce-1", NOW, LATER));
        // A capacity of zero is refused when the guard is built, not on first use.
        assertThrows(IllegalArgumentException.class, () -> new BoundedInMemoryFzcNonceReplayGuard(0));
    }
}
