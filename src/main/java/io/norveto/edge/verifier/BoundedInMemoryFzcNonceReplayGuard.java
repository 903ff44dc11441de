/*
 * Records each key id and nonce pair until its expiry instant and rejects any reuse of a pair
 * still on record. Each call first purges reservations whose expiry is at or before `now`, then
 * checks for a duplicate, then checks capacity, and only then stores the new pair. The map answers
 * duplicate lookups, while the priority queue orders the same entries by expiry so purging stops
 * at the first unexpired one. Both structures are shared state guarded by the instance lock of the
 * synchronized method.
 */
package io.norveto.edge.verifier;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/// Bounded in-memory replay guard.
///
/// Expired reservations are removed before lookup. The capacity bounds reservations that have not yet expired.
public final class BoundedInMemoryFzcNonceReplayGuard implements FzcNonceReplayGuard {
    private final int maxEntries;
    /**
     * Maps each recorded pair to the expiry it was stored with.
     */
    private final Map<ReplayKey, Instant> seen = new HashMap<>();
    /**
     * Min-heap on expiry, holding one element per stored pair.
     */
    private final PriorityQueue<Expiry> expirations = new PriorityQueue<>();

    public BoundedInMemoryFzcNonceReplayGuard(int maxEntries) {
        if (maxEntries < 1) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }
        this.maxEntries = maxEntries;
    }

    @Override
    public synchronized void rememberOrReject(
            String keyId,
            String nonce,
            Instant now,
            Instant expiresAt
    ) {
        // Purging before the lookup lets a nonce whose reservation has lapsed be accepted again.
        removeExpired(now);
        ReplayKey replayKey = new ReplayKey(keyId, nonce);
        Instant previous = seen.get(replayKey);
        if (previous != null) {
            throw new FzcVerificationException(FzcVerificationFailure.REPLAYED_NONCE, "FZC nonce was already used");
        }
        // Only unexpired reservations count here; with maxEntries 1, a second distinct nonce is
        // rejected until the first one's expiry passes.
        if (seen.size() >= maxEntries) {
            throw new FzcVerificationException(
                    FzcVerificationFailure.REPLAY_GUARD_CAPACITY,
                    "FZC replay guard capacity is exhausted"
            );
        }
        seen.put(replayKey, expiresAt);
        expirations.add(new Expiry(replayKey, expiresAt));
    }

    private void removeExpired(Instant now) {
        // An entry expiring exactly at `now` is purged, because `isAfter` is false for equal
        // instants.
        while (!expirations.isEmpty() && !expirations.peek().expiresAt().isAfter(now)) {
            Expiry expiry = expirations.remove();
            // The two-argument remove deletes the entry only while it still maps to this expiry.
            seen.remove(expiry.key(), expiry.expiresAt());
        }
    }

    private record ReplayKey(String keyId, String nonce) {
    }

    private record Expiry(ReplayKey key, Instant expiresAt) implements Comparable<Expiry> {
        @Override
        public int compareTo(Expiry other) {
            return expiresAt.compareTo(other.expiresAt);
        }
    }
}
