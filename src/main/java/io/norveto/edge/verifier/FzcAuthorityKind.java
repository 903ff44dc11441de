package io.norveto.edge.verifier;

/// Selects the authority namespace to bind into FZC.
public enum FzcAuthorityKind {
    /// Host name authority.
    HOST,

    /// Literal IP address authority.
    IP
}
