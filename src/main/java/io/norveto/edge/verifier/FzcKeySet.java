/*
 * Builds a map from key id to Ed25519 public key for verifying signed origin-context tokens. The
 * map is loaded once from a local or caller-supplied JWKS, or loaded lazily from an HTTPS
 * authority. For an authority, a discovery document at a fixed path below it must match every
 * pinned field; only then is the JWKS it names fetched and strictly validated. publicKey is the
 * single lookup, and for authority-backed sets it refreshes under a lock when the discovery cache
 * age has passed or an unknown key id arrives, backing off exponentially after failures. The
 * volatile key map is replaced whole, so readers outside the lock see either the old map or the
 * new one, never a partial one.
 */
package io.norveto.edge.verifier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Set of public keys used to verify <em>Norveto Origin Context</em> tokens.
 *
 * <p>The set accepts the pinned {@code fzc-origin-context.v1} contract (EdDSA / Ed25519). Private JWK fields are
 * rejected.</p>
 *
 * <p>{@link #fromDeferredTrustedPublicAuthority(URI)} can be constructed before the edge authority is reachable.
 * Each refresh fetches the authority's <code>/_fzc-edge</code> discovery document and the matching HTTPS JWKS
 * location. Keys loaded by {@link #fromFile(Path)} and {@link #fromDiscoveryDocuments(URI, String, String)} are never
 * refreshed.</p>
 */
public final class FzcKeySet {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Used both as the connect timeout and as the per-request timeout, so one fetch can take up to
     * about twice this long.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration INITIAL_REFRESH_RETRY_DELAY = Duration.ofSeconds(1);
    private static final Duration MAX_REFRESH_RETRY_DELAY = Duration.ofSeconds(60);
    /**
     * Minimum gap between refreshes triggered by key ids missing from a fresh set, so a stream of
     * unknown ids cannot drive a fetch per request.
     */
    private static final Duration UNKNOWN_KEY_REFRESH_INTERVAL = Duration.ofSeconds(5);
    /**
     * Upper bound on the discovery cacheMaxAgeSeconds value; parseDiscovery rejects anything above
     * it or below 1.
     */
    private static final int MAX_CACHE_AGE_SECONDS = 3_600;
    private static final int MAX_JWKS_KEYS = 8;
    /**
     * 65536 bytes; applies to local JWKS files and to every HTTP response body.
     */
    private static final int MAX_DOCUMENT_BYTES = 64 * 1024;
    /**
     * These four pinned strings must equal the matching discovery fields exactly, or
     * parseDiscovery rejects the document.
     */
    private static final String FZC_CONTRACT_VERSION = "fzc-origin-context.v1";
    private static final String FZC_CONTEXT_HEADER = "FZC";
    private static final String FZC_SIGNATURE_HEADER = "FZC-Sig";
    private static final String FZC_SIGNATURE_MATERIAL = "METHOD|path|query|raw-fzc";
    private static final String EDGE_CONTEXT_PATH = "/_fzc-edge";
    private static final String DISCOVERY_SUFFIX = "/.well-known/fzc-origin-context";
    private static final String JWKS_SUFFIX = "/.well-known/fzc-origin-context/jwks.json";
    /**
     * Prepended to the 32 raw key bytes to form the X.509 encoding that KeyFactory accepts in
     * ed25519PublicKey.
     */
    private static final byte[] ED25519_X509_PREFIX = HexFormat.of().parseHex("302a300506032b6570032100");
    /**
     * Allowlists for assertAllowedFields: any member name outside the matching set rejects the
     * whole document.
     */
    private static final Set<String> JWKS_FIELDS = Set.of("keys");
    private static final Set<String> JWK_FIELDS = Set.of("kid", "kty", "crv", "alg", "use", "key_ops", "x", "status");
    private static final Set<String> DISCOVERY_FIELDS = Set.of(
            "issuer", "jwks_uri", "contractVersion", "contextHeader", "signatureHeader", "signatureMaterial",
            "supportedAlgorithms", "cacheMaxAgeSeconds");
    private static final Set<String> KEY_STATUSES = Set.of("ACTIVE", "VERIFY_ONLY");
    /**
     * Redirects are never followed, so a 3xx answer falls into the non-2xx rejection in
     * fetchHttps.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(HTTP_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * Default fetcher; the package-private factory overloads accept another fetcher and clock in
     * its place.
     */
    private static final FzcDocumentFetcher HTTP_FETCHER = FzcKeySet::fetchHttps;

    private final Object refreshLock = new Object();
    private final RefreshSource refreshSource;
    /**
     * Replaced whole and never mutated, since every assigned map comes from Map.copyOf.
     */
    private volatile Map<String, PublicKey> keys;
    /**
     * Instant.MAX for static sets so refreshDue never fires; Instant.MIN for deferred sets so the
     * first lookup refreshes.
     */
    private volatile Instant refreshAfter;
    private volatile Instant refreshRetryAfter = Instant.MIN;
    private volatile Instant unknownKeyRefreshAfter = Instant.MIN;
    /**
     * Written only inside refreshLock; drives the back-off exponent in scheduleRefreshRetry.
     */
    private volatile int consecutiveRefreshFailures;

    private FzcKeySet(Map<String, PublicKey> keys) {
        // No refresh source, so publicKey answers from this map alone for the object's lifetime.
        this(keys, null, Instant.MAX);
    }

    private FzcKeySet(Map<String, PublicKey> keys, RefreshSource refreshSource, Instant refreshAfter) {
        this.keys = Map.copyOf(keys);
        this.refreshSource = refreshSource;
        this.refreshAfter = refreshAfter;
    }

    /**
     * Loads public verification keys from a local JWKS JSON file.
     */
    public static FzcKeySet fromFile(Path path) {
        try {
            // Checked before reading, so an oversized file is never loaded into memory; a missing
            // file makes Files.size throw IOException and lands in the catch below.
            if (Files.size(path) > MAX_DOCUMENT_BYTES) {
                throw invalidKeySet("FZC JWKS file is too large");
            }
            return fromJson(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new FzcVerificationException(FzcVerificationFailure.INVALID_KEY_SET, "could not read FZC JWKS file");
        }
    }

    /**
     * Loads public verification discovery material from a trusted Norveto Edge public authority.
     */
    public static FzcKeySet fromTrustedPublicAuthority(URI publicAuthority) {
        return fromTrustedPublicAuthority(publicAuthority, HTTP_FETCHER, Clock.systemUTC());
    }

    /**
     * Creates a key source that starts from a trusted Norveto Edge public authority without fetching material during
     * construction. Discovery is deferred until a key lookup triggers a refresh.
     */
    public static FzcKeySet fromDeferredTrustedPublicAuthority(URI publicAuthority) {
        return fromDeferredTrustedPublicAuthority(publicAuthority, HTTP_FETCHER, Clock.systemUTC());
    }

    /**
     * Accepts only the two supported FZC verification sources: local JWKS material and a trusted Norveto Edge public
     * authority. The authority is normalized to the complete pinned <code>/_fzc-edge</code> issuer without duplicating
     * that reserved path.
     */
    public static FzcKeySet fromPublicVerificationSource(String publicJwksFile, String publicAuthority) {
        // A non-blank file path wins even when an authority is also given; both values are trimmed
        // first.
        if (publicJwksFile != null && !publicJwksFile.isBlank()) {
            return fromFile(Path.of(publicJwksFile.trim()));
        }
        if (publicAuthority != null && !publicAuthority.isBlank()) {
            // The deferred form is used, so startup does not depend on the authority being
            // reachable; URI.create throws IllegalArgumentException on malformed text.
            return fromDeferredTrustedPublicAuthority(URI.create(publicAuthority.trim()));
        }
        throw new IllegalStateException("FZC public JWKS file or trusted public authority is required");
    }

    /**
     * Fetches discovery and JWKS immediately, so any fetch or validation failure propagates from
     * construction. The next refresh is due after the advertised cache age; with 300 seconds it is
     * due five minutes after creation.
     */
    static FzcKeySet fromTrustedPublicAuthority(URI publicAuthority, FzcDocumentFetcher fetcher, Clock clock) {
        URI discoveryUri = defaultDiscoveryUri(publicAuthority);
        String discoveryJson = fetcher.fetch(discoveryUri);
        FzcDiscovery discovery = parseDiscovery(publicAuthority, discoveryJson);
        return new FzcKeySet(parseJwks(fetcher.fetch(discovery.jwksUri())),
                new RefreshSource(publicAuthority, fetcher, clock), clock.instant().plusSeconds(discovery.cacheMaxAgeSeconds()));
    }

    static FzcKeySet fromDeferredTrustedPublicAuthority(URI publicAuthority, FzcDocumentFetcher fetcher, Clock clock) {
        URI normalizedAuthority = normalizeTrustedHttpsBase(publicAuthority);
        // Called only for its checks, with the result discarded: a malformed or non-HTTPS
        // authority throws here rather than on the first lookup.
        defaultDiscoveryUri(normalizedAuthority);
        // An empty map with refreshAfter at Instant.MIN makes the first publicKey call go straight
        // to a refresh.
        return new FzcKeySet(Map.of(), new RefreshSource(normalizedAuthority, fetcher, clock), Instant.MIN);
    }

    /**
     * Loads discovery and JWKS documents supplied by the caller. The public authority is the pinned trust boundary
     * used to verify that discovery advertises the deterministic edge issuer and JWKS location before parsing public
     * keys.
     */
    public static FzcKeySet fromDiscoveryDocuments(URI publicAuthority, String discoveryJson, String jwksJson) {
        // Discovery is validated but its cache age is discarded; the result has no refresh source
        // and never refreshes.
        parseDiscovery(publicAuthority, discoveryJson);
        return fromJson(jwksJson);
    }

    /** Returns <code>publicAuthority + /_fzc-edge</code>, without duplicating that path. */
    public static URI defaultEdgeIssuer(URI publicAuthority) {
        URI normalized = normalizeTrustedHttpsBase(publicAuthority);
        return normalized.getPath().endsWith(EDGE_CONTEXT_PATH) ? normalized : appendPath(normalized, EDGE_CONTEXT_PATH);
    }

    /** Returns the deterministic discovery URI for a trusted public authority. */
    public static URI defaultDiscoveryUri(URI publicAuthority) {
        return appendPath(defaultEdgeIssuer(publicAuthority), DISCOVERY_SUFFIX);
    }

    /** Returns the deterministic JWKS URI below the default edge issuer. */
    public static URI defaultJwksUri(URI publicAuthority) {
        return appendPath(defaultEdgeIssuer(publicAuthority), JWKS_SUFFIX);
    }

    /**
     * Loads public verification keys from a JSON object containing a {@code keys} array. Keys must be OKP/Ed25519
     * JWKs with {@code alg=EdDSA}, {@code use=sig}, {@code key_ops=["verify"]}, {@code kty=OKP},
     * {@code crv=Ed25519}, a canonical base64url {@code x} value, a bounded safe {@code kid} ending with the pinned
     * {@code -vN} generation suffix, and one of the pinned public statuses. Duplicate IDs and duplicate public-key
     * material are rejected. The JWKS may contain at most {@value MAX_JWKS_KEYS} bounded public keys.
     */
    public static FzcKeySet fromJson(String input) {
        return new FzcKeySet(parseJwks(input));
    }

    /** Returns a verifier set with no configured keys. */
    public static FzcKeySet empty() {
        // With no keys and no refresh source, every publicKey call returns empty.
        return new FzcKeySet(Map.of());
    }

    /**
     * Returns the key only for algorithm EdDSA. A fresh cached hit is served without locking;
     * otherwise an authority-backed set may refresh under refreshLock. A failed refresh rethrows
     * its exception after scheduling a retry.
     */
    Optional<PublicKey> publicKey(String keyId, String algorithm) {
        if (!"EdDSA".equals(algorithm)) {
            return Optional.empty();
        }
        PublicKey key = keys.get(keyId);
        // Static sets never read a clock; Instant.MIN stands in, and refreshDue is false for them
        // anyway.
        Instant now = refreshSource == null ? Instant.MIN : refreshSource.clock().instant();
        if (key != null && !refreshDue(now)) {
            return Optional.of(key);
        }
        // Only static sets reach here, either with a null key or never at all, so this yields
        // empty for an unknown id.
        if (refreshSource == null) {
            return Optional.ofNullable(key);
        }
        // While a retry delay is pending, the result is empty even for a cached id whose refresh
        // is due. An unknown id within five seconds of the last successful refresh is also
        // answered empty without fetching.
        if (now.isBefore(refreshRetryAfter) || (key == null && now.isBefore(unknownKeyRefreshAfter))) {
            return Optional.empty();
        }
        synchronized (refreshLock) {
            // Checked again under the lock, because another thread may have finished a refresh
            // while this one waited.
            key = keys.get(keyId);
            now = refreshSource.clock().instant();
            if (key != null && !refreshDue(now)) {
                return Optional.of(key);
            }
            if (now.isBefore(refreshRetryAfter) || (key == null && now.isBefore(unknownKeyRefreshAfter))) {
                return Optional.empty();
            }
            try {
                refreshFromTrustedAuthority(now);
                consecutiveRefreshFailures = 0;
                refreshRetryAfter = Instant.MIN;
                // Starts the unknown-key window, so a miss right after this refresh cannot trigger
                // another fetch for five seconds.
                unknownKeyRefreshAfter = now.plus(UNKNOWN_KEY_REFRESH_INTERVAL);
                return Optional.ofNullable(keys.get(keyId));
            } catch (RuntimeException exception) {
                scheduleRefreshRetry(now);
                throw exception;
            }
        }
    }

    private boolean refreshDue(Instant now) {
        return refreshSource != null && !now.isBefore(refreshAfter);
    }

    private void refreshFromTrustedAuthority(Instant now) {
        if (refreshSource == null) {
            return;
        }
        URI discoveryUri = defaultDiscoveryUri(refreshSource.publicAuthority());
        String discoveryJson = refreshSource.fetcher().fetch(discoveryUri);
        FzcDiscovery discovery = parseDiscovery(refreshSource.publicAuthority(), discoveryJson);
        Map<String, PublicKey> refreshedKeys = parseJwks(refreshSource.fetcher().fetch(discovery.jwksUri()));
        // Assigned only after both documents parse fully, so a failure anywhere leaves the
        // previous keys and deadline in place.
        keys = refreshedKeys;
        refreshAfter = now.plusSeconds(discovery.cacheMaxAgeSeconds());
    }

    private void scheduleRefreshRetry(Instant now) {
        // The count is capped at 32 so it cannot grow without bound. The exponent is capped at 6,
        // so the largest shift is 64.
        consecutiveRefreshFailures = Math.min(consecutiveRefreshFailures + 1, 32);
        int exponent = Math.min(consecutiveRefreshFailures - 1, 6);
        // Failures 1, 2, 3 give delays of 1, 2 and 4 seconds; the seventh gives 64 seconds, which
        // the check below lowers to the 60-second maximum.
        Duration delay = INITIAL_REFRESH_RETRY_DELAY.multipliedBy(1L << exponent);
        if (delay.compareTo(MAX_REFRESH_RETRY_DELAY) > 0) {
            delay = MAX_REFRESH_RETRY_DELAY;
        }
        refreshRetryAfter = now.plus(delay);
    }

    private static Map<String, PublicKey> parseJwks(String input) {
        try {
            JsonNode root = OBJECT_MAPPER.readTree(input);
            if (!root.isObject()) {
                throw invalidKeySet("FZC JWKS must be a JSON object");
            }
            assertAllowedFields(root, JWKS_FIELDS, "FZC JWKS");
            JsonNode jwks = root.get("keys");
            // A missing, non-array or empty keys member all fail, so a valid set always holds
            // between 1 and 8 keys.
            if (jwks == null || !jwks.isArray() || jwks.isEmpty()) {
                throw invalidKeySet("FZC JWKS must contain public verification keys");
            }
            if (jwks.size() > MAX_JWKS_KEYS) {
                throw invalidKeySet("FZC JWKS contains too many public verification keys");
            }
            Map<String, PublicKey> keys = new HashMap<>();
            Set<String> publicKeyValues = new HashSet<>();
            for (JsonNode node : jwks) {
                addKey(keys, publicKeyValues, parseKey(node));
            }
            return Map.copyOf(keys);
        } catch (FzcVerificationException exception) {
            throw exception;
        } catch (IOException exception) {
            throw invalidKeySet("invalid FZC JWKS JSON");
        }
    }

    private static ParsedKey parseKey(JsonNode node) {
        if (node == null || !node.isObject()) {
            throw invalidKeySet("FZC JWKS key must be a JSON object");
        }
        assertAllowedFields(node, JWK_FIELDS, "FZC JWKS key");
        // Each field is checked in this order, and the first failure throws, so the error message
        // names the first bad field.
        String keyId = requiredText(node, "kid", "FZC JWKS kid is required", FzcVerificationFailure.INVALID_KEY_SET);
        validateKeyId(keyId);
        requireTextValue(node, "kty", "OKP");
        requireTextValue(node, "crv", "Ed25519");
        requireTextValue(node, "alg", "EdDSA");
        requireTextValue(node, "use", "sig");
        requireKeyOpsVerify(node);
        String status = requiredText(node, "status", "FZC JWKS key status is required", FzcVerificationFailure.INVALID_KEY_SET);
        if (!KEY_STATUSES.contains(status)) {
            throw invalidKeySet("FZC JWKS key status must be ACTIVE or VERIFY_ONLY");
        }
        String x = requiredText(node, "x", "FZC JWKS public key x is required", FzcVerificationFailure.INVALID_KEY_SET);
        // The original x text is kept next to the decoded key for duplicate detection in addKey.
        return new ParsedKey(keyId, x, ed25519PublicKey(decodeBase64UrlPublicKey(x)));
    }

    private static void addKey(Map<String, PublicKey> keys, Set<String> publicKeyValues, ParsedKey key) {
        // putIfAbsent inserts and detects a repeated kid in one step. The x check below is
        // meaningful because decodeBase64UrlPublicKey admits only the canonical encoding, so equal
        // key bytes always arrive as equal strings.
        if (keys.putIfAbsent(key.keyId(), key.publicKey()) != null) {
            throw invalidKeySet("duplicate FZC key id");
        }
        if (!publicKeyValues.add(key.publicKeyValue())) {
            throw invalidKeySet("duplicate FZC public key material");
        }
    }

    private static void validateKeyId(String keyId) {
        if (!isValidKeyId(keyId)) {
            throw invalidKeySet("FZC key id must be safe and include '-vN'");
        }
    }

    static boolean isValidKeyId(String keyId) {
        // Requires at most 253 characters, a leading letter or digit, and a -v suffix with a
        // number that has no leading zero. For example, edge-v1 and a.b_c-v12 pass, while edge-v0,
        // edge-v01 and -edge-v1 fail.
        return keyId.length() <= 253 && keyId.matches("^[A-Za-z0-9][A-Za-z0-9._-]*-v[1-9][0-9]*$");
    }

    private static byte[] decodeBase64UrlPublicKey(String value) {
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(value);
            // Re-encoding without padding must reproduce the input exactly. This rejects padded
            // text and non-canonical trailing bits, leaving one 43-character form for each 32-byte
            // key.
            if (bytes.length != 32 || !Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(value)) {
                throw invalidKeySet("FZC Ed25519 public key must be 32 bytes");
            }
            return bytes;
        } catch (IllegalArgumentException exception) {
            throw invalidKeySet("FZC Ed25519 public key is not valid base64url");
        }
    }

    private static PublicKey ed25519PublicKey(byte[] rawPublicKey) {
        try {
            byte[] encoded = new byte[ED25519_X509_PREFIX.length + rawPublicKey.length];
            System.arraycopy(ED25519_X509_PREFIX, 0, encoded, 0, ED25519_X509_PREFIX.length);
            System.arraycopy(rawPublicKey, 0, encoded, ED25519_X509_PREFIX.length, rawPublicKey.length);
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception exception) {
            throw invalidKeySet("could not decode FZC Ed25519 public key");
        }
    }

    private static FzcDiscovery parseDiscovery(URI publicAuthority, String input) {
        try {
            JsonNode root = OBJECT_MAPPER.readTree(input);
            if (!root.isObject()) {
                throw invalidDiscovery("FZC discovery must be a JSON object");
            }
            assertAllowedFields(root, DISCOVERY_FIELDS, "FZC discovery");
            // Both expected values derive only from the pinned authority, so discovery cannot
            // redirect key loading elsewhere.
            URI expectedIssuer = defaultEdgeIssuer(publicAuthority);
            URI expectedJwksUri = defaultJwksUri(publicAuthority);
            URI issuer = URI.create(requiredText(root, "issuer", "FZC discovery issuer is required", FzcVerificationFailure.INVALID_DISCOVERY));
            URI jwksUri = URI.create(requiredText(root, "jwks_uri", "FZC discovery jwks_uri is required", FzcVerificationFailure.INVALID_DISCOVERY));
            // Both sides are normalized before comparing, so host case, trailing slashes and an
            // explicit root path do not matter. Advertising a different host or path does.
            if (!normalizeTrustedHttpsBase(issuer).equals(expectedIssuer)) {
                throw invalidDiscovery("FZC discovery issuer does not match the pinned public authority");
            }
            if (!normalizeTrustedHttpsBase(jwksUri).equals(expectedJwksUri)) {
                throw invalidDiscovery("FZC discovery jwks_uri does not match the default edge JWKS location");
            }
            if (!FZC_CONTRACT_VERSION.equals(requiredText(root, "contractVersion", "FZC discovery contractVersion is required", FzcVerificationFailure.INVALID_DISCOVERY))) {
                throw invalidDiscovery("FZC discovery contractVersion is unsupported");
            }
            if (!FZC_CONTEXT_HEADER.equals(requiredText(root, "contextHeader", "FZC discovery contextHeader is required", FzcVerificationFailure.INVALID_DISCOVERY))) {
                throw invalidDiscovery("FZC discovery contextHeader is unsupported");
            }
            if (!FZC_SIGNATURE_HEADER.equals(requiredText(root, "signatureHeader", "FZC discovery signatureHeader is required", FzcVerificationFailure.INVALID_DISCOVERY))) {
                throw invalidDiscovery("FZC discovery signatureHeader is unsupported");
            }
            if (!FZC_SIGNATURE_MATERIAL.equals(requiredText(root, "signatureMaterial", "FZC discovery signatureMaterial is required", FzcVerificationFailure.INVALID_DISCOVERY))) {
                throw invalidDiscovery("FZC discovery signatureMaterial is unsupported");
            }
            if (!arrayContainsText(root.get("supportedAlgorithms"), "EdDSA")) {
                throw invalidDiscovery("FZC discovery must advertise EdDSA support");
            }
            // A missing field defaults to 300 seconds; any value from 1 to 3600 is accepted.
            int cacheMaxAgeSeconds = root.path("cacheMaxAgeSeconds").asInt(300);
            if (cacheMaxAgeSeconds < 1 || cacheMaxAgeSeconds > MAX_CACHE_AGE_SECONDS) {
                throw invalidDiscovery("FZC discovery cacheMaxAgeSeconds is outside the bounded range");
            }
            // jwksUri is returned as advertised, so the fetch uses that text rather than the
            // normalized form it was compared against.
            return new FzcDiscovery(issuer, jwksUri, cacheMaxAgeSeconds);
        } catch (FzcVerificationException exception) {
            throw exception;
        } catch (Exception exception) {
            throw invalidDiscovery("invalid FZC discovery JSON");
        }
    }

    private static boolean arrayContainsText(JsonNode node, String expected) {
        if (node == null || !node.isArray()) {
            return false;
        }
        for (JsonNode value : node) {
            // Non-text entries are skipped, not rejected, so a mixed array still passes if one
            // entry is the text EdDSA.
            if (value.isTextual() && expected.equals(value.asText())) {
                return true;
            }
        }
        return false;
    }

    private static String fetchHttps(URI uri) {
        try {
            HttpRequest request = HttpRequest.newBuilder(uri).timeout(HTTP_TIMEOUT).GET().build();
            HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // Closing the body on every path, rejections included, releases its connection.
            try (InputStream body = response.body()) {
                // Redirects are not followed, so any 3xx ends here as a fetch failure.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw invalidDiscovery("could not fetch FZC discovery material");
                }
                // A missing Content-Length passes this size check, but a missing Content-Type
                // fails. The type must contain application/json, compared case-insensitively.
                if (response.headers().firstValueAsLong("Content-Length").orElse(0) > MAX_DOCUMENT_BYTES
                        || response.headers().firstValue("Content-Type").map(value -> !value.toLowerCase(Locale.ROOT).contains("application/json")).orElse(true)) {
                    throw invalidDiscovery("invalid FZC discovery response");
                }
                // Reading one byte past the limit detects oversized bodies that sent no
                // Content-Length, or a false one, without buffering more.
                byte[] bytes = body.readNBytes(MAX_DOCUMENT_BYTES + 1);
                if (bytes.length > MAX_DOCUMENT_BYTES) {
                    throw invalidDiscovery("FZC discovery response is too large");
                }
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (FzcVerificationException exception) {
            throw exception;
        } catch (Exception exception) {
            // Timeouts, interrupts and I/O errors are all reported as INVALID_DISCOVERY.
            throw invalidDiscovery("could not fetch FZC discovery material");
        }
    }

    private static URI normalizeTrustedHttpsBase(URI uri) {
        // Rejects non-HTTPS schemes, a missing host, user info, query and fragment; the scheme is
        // compared case-insensitively.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw invalidDiscovery("FZC issuer and discovery URIs must be pinned HTTPS origins without query or fragment");
        }
        String path = Optional.ofNullable(uri.getPath()).orElse("");
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        if ("/".equals(path)) {
            path = "";
        }
        try {
            // The port is kept as given (-1 when absent), so an explicit :443 and no port do not
            // compare equal.
            return new URI("https", null, uri.getHost().toLowerCase(), uri.getPort(), path, null, null);
        } catch (URISyntaxException exception) {
            throw invalidDiscovery("FZC issuer URI is invalid");
        }
    }

    private static URI appendPath(URI base, String suffix) {
        String basePath = Optional.ofNullable(base.getPath()).orElse("");
        // Returning early when the suffix is already present keeps repeated calls from appending
        // it twice.
        if (basePath.endsWith(suffix)) {
            return base;
        }
        String separator = basePath.endsWith("/") || suffix.startsWith("/") ? "" : "/";
        try {
            return new URI(base.getScheme(), null, base.getHost(), base.getPort(), basePath + separator + suffix, null, null);
        } catch (URISyntaxException exception) {
            throw invalidDiscovery("FZC discovery URI is invalid");
        }
    }

    private static String requiredText(JsonNode node, String field, String message, FzcVerificationFailure failure) {
        JsonNode value = node.get(field);
        // Missing, non-text (including numbers and null) and blank values all fail with the
        // caller's message and failure kind.
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new FzcVerificationException(failure, message);
        }
        return value.asText();
    }

    private static void requireTextValue(JsonNode node, String field, String expected) {
        String actual = requiredText(node, field, "FZC JWKS " + field + " is required", FzcVerificationFailure.INVALID_KEY_SET);
        if (!expected.equals(actual)) {
            throw invalidKeySet("FZC JWKS " + field + " must be " + expected);
        }
    }

    private static void requireKeyOpsVerify(JsonNode node) {
        JsonNode keyOps = node.get("key_ops");
        // The array must contain exactly one entry, the text verify; extra or duplicate entries
        // fail.
        if (keyOps == null || !keyOps.isArray() || keyOps.size() != 1 || !keyOps.get(0).isTextual() || !"verify".equals(keyOps.get(0).asText())) {
            throw invalidKeySet("FZC JWKS key_ops must contain only verify");
        }
    }

    private static void assertAllowedFields(JsonNode node, Set<String> allowed, String label) {
        Iterator<String> names = node.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            if (!allowed.contains(name)) {
                // Only the FZC discovery label maps to INVALID_DISCOVERY; every other label
                // reports INVALID_KEY_SET.
                throw new FzcVerificationException("FZC discovery".equals(label)
                        ? FzcVerificationFailure.INVALID_DISCOVERY : FzcVerificationFailure.INVALID_KEY_SET,
                        label + " contains unsupported field");
            }
        }
    }

    private static FzcVerificationException invalidKeySet(String message) {
        return new FzcVerificationException(FzcVerificationFailure.INVALID_KEY_SET, message);
    }

    private static FzcVerificationException invalidDiscovery(String message) {
        return new FzcVerificationException(FzcVerificationFailure.INVALID_DISCOVERY, message);
    }

    private record ParsedKey(String keyId, String publicKeyValue, PublicKey publicKey) {
    }

    /**
     * A fetcher returns the response body text or throws; returning normally is treated as success
     * and the text is parsed.
     */
    interface FzcDocumentFetcher {
        String fetch(URI uri);
    }

    /**
     * Carries everything a refresh needs; its presence is what separates authority-backed sets
     * from static ones.
     */
    private record RefreshSource(URI publicAuthority, FzcDocumentFetcher fetcher, Clock clock) {
    }

    private record FzcDiscovery(URI issuer, URI jwksUri, int cacheMaxAgeSeconds) {
    }
}
