package oracle.pg.rdbms;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Getter;

import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.internal.AbstractHttpClient;
import oracle.pg.rdbms.internal.adb.BrokerClient;
import oracle.pg.rdbms.internal.adb.BrokerRealmClient;
import oracle.pg.rdbms.internal.adb.GraphStudioClient;
import oracle.pgx.api.Pgx;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.realm.client.RealmClient;

/**
 * Client to connect to an ADB instance with enabled Graph Studio.
 */
public class AdbGraphClient implements AutoCloseable {

    @Getter
    private final AdbGraphClientConfiguration config;
    @Getter
    private final URI endpoint;
    private final ExecutorService executorService;
    private final BrokerClient brokerClient;
    private final GraphStudioClient graphStudioClient;
    private RealmClient realmClient;
    private final boolean externalThreadPool;

    /**
     * Builds every helper eagerly: parses the endpoint, checks credentials, then fetches a token,
     * so a bad URL is reported before a missing tenant or password.
     */
    public AdbGraphClient(AdbGraphClientConfiguration config) {
        this.config = config;
        try {
            endpoint = new URI(config.getEndpoint());
        } catch (URISyntaxException e) {
            // URI syntax errors are rethrown as GraphClientException with the offending endpoint
            // in the message.
            throw new GraphClientException("invalid URL given: " + config.getEndpoint(), e);
        }

        // These checks run before any network call, so missing credentials fail without contacting
        // the broker.
        Objects.requireNonNull(config.getTenant(), "tenant must not be NULL");
        Objects.requireNonNull(config.getDatabase(), "database must not be NULL");
        Objects.requireNonNull(config.getUsername(), "username must not be NULL");
        Objects.requireNonNull(config.getPassword(), "password must not be NULL");

        brokerClient = new BrokerClient(config, endpoint);

        // Requesting the token here means the constructor needs the broker to be reachable, and
        // any failure escapes the constructor.
        String token = brokerClient.createToken(config.getUsername(), config.getPassword());
        realmClient = new BrokerRealmClient(config, endpoint, token);

        // Records ownership of the pool: close() shuts it down only when it was created here.
        externalThreadPool = config.getExecutorService() != null;
        if (externalThreadPool) {
            executorService = config.getExecutorService();
        } else {
            // One thread per available processor, e.g. 8 processors give 8 polling threads.
            executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }

        // The token supplier is a method reference bound to the realm client set above, so each
        // use reads its current token, not the one from construction.
        graphStudioClient = new GraphStudioClient(
                config,
                executorService,
                endpoint,
                realmClient::getToken
        );
    }

    /**
     * Returns true if the Graph Studio is attached to the ADB instance
     *
     * @return true if the Graph Studio is attached to the ADB instance
     */
    public boolean isAttached() {
        // Status is fetched anew on every call; nothing is cached in this class.
        return getEnvironmentStatus() == EnvironmentStatus.ATTACHED;
    }

    /**
     * Returns the current status of the environment.
     *
     * @return the current status of the environment.
     */
    public EnvironmentStatus getEnvironmentStatus() {
        return graphStudioClient.getEnvironmentStatus();
    }

    /**
     * Starts a PGX instance for the given ADB graph instance.
     * <p>
     * The returned Job object is a {@link java.util.concurrent.CompletableFuture} that completes with the Job result,
     * when the attach operation completed successfully, or fails with the Job error message.
     * </p>
     *
     * @param memory in GB of memory of the to attach PGX instance.
     * @return Job object representing the attach job
     * @throws IllegalStateException if the environment is currently attached, attaching to or detaching from the database
     */
    public Job startEnvironment(int memory) {
        // Only a detached environment, or a status not listed in verifyDetached, may be started.
        verifyDetached();
        // poll() starts background status checks before the job is returned, so callers can wait
        // on it right away.
        return graphStudioClient.attachEnvironment(memory).poll();
    }

    /**
     * Stops the PGX instance.
     * <p>
     * The returned Job object is a {@link java.util.concurrent.CompletableFuture} that completes with the Job result,
     * when the detach operation completed successfully, or fails with the Job error message.
     * </p>
     *
     * @return Job object representing the detach job
     * @throws IllegalStateException if the environment is not attached to the database
     */
    public Job stopEnvironment() {
        verifyAttached();
        return graphStudioClient.detachEnvironment().poll();
    }

    /**
     * Restarts the PGX instance.
     * <p>
     * The returned Job object is a {@link java.util.concurrent.CompletableFuture} that completes with the Job result,
     * when the reattach operation completed successfully, or fails with the Job error message.
     * </p>
     *
     * @return Job object representing the reattach job
     * @throws IllegalStateException if the environment is not attached to the database
     */
    public Job restartEnvironment() {
        verifyAttached();
        return graphStudioClient.reattachEnvironment().poll();
    }

    /**
     * Returns a client to be used for submitting requests to the PGX instance.
     * <p>
     * A ServerInstance is used for submitting PGX algorithms, loading graphs etc.
     * </p>
     *
     * @return client to be used for submitting requests to the PGX instance
     * @throws IllegalStateException if the environment is not attached to the database
     */
    public ServerInstance getPgxInstance() {
        verifyAttached();

        // PGX is reached under the graph/pgx path of the same endpoint, with the broker realm
        // client handling authentication.
        URI pgxUrl = AbstractHttpClient.appendPath(endpoint, "graph/pgx");
        return Pgx.getInstance(pgxUrl.toString(), realmClient);
    }

    @Override
    public void close() {
        // A pool supplied through the configuration belongs to the caller and is left running.
        if (!externalThreadPool) {
            executorService.shutdown();
        }
    }

    /**
     * Throws for every status that is not DETACHED; statuses not listed here fall through and
     * pass. RESTARTING is reported as attaching.
     */
    private void verifyDetached() {
        switch (getEnvironmentStatus()) {
            case ATTACHED:
                throw new IllegalStateException("environment currently attached to database " + config.getDatabase());
            case ATTACHING:
            case RESTARTING:
                throw new IllegalStateException("environment is currently attaching to database " + config.getDatabase() + ". Wait for job to complete");
            case DETACHING:
                throw new IllegalStateException("environment is currently detaching from database " + config.getDatabase() + ". Wait for job to complete");
        }
    }

    /**
     * Mirror of verifyDetached: only ATTACHED, or a status not listed, passes.
     */
    private void verifyAttached() {
        switch (getEnvironmentStatus()) {
            case ATTACHING:
            case RESTARTING:
                throw new IllegalStateException("environment is currently attaching to database " + config.getDatabase() + ". Wait for job to complete");
            case DETACHING:
                throw new IllegalStateException("environment is currently detaching from database " + config.getDatabase() + ". Wait for job to complete");
            case DETACHED:
                throw new IllegalStateException("environment currently detached from database " + config.getDatabase());
        }
    }
}
