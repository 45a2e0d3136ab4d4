/*
 * Exercises GraphServer, TokenUtils and DatabaseRealmClient against a StandInServer whose token
 * endpoint answers any path ending in /auth/token, by password, by Kerberos ticket file and by
 * refresh. Each test gets a fresh server with only alice and tokens that live 60 s. A 30 minute
 * refresh margin therefore refreshes on every read, while a margin of 0 never does, and the
 * assertions of equal or different tokens follow from that. Every token carries a random ID, so
 * any two differ. The sticky cookie carries one ID per server, so it matches across sign-in
 * methods.
 */
package oracle.pg.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.internal.onprem.TokenResponse;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.config.ClientConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class GraphServerTest {

    private static final char[] PASSWORD = "secret".toCharArray();

    @TempDir
    Path dir;

    private StandInServer server;
    private String baseUrl;

    @BeforeEach
    void startServer() throws Exception {
        // tokens live 60 s: within the 30 minute default margin, beyond a margin of 0
        server = StandInServer.start("0", "tenant", "db", "alice:secret", "16", "60", "100");
        baseUrl = server.getUrl() + "/graph";
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    private String ticket(String user) throws IOException {
        return Files.writeString(dir.resolve("ticket"), user).toString();
    }

    @Test
    void generateTokenGivesTokenAndStickyCookie() throws Exception {
        TokenResponse byPassword = GraphServer.generateToken(baseUrl, "alice", PASSWORD);
        assertNotNull(byPassword.getToken());
        assertEquals("PGX_INSTANCE_STICKY_COOKIE", byPassword.getCookie().getName());
        TokenResponse byTicket = GraphServer.generateToken(baseUrl, ticket("alice"));
        // The cookie value is the server's instance ID, the same for both sign-ins.
        assertEquals(byPassword.getCookie().getValue(), byTicket.getCookie().getValue());
    }

    @Test
    void generateTokenErrors() throws Exception {
        GraphClientException refused = assertThrows(GraphClientException.class,
                () -> GraphServer.generateToken(baseUrl, "alice", "wrong".toCharArray()));
        assertEquals("authentication failed", refused.getMessage());
        assertThrows(GraphClientException.class, () -> GraphServer.generateToken(baseUrl, ticket("mallory")));
        // A missing ticket file surfaces as IOException rather than as an authentication failure.
        assertThrows(IOException.class, () -> GraphServer.generateToken(baseUrl, dir.resolve("none").toString()));
        assertThrows(NullPointerException.class, () -> GraphServer.generateToken(baseUrl, "alice", null));
    }

    @Test
    void instancesRefreshTheirTokenThroughTheGraphServer() throws Exception {
        ServerInstance byUrl = GraphServer.getInstance(baseUrl, "alice", PASSWORD);
        assertEquals(baseUrl, byUrl.getBaseUrl());
        // With the default margin every read refreshes, so two reads differ.
        assertNotEquals(byUrl.getToken(), byUrl.getToken());

        // The last argument is the refresh margin; at 0 the 60 s token is kept, so reads agree.
        ServerInstance byTicket = GraphServer.getInstance(baseUrl, ticket("alice"), 0);
        assertEquals(byTicket.getToken(), byTicket.getToken());

        ClientConfig config = ClientConfig.parse(Map.of(ClientConfig.Field.BASE_URL, baseUrl));
        ServerInstance byConfig = GraphServer.getInstance(config, "alice", PASSWORD, 0);
        assertEquals(baseUrl, byConfig.getBaseUrl());
        // The token is also written back into the ACCESS_TOKEN field of the config that was passed
        // in.
        assertEquals(byConfig.getToken(), config.getValues().get(ClientConfig.Field.ACCESS_TOKEN));

        ClientConfig noUrl = ClientConfig.parse(Map.of(ClientConfig.Field.BASE_URL, ""));
        // An empty base URL is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GraphServer.getInstance(noUrl, "alice", PASSWORD));
    }

    @Test
    void reauthenticateSetsANewTokenOnTheSameInstance() throws Exception {
        ServerInstance instance = GraphServer.getInstance(baseUrl, "alice", PASSWORD, 0);
        String before = instance.getToken();
        // reauthenticate returns the very instance it was given, now holding a fresh token.
        assertSame(instance, GraphServer.reauthenticate(instance, "alice", PASSWORD));
        assertNotEquals(before, instance.getToken());
    }

    @Test
    void tokenUtilsCreatesAndRefreshesTokens() throws Exception {
        ClientResponse created = TokenUtils.createToken(baseUrl, "alice", "secret");
        assertNotNull(created.getCookie());
        ClientResponse byTicket = TokenUtils.createToken(baseUrl, ticket("alice"));
        // Password and ticket sign-ins to one server get the same sticky cookie.
        assertEquals(created.getCookie(), byTicket.getCookie());
        ClientResponse refreshed = TokenUtils.refreshToken(baseUrl, created.getToken());
        assertNotEquals(created.getToken(), refreshed.getToken());

        // Unlike GraphServer, TokenUtils reports a refused password as IllegalArgumentException,
        // keeping the server's message, and treats a missing ticket file the same way.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> TokenUtils.createToken(baseUrl, "alice", "wrong"));
        assertEquals("authentication failed", refused.getMessage());
        assertThrows(IllegalArgumentException.class, () -> TokenUtils.createToken(baseUrl, dir.resolve("none").toString()));
    }

    @Test
    void databaseRealmClientRefreshesNearExpiry() throws Exception {
        ClientResponse created = TokenUtils.createToken(baseUrl, "alice", "secret");
        // At margin 0 the 60 s token is not near enough to expiry to refresh, so it is returned as
        // given.
        DatabaseRealmClient realm = new DatabaseRealmClient(baseUrl, created.getToken(), 0, created.getCookie());
        assertEquals(created.getToken(), realm.getToken());
        // A 120 s margin exceeds the 60 s lifetime, so the next read refreshes while the cookie
        // stays the same.
        realm.setRefreshTimeBeforeTokenExpiry(120);
        assertNotEquals(created.getToken(), realm.getToken());
        assertEquals(created.getCookie(), realm.getPgxInstanceStickyCookie());

        // A string that is not a token is rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new DatabaseRealmClient(baseUrl, "not a token", 0, null));
    }
}
