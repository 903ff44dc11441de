/*
 * Tests how FzcKeySet builds a key set from a JWKS file, a JWKS string, or supplied discovery and
 * JWKS documents, and how it derives pinned edge locations from a public authority. Valid
 * documents come from FzcTestDocuments, and each negative case alters one piece of that text, so
 * every row names one rule the loader enforces. Failures are checked by their
 * FzcVerificationFailure: INVALID_KEY_SET for key material and INVALID_DISCOVERY for discovery and
 * authorities.
 */
package io.norveto.edge.verifier;

import static io.norveto.edge.verifier.FzcTestDocuments.AUTHORITY;
import static io.norveto.edge.verifier.FzcTestDocuments.discovery;
import static io.norveto.edge.verifier.FzcTestDocuments.jwk;
import static io.norveto.edge.verifier.FzcTestDocuments.jwks;
import static io.norveto.edge.verifier.FzcTestDocuments.newKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Optional;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class FzcKeySetTest {
    private static final PublicKey KEY = newKey();
    private static final PublicKey OTHER_KEY = newKey();
    private static final String JWKS = jwks(jwk("edge-signer-v1", KEY), jwk("edge-signer-v2", OTHER_KEY));

    @TempDir
    Path directory;

    /**
     * Shared with the refresh, replay-guard and HTTPS tests. It requires a
     * FzcVerificationException and compares its failure, not its message.
     */
    static void assertFailure(FzcVerificationFailure expected, Executable executable) {
        assertEquals(expected, assertThrows(FzcVerificationException.class, executable).failure());
    }

    @Test
    void loadsKeysFromJwksFile() throws IOException {
        Path file = Files.writeString(directory.resolve("jwks.json"), JWKS);

        FzcKeySet keySet = FzcKeySet.fromFile(file);

        assertEquals(Optional.of(KEY), keySet.publicKey("edge-signer-v1", "EdDSA"));
        assertEquals(Optional.of(OTHER_KEY), keySet.publicKey("edge-signer-v2", "EdDSA"));
        assertEquals(Optional.empty(), keySet.publicKey("edge-signer-v3", "EdDSA"));
    }

    @Test
    void rejectsOversizedOrUnreadableFile() throws IOException {
        // The JWKS text plus 64 KiB of trailing spaces, rejected for its size even though the JSON
        // itself is valid.
        Path oversized = Files.writeString(directory.resolve("big.json"), JWKS + " ".repeat(64 * 1024));

        assertFailure(FzcVerificationFailure.INVALID_KEY_SET, () -> FzcKeySet.fromFile(oversized));
        // A missing file also maps to INVALID_KEY_SET rather than an I/O exception.
        assertFailure(FzcVerificationFailure.INVALID_KEY_SET, () -> FzcKeySet.fromFile(directory.resolve("missing.json")));
    }

    @Test
    void loadsKeysFromJsonOnlyForEdDsa() {
        FzcKeySet keySet = FzcKeySet.fromJson(JWKS);

        assertEquals(Optional.of(OTHER_KEY), keySet.publicKey("edge-signer-v2", "EdDSA"));
        // A key is returned only for EdDSA; the same kid asked for under ES256 yields empty.
        assertEquals(Optional.empty(), keySet.publicKey("edge-signer-v2", "ES256"));
        assertEquals(Optional.empty(), FzcKeySet.empty().publicKey("edge-signer-v1", "EdDSA"));
    }

    /**
     * Rows, in order: an unknown top-level member, a top-level array, a private d member, kty EC,
     * a sign operation, RETIRED status, kid edge-signer-v0, a padding = at the end of x, and a *
     * at the start of x.
     */
    @ParameterizedTest
    @CsvSource(delimiterString = " => ", value = {
        "{\"keys\" => {\"extra\":1,\"keys\"",
        "{\"keys\" => [{\"keys\"",
        "\"status\":\"ACTIVE\" => \"status\":\"ACTIVE\",\"d\":\"AAAA\"",
        "\"kty\":\"OKP\" => \"kty\":\"EC\"",
        "[\"verify\"] => [\"verify\",\"sign\"]",
        "ACTIVE => RETIRED",
        "edge-signer-v1 => edge-signer-v0",
        "\",\"status\" => =\",\"status\"",
        "\"x\":\" => \"x\":\"*",
    })
    void rejectsMalformedDocumentOrKey(String target, String replacement) {
        String document = jwks(jwk("edge-signer-v1", KEY)).replace(target, replacement);

        assertFailure(FzcVerificationFailure.INVALID_KEY_SET, () -> FzcKeySet.fromJson(document));
    }

    @Test
    void rejectsKeyCountOutsideOneToEightDuplicatesAndAnyBadKey() {
        // Nine distinct keys, one past the eight the test name allows; jwks() with no arguments
        // gives the empty case.
        String nineKeys = jwks(IntStream.rangeClosed(1, 9)
                .mapToObj(generation -> jwk("edge-signer-v" + generation, newKey())).toArray(String[]::new));

        assertFailure(FzcVerificationFailure.INVALID_KEY_SET, () -> FzcKeySet.fromJson(jwks()));
        assertFailure(FzcVerificationFailure.INVALID_KEY_SET, () -> FzcKeySet.fromJson(nineKeys));
        assertFailure(FzcVerificationFailure.INVALID_KEY_SET,
                () -> FzcKeySet.fromJson(jwks(jwk("edge-signer-v1", KEY), jwk("edge-signer-v1", OTHER_KEY))));
        // Two kids sharing one public key are refused just as two keys sharing one kid are.
        assertFailure(FzcVerificationFailure.INVALID_KEY_SET,
                () -> FzcKeySet.fromJson(jwks(jwk("edge-signer-v1", KEY), jwk("edge-signer-v2", KEY))));
        // One bad key, here with use enc, rejects the whole set instead of being skipped.
        assertFailure(FzcVerificationFailure.INVALID_KEY_SET,
                () -> FzcKeySet.fromJson(jwks(jwk("edge-signer-v1", KEY), jwk("edge-signer-v2", OTHER_KEY).replace("\"sig\"", "\"enc\""))));
    }

    @Test
    void loadsKeysFromSuppliedDiscoveryDocuments() {
        // The discovery has an uppercase host and a trailing slash after _fzc-edge, and the
        // authority has a doubled trailing slash. Loading still succeeds, so host case and
        // trailing slashes are normalized before the comparison.
        String discovery = discovery(URI.create("https://EDGE.example.com")).replace("/_fzc-edge\"", "/_fzc-edge/\"");

        FzcKeySet keySet = FzcKeySet.fromDiscoveryDocuments(URI.create("https://edge.example.com//"), discovery, JWKS);

        assertEquals(Optional.of(KEY), keySet.publicKey("edge-signer-v1", "EdDSA"));
    }

    /**
     * Rows, in order: an unknown member, an array in place of the object, another issuer host,
     * another JWKS file name, contract v2, and renamed context or signature headers. Then
     * signatureMaterial ending in raw, ES256 only, and cacheMaxAgeSeconds of 0 and of 3601.
     */
    @ParameterizedTest
    @CsvSource(delimiterString = " => ", value = {
        "\"issuer\" => \"extra\":1,\"issuer\"",
        "{ => [",
        "edge.example.com/_fzc-edge\" => other.example.com/_fzc-edge\"",
        "jwks.json => keys.json",
        "\"fzc-origin-context.v1\" => \"fzc-origin-context.v2\"",
        "\"FZC\" => \"X-FZC\"",
        "\"FZC-Sig\" => \"X-FZC-Sig\"",
        "raw-fzc => raw",
        "[\"EdDSA\"] => [\"ES256\"]",
        "] => ],\"cacheMaxAgeSeconds\":0",
        "] => ],\"cacheMaxAgeSeconds\":3601",
    })
    void rejectsDiscoveryThatBreaksTheContract(String target, String replacement) {
        String discovery = discovery(AUTHORITY).replace(target, replacement);

        assertFailure(FzcVerificationFailure.INVALID_DISCOVERY,
                () -> FzcKeySet.fromDiscoveryDocuments(AUTHORITY, discovery, JWKS));
    }

    @Test
    void picksFileBeforeAuthorityAndRequiresOne() throws IOException {
        Path file = Files.writeString(directory.resolve("jwks.json"), JWKS);

        // The file path is trimmed and takes precedence, so the unparseable authority string is
        // never used.
        FzcKeySet fromFile = FzcKeySet.fromPublicVerificationSource(" " + file + " ", "not a uri");

        assertEquals(Optional.of(KEY), fromFile.publicKey("edge-signer-v1", "EdDSA"));
        // A blank file falls through to the deferred authority, which rejects plain HTTP at once.
        assertFailure(FzcVerificationFailure.INVALID_DISCOVERY,
                () -> FzcKeySet.fromPublicVerificationSource(" ", "http://edge.example.com"));
        // With neither a file nor an authority, the failure is IllegalStateException, not a
        // verification failure.
        assertThrows(IllegalStateException.class, () -> FzcKeySet.fromPublicVerificationSource(null, " "));
    }

    /**
     * The host is lowercased and an explicit port is kept. An authority already ending in
     * /_fzc-edge with extra slashes yields the same issuer without a doubled segment. The
     * discovery and JWKS URIs are fixed suffixes of the issuer.
     */
    @ParameterizedTest
    @CsvSource({
        "https://Edge.Example.COM, https://edge.example.com/_fzc-edge",
        "https://edge.example.com:8443/, https://edge.example.com:8443/_fzc-edge",
        "https://edge.example.com/_fzc-edge//, https://edge.example.com/_fzc-edge",
    })
    void derivesPinnedEdgeLocations(String authority, String issuer) {
        URI publicAuthority = URI.create(authority);

        assertEquals(URI.create(issuer), FzcKeySet.defaultEdgeIssuer(publicAuthority));
        assertEquals(URI.create(issuer + "/.well-known/fzc-origin-context"), FzcKeySet.defaultDiscoveryUri(publicAuthority));
        assertEquals(URI.create(issuer + "/.well-known/fzc-origin-context/jwks.json"), FzcKeySet.defaultJwksUri(publicAuthority));
    }

    /**
     * Only a bare https origin passes. Plain http, user info, a query, a fragment or a missing
     * host each fail.
     */
    @ParameterizedTest
    @CsvSource({
        "http://edge.example.com",
        "https://user@edge.example.com",
        "https://edge.example.com?a=b",
        "https://edge.example.com#top",
        "https:///path",
    })
    void rejectsAuthorityThatIsNotAPinnedHttpsOrigin(String authority) {
        assertFailure(FzcVerificationFailure.INVALID_DISCOVERY, () -> FzcKeySet.defaultEdgeIssuer(URI.create(authority)));
    }
}
