/*
 * Runs FzcKeySet against EdgeAuthorityStub over HTTPS on loopback. One server started for the
 * whole class serves a two-key JWKS. The tests cover loading by authority, deferred loading
 * through fromPublicVerificationSource, and a base path the server does not serve. A last test
 * checks that a rejected oversized response leaves the server able to answer the next request.
 */
package io.norveto.edge.verifier;

import static io.norveto.edge.verifier.FzcKeySetTest.assertFailure;
import static io.norveto.edge.verifier.FzcTestDocuments.jwk;
import static io.norveto.edge.verifier.FzcTestDocuments.jwks;
import static io.norveto.edge.verifier.FzcTestDocuments.newKey;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.time.Duration;
import java.util.Optional;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.EdgeAuthorityStub;

/// Fetches over real HTTPS from the edge authority stand-in in stubs/.
class FzcKeySetTrustedAuthorityTest {
    private static final PublicKey KEY = newKey();
    private static final PublicKey OTHER_KEY = newKey();
    private static EdgeAuthorityStub authority;

    @BeforeAll
    static void startAuthority(@TempDir Path directory) throws Exception {
        Path jwksFile = Files.writeString(directory.resolve("jwks.json"),
                jwks(jwk("edge-signer-v1", KEY), jwk("edge-signer-v2", OTHER_KEY)));
        // Port 0 takes any free port, and the JWKS file is read once inside start.
        authority = EdgeAuthorityStub.start(0, jwksFile);
    }

    @AfterAll
    static void stopAuthority() {
        authority.close();
    }

    @Test
    void loadsKeysFromTrustedAuthority() {
        FzcKeySet keySet = FzcKeySet.fromTrustedPublicAuthority(authority.baseUri());

        assertEquals(Optional.of(KEY), keySet.publicKey("edge-signer-v1", "EdDSA"));
        assertEquals(Optional.of(OTHER_KEY), keySet.publicKey("edge-signer-v2", "EdDSA"));
    }

    @Test
    void deferredSetFetchesOnFirstLookup() {
        // A null file leaves the authority string to decide, giving a deferred set that fetches on
        // this first lookup.
        FzcKeySet keySet = FzcKeySet.fromPublicVerificationSource(null, authority.baseUri().toString());

        assertEquals(Optional.of(KEY), keySet.publicKey("edge-signer-v1", "EdDSA"));
    }

    @Test
    void pathTheAuthorityDoesNotServeIsInvalidDiscovery() {
        // The issuer derived from this base puts /elsewhere before /_fzc-edge, which the server
        // answers with 404.
        URI elsewhere = URI.create(authority.baseUri() + "/elsewhere");

        assertFailure(FzcVerificationFailure.INVALID_DISCOVERY, () -> FzcKeySet.fromTrustedPublicAuthority(elsewhere));
    }

    @Test
    void rejectedResponseReleasesItsConnection(@TempDir Path directory) throws Exception {
        // Far more than the socket buffers hold, so the stand-in's one thread stays blocked writing
        // it until the client closes the rejected body.
        Path oversized = Files.write(directory.resolve("oversized.json"), new byte[4 << 20]);
        // This server answers the JWKS path with 4 MiB of zero bytes.
        EdgeAuthorityStub oversizedAuthority = EdgeAuthorityStub.start(0, oversized);
        assertFailure(FzcVerificationFailure.INVALID_DISCOVERY, () -> FzcKeySet.fromTrustedPublicAuthority(oversizedAuthority.baseUri()));

        HttpRequest discovery = HttpRequest.newBuilder(FzcKeySet.defaultDiscoveryUri(oversizedAuthority.baseUri()))
                .timeout(Duration.ofSeconds(2)).build();
        // This gets 200 only if the rejected body was closed and the server's thread is free;
        // otherwise the request stays blocked until its 2-second timeout.
        assertEquals(200, HttpClient.newHttpClient().send(discovery, HttpResponse.BodyHandlers.discarding()).statusCode());
        oversizedAuthority.close();
    }
}
