package io.norveto.edge.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

class FzcAuthorityResolverTest {
    private record Site(String host) {
    }

    private static final Map<String, Site> SITES = Map.of(
            "example.com", new Site("Example.com."),
            "broken.example", new Site("broken example"),
            "127.0.0.1", new Site("127.0.0.1"));

    private static final Function<String, Optional<Site>> LOOKUP = name -> Optional.ofNullable(SITES.get(name));

    @Test
    void resolvesNormalizedHostToFoundState() {
        FzcAuthorityResolver<Site> resolver = FzcAuthorityResolver.forHosts(LOOKUP, Site::host);

        Optional<FzcAuthorityResolution<Site>> resolution =
                resolver.resolve(new FzcUnverifiedAuthority(" EXAMPLE.com.", FzcAuthorityKind.HOST));

        assertEquals(Optional.of(FzcAuthorityResolution.host("example.com", SITES.get("example.com"))), resolution);
        assertTrue(resolution.get().expectedAuthority()
                .accepts(new FzcUnverifiedAuthority("example.com", FzcAuthorityKind.HOST)));
        assertEquals(Optional.empty(), resolver.resolve(new FzcUnverifiedAuthority("other.example", FzcAuthorityKind.HOST)));
    }

    @Test
    void otherKindIsEmptyWithoutLookup() {
        FzcAuthorityResolver<Site> resolver = FzcAuthorityResolver.forIps(name -> {
            throw new AssertionError("looked up " + name);
        }, Site::host);

        assertEquals(Optional.empty(), resolver.resolve(new FzcUnverifiedAuthority("127.0.0.1", FzcAuthorityKind.HOST)));
    }

    @Test
    void nullLookupResultInvalidStateAndNullArgumentsFail() {
        FzcAuthorityResolver<Site> nullLookup = FzcAuthorityResolver.forHosts(name -> null, Site::host);
        FzcAuthorityResolver<Site> resolver = FzcAuthorityResolver.forHosts(LOOKUP, Site::host);
        FzcUnverifiedAuthority broken = new FzcUnverifiedAuthority("broken.example", FzcAuthorityKind.HOST);

        assertThrows(NullPointerException.class, () -> nullLookup.resolve(broken));
        assertThrows(IllegalArgumentException.class, () -> resolver.resolve(broken));
        assertThrows(NullPointerException.class, () -> FzcAuthorityResolver.forIps(null, Site::host));
        assertThrows(NullPointerException.class, () -> FzcAuthorityResolver.<Site>forIps(LOOKUP, null));
    }

    @Test
    void expectedAuthorityAcceptsOnlySameKindAndNormalizedValue() {
        FzcExpectedAuthority ip = FzcAuthorityResolution.ip(" 127.0.0.1. ", "state").expectedAuthority();

        assertEquals(FzcExpectedAuthority.ip("127.0.0.1"), ip);
        assertTrue(ip.accepts(new FzcUnverifiedAuthority("127.0.0.1", FzcAuthorityKind.IP)));
        assertFalse(ip.accepts(new FzcUnverifiedAuthority("127.0.0.1", FzcAuthorityKind.HOST)));
        assertFalse(ip.accepts(new FzcUnverifiedAuthority("127.0.0.2", FzcAuthorityKind.IP)));
    }

    @ParameterizedTest
    @NullSource
    @ValueSource(strings = {" . ", "exa mple.com", "exa\u0007mple.com", "exämple.com", "exa\"mple.com", "a,b.com", "a\\b.com"})
    void rejectsInvalidAuthority(String authority) {
        assertThrows(IllegalArgumentException.class, () -> FzcExpectedAuthority.host(authority));
    }

    @Test
    void rejectsAuthorityLongerThan253AfterNormalizing() {
        FzcExpectedAuthority.host("a".repeat(253) + ".");

        assertThrows(IllegalArgumentException.class, () -> FzcExpectedAuthority.host("a".repeat(254)));
    }
}
