package oracle.pg.rdbms;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Configuration for the {@link AdbGraphClient}.
 */
@Builder
@Getter
public class AdbGraphClientConfiguration {

    /**
     * Public so callers can pair it with their own refreshTimeBeforeTokenExpiry.
     */
    public static final TimeUnit DEFAULT_REFRESH_TIME_BEFORE_TOKEN_EXPIRY_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * With the default unit this polls a running job once per second.
     */
    private static final long DEFAULT_JOB_POLL_INTERVAL = 1000;
    private static final TimeUnit DEFAULT_JOB_POLL_INTERVAL_TIME_UNIT = TimeUnit.MILLISECONDS;
    /**
     * Sent as the Graph Studio API version unless graphStudioApiVersion is set on the builder.
     */
    private static final String DEFAULT_GRAPH_STUDIO_API_VERSION = "20211215";

    /**
     * Endpoint URL of the ADB to be used for API requests.
     */
    private String endpoint;

    /**
     * The tenant name.
     */
    private String tenant;

    /**
     * The database name.
     */
    private String database;

    /**
     * The username for the database.
     */
    private String username;

    /**
     * The password for the database.
     */
    private String password;

    /**
     * {@link HttpClient} to be used internally. By default, a new client is created.
     */
    @Builder.Default
    private HttpClient httpClient = HttpClients.createDefault();

    /**
     * Amount of time before the access token expires at which it is refreshed. The provided time unit is used in conjunction with this.
     * It is by default set to 30 minutes.
     */
    @Builder.Default
    private int refreshTimeBeforeTokenExpiry = 30 * 60;

    /**
     * Time unit of {@link #refreshTimeBeforeTokenExpiry}. Default is seconds.
     */
    @Builder.Default
    private TimeUnit refreshTimeBeforeTokenExpiryTimeUnit = DEFAULT_REFRESH_TIME_BEFORE_TOKEN_EXPIRY_TIME_UNIT;

    /**
     * ExecutorService to be used internally. By default, a new fixed thread pool is used. Maintenance of this object is the users responsibility and is not stopped after closing the client.
     */
    @Builder.Default
    private ExecutorService executorService = null;

    /**
     * Poll interval to check the status of a job.
     */
    @Builder.Default
    private long jobPollInterval = DEFAULT_JOB_POLL_INTERVAL;

    /**
     * Time unit config for calculating job poll interval.
     */
    @Builder.Default
    private TimeUnit jobPollIntervalTimeUnit = DEFAULT_JOB_POLL_INTERVAL_TIME_UNIT;

    /**
     * Overwrite default API version for the graph studio API.
     */
    @Builder.Default
    private String graphStudioApiVersion = DEFAULT_GRAPH_STUDIO_API_VERSION;
}
