package io.norveto.edge.verifier;

import java.util.Objects;

/// Unchecked failure carrying the [FzcVerificationFailure] that caused it.
///
/// It extends RuntimeException rather than IllegalArgumentException, because FzcKeySet catches
/// IllegalArgumentException while decoding and would otherwise replace the message.
public final class FzcVerificationException extends RuntimeException {
    private final FzcVerificationFailure failure;

    public FzcVerificationException(FzcVerificationFailure failure, String message) {
        super(message);
        this.failure = Objects.requireNonNull(failure, "failure");
    }

    public FzcVerificationFailure failure() {
        return failure;
    }
}
