package io.norveto.edge.verifier;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;

/// Keys and documents that the key-set tests load.
final class FzcTestDocuments {
    static final URI AUTHORITY = URI.create("https://edge.example.com");

    private FzcTestDocuments() {
    }

    static PublicKey newKey() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /// A JWK's x is the raw key: the last 32 bytes of its X.509 encoding, base64url without padding.
    static String jwk(String kid, PublicKey key) {
        byte[] encoded = key.getEncoded();
        String x = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
        return """
                {"kid":"%s","kty":"OKP","crv":"Ed25519","alg":"EdDSA","use":"sig","key_ops":["verify"],\
                "x":"%s","status":"ACTIVE"}""".formatted(kid, x);
    }

    static String jwks(String... keys) {
        return "{\"keys\":[" + String.join(",", keys) + "]}";
    }

    /// Discovery for the authority, without cacheMaxAgeSeconds so that the 300-second default applies.
    static String discovery(URI authority) {
        return """
                {"issuer":"%1$s/_fzc-edge","jwks_uri":"%1$s/_fzc-edge/.well-known/fzc-origin-context/jwks.json",\
                "contractVersion":"fzc-origin-context.v1","contextHeader":"FZC","signatureHeader":"FZC-Sig",\
                "signatureMaterial":"METHOD|path|query|raw-fzc","supportedAlgorithms":["EdDSA"]}""".formatted(authority);
    }
}
