package io.norveto.edge.verifier;

import java.time.Instant;

/** Remembers token identities and rejects replayed ones. */
public interface FzcNonceReplayGuard {
    /**
     * Nothing is returned, so a replay can only be rejected by throwing.
     */
    void rememberOrReject(String keyId, String nonce, Instant issuedAt, Instant expiresAt);
}
