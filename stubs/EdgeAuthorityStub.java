// Stand-in for the Norveto Edge public authority, which can't be reached from here. It serves the
// two documents an FzcKeySet fetches over HTTPS: the discovery document under /_fzc-edge and the
// JWKS that discovery names, the latter being the bytes of a JWKS file given at start. Its TLS
// certificate is the self-signed localhost one in stubs/localhost.p12 (password changeit), which a
// caller also uses as its trust store.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/// Serves an edge authority's discovery and JWKS documents over HTTPS on the loopback address.
public final class EdgeAuthorityStub implements AutoCloseable {
    private static final Path KEYSTORE = Path.of("stubs", "localhost.p12");
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final String DISCOVERY_PATH = "/_fzc-edge/.well-known/fzc-origin-context";
    private static final String JWKS_PATH = DISCOVERY_PATH + "/jwks.json";

    private final HttpsServer server;
    private final URI baseUri;

    private EdgeAuthorityStub(HttpsServer server) {
        this.server = server;
        this.baseUri = URI.create("https://localhost:" + server.getAddress().getPort());
    }

    /// Starts serving on `port` (0 for any free port), reading the JWKS file once, now.
    public static EdgeAuthorityStub start(int port, Path jwksFile) throws IOException, GeneralSecurityException {
        byte[] jwks = Files.readAllBytes(jwksFile);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        EdgeAuthorityStub stub = new EdgeAuthorityStub(server);
        // The context matches every path, so that anything but the two documents can answer 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (DISCOVERY_PATH.equals(path)) {
                respond(exchange, 200, stub.discovery().getBytes(StandardCharsets.UTF_8));
            } else if (JWKS_PATH.equals(path)) {
                respond(exchange, 200, jwks);
            } else {
                respond(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return stub;
    }

    public URI baseUri() {
        return baseUri;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /// Names this stand-in's own base as the issuer, as the real authority names its own.
    private String discovery() {
        String issuer = baseUri + "/_fzc-edge";
        return """
                {"issuer":"%s","jwks_uri":"%s","contractVersion":"fzc-origin-context.v1",\
                "contextHeader":"FZC","signatureHeader":"FZC-Sig","signatureMaterial":"METHOD|path|query|raw-fzc",\
                "supportedAlgorithms":["EdDSA"],"cacheMaxAgeSeconds":300}""".formatted(issuer, baseUri + JWKS_PATH);
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static SSLContext tlsContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /// `java stubs/EdgeAuthorityStub.java <port> <jwks file>`, from the project's root.
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/EdgeAuthorityStub.java <port> <jwks file>");
            System.exit(2);
        }
        EdgeAuthorityStub stub = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println(stub.baseUri());
    }
}
