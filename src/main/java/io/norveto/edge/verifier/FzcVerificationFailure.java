package io.norveto.edge.verifier;

/// Names why FZC material was rejected, so a caller can tell the failures apart.
public enum FzcVerificationFailure {
    /// A JWKS document or file failed to load or validate.
    INVALID_KEY_SET,

    /// Discovery material failed to fetch, or did not match the pinned authority and contract.
    INVALID_DISCOVERY,

    /// The key ID and nonce pair was already remembered.
    REPLAYED_NONCE,

    /// The replay guard holds as many unexpired reservations as it may.
    REPLAY_GUARD_CAPACITY
}
