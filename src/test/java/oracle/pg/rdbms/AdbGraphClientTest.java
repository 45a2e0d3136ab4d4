/*
 * Drives AdbGraphClient against a StandInServer on loopback that plays the ADB token broker and
 * Graph Studio. It checks sign-in, the start, restart and stop jobs of the environment, token
 * refresh of the PGX handle, and what close shuts down. Each test builds its client through
 * config, which starts a fresh server and stores it in the field that stopServer stops afterwards,
 * so every test must call config before it ends. The server's jobs end 300 ms after they start and
 * its memory limit is 16 GB, and the status and failure assertions rely on both.
 */
package oracle.pg.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.exception.JobFailedException;
import oracle.pgx.api.ServerInstance;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class AdbGraphClientTest {

    private StandInServer server;

    @AfterEach
    void stopServer() {
        server.stop();
    }

    private AdbGraphClientConfiguration.AdbGraphClientConfigurationBuilder config(String tokenLifetime)
            throws Exception {
        server = StandInServer.start("0", "tenant", "db", "alice:secret,boris:пароль", "16", tokenLifetime, "300");
        return AdbGraphClientConfiguration.builder()
                .endpoint(server.getUrl())
                .tenant("tenant")
                .database("db")
                .username("alice")
                .password("secret")
                .jobPollInterval(10);
    }

    @Test
    void signInChecksUrlArgumentsAndPassword() throws Exception {
        AdbGraphClientConfiguration.AdbGraphClientConfigurationBuilder config = config("3600");
        // The space makes the endpoint an invalid URI, which the client is expected to report as
        // GraphClientException.
        assertThrows(GraphClientException.class, () -> new AdbGraphClient(config.endpoint("http://bad host").build()));
        // Puts the endpoint back, since the call above left the bad one on the shared builder.
        config.endpoint(server.getUrl());
        NullPointerException noTenant = assertThrows(NullPointerException.class,
                () -> new AdbGraphClient(config.tenant(null).build()));
        assertEquals("tenant must not be NULL", noTenant.getMessage());
        GraphClientException refused = assertThrows(GraphClientException.class,
                () -> new AdbGraphClient(config.tenant("tenant").password("wrong").build()));
        assertTrue(refused.getMessage().startsWith("authentication failure:"), refused.getMessage());
        // The non-ASCII password has to reach the broker unchanged for boris to sign in.
        new AdbGraphClient(config.username("boris").password("пароль").build()).close();
    }

    @Test
    void startRestartAndStopFollowTheEnvironment() throws Exception {
        try (AdbGraphClient client = new AdbGraphClient(config("3600").build())) {
            assertEquals(EnvironmentStatus.DETACHED, client.getEnvironmentStatus());
            assertThrows(IllegalStateException.class, client::stopEnvironment);

            Job start = client.startEnvironment(8);
            assertEquals(Job.Type.ENVIRONMENT_CREATION, start.getType());
            assertEquals(EnvironmentStatus.ATTACHING, client.getEnvironmentStatus());
            assertThrows(IllegalStateException.class, () -> client.startEnvironment(8));
            start.get();
            assertEquals(Job.Status.FINISHED, start.getStatus());
            assertEquals(2, start.getLogEntries().size());
            assertTrue(client.isAttached());
            assertThrows(IllegalStateException.class, () -> client.startEnvironment(8));

            Job restart = client.restartEnvironment();
            assertEquals(EnvironmentStatus.RESTARTING, client.getEnvironmentStatus());
            restart.get();
            assertTrue(client.isAttached());

            client.stopEnvironment().get();
            assertEquals(EnvironmentStatus.DETACHED, client.getEnvironmentStatus());
        }
    }

    @Test
    void startAboveTheMemoryLimitFails() throws Exception {
        try (AdbGraphClient client = new AdbGraphClient(config("3600").build())) {
            Job start = client.startEnvironment(64);
            ExecutionException failure = assertThrows(ExecutionException.class, start::get);
            assertInstanceOf(JobFailedException.class, failure.getCause());
            assertTrue(failure.getCause().getMessage().contains("limit of 16 GB"), failure.getCause().getMessage());
            assertEquals(Job.Status.FAILED, start.getStatus());
            assertEquals(EnvironmentStatus.DETACHED, client.getEnvironmentStatus());
        }
    }

    @Test
    void pgxInstanceRefreshesATokenNearExpiry() throws Exception {
        // tokens live 60 s, less than the 30 minute default margin, so every use refreshes
        try (AdbGraphClient client = new AdbGraphClient(config("60").build())) {
            client.startEnvironment(8).get();
            ServerInstance pgx = client.getPgxInstance();
            assertEquals(server.getUrl() + "/graph/pgx", pgx.getBaseUrl());
            String first = pgx.getToken();
            // Each issued token carries a random ID, so a refreshed token differs from the old one
            // even within the same millisecond.
            assertNotEquals(first, pgx.getToken());
        }
        // The first server is stopped here because config below replaces the field, and stopServer
        // stops only the last one.
        server.stop();
        try (AdbGraphClient client = new AdbGraphClient(config("3600").build())) {
            client.startEnvironment(8).get();
            ServerInstance pgx = client.getPgxInstance();
            // 3600 s lies beyond the 30 minute margin, so no refresh happens and both reads give
            // the same token.
            assertEquals(pgx.getToken(), pgx.getToken());
        }
    }

    @Test
    void closeStopsOnlyItsOwnPool() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AdbGraphClientConfiguration.AdbGraphClientConfigurationBuilder config = config("3600");
        // An executor passed in stays the caller's, so closing the client must leave it running.
        new AdbGraphClient(config.executorService(executor).build()).close();
        assertFalse(executor.isShutdown());
        executor.shutdown();

        // With no executor given the client owns its pool, and after close a new job can no longer
        // be submitted.
        AdbGraphClient client = new AdbGraphClient(config.executorService(null).build());
        client.close();
        assertThrows(RejectedExecutionException.class, () -> client.startEnvironment(8));
    }
}
