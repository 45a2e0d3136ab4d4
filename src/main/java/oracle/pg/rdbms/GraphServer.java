package oracle.pg.rdbms;

import java.io.IOException;
import java.util.Objects;

import oracle.pg.rdbms.internal.onprem.GraphRealmClient;
import oracle.pg.rdbms.internal.onprem.GraphServerClient;
import oracle.pg.rdbms.internal.onprem.TokenResponse;
import oracle.pgx.api.Pgx;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.common.util.StringUtils;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.realm.client.RealmClient;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.HttpClients;

/**
 * Graph Server API for connecting to a PGX server.
 */
public class GraphServer {

    /**
     * In seconds: 30 * 60 = 1800, i.e. tokens refresh 30 minutes before they expire.
     */
    public static final int DEFAULT_TIME_BEFORE_EXPIRY = 30 * 60; // 30 minutes

    /**
     * One HTTP client is shared by every token request and realm client made through this class.
     */
    private static GraphServerClient CLIENT = null;

    /**
     * Created on first use, so merely loading the class opens no HTTP client.
     */
    private static synchronized GraphServerClient getClient() {
        if (CLIENT == null) {
            CLIENT = new GraphServerClient(HttpClients.createDefault());
        }
        return CLIENT;
    }

    /**
     * Creates an embedded in-memory PgxServer
     *
     * @return the PgxServer instance
     */
    public static ServerInstance getEmbeddedInstance() {
        // The embedded instance runs in this JVM and needs no token.
        return Pgx.getInstance(Pgx.EMBEDDED_URL);
    }

    /**
     * Creates a PgxServer instance at the given ClientConfig
     * and generates a JWT for the server via basic auth
     *
     * @param clientConfig the configuration for connecting to the server
     * @param username the user's username
     * @param password the user's password
     * @return the PgxServer instance
     * @throws IOException when an error occurs during HTTP communication or the server returns an error
     */
    public static ServerInstance getInstance(ClientConfig clientConfig, final String username, final char[] password) throws IOException {
        return getInstance(clientConfig, username, password, DEFAULT_TIME_BEFORE_EXPIRY);
    }

    /**
     * Creates a PgxServer instance at the given ClientConfig
     * and generates a JWT for the server via basic auth
     *
     * @param clientConfig the configuration for connecting to the server
     * @param username the user's username
     * @param password the user's password
     * @param refreshTimeBeforeTokenExpiry the number of seconds before expiration that tokens are refreshed
     * @return the PgxServer instance
     * @throws IOException when an error occurs during HTTP communication or the server returns an error
     */
    public static ServerInstance getInstance(ClientConfig clientConfig, final String username, final char[] password, final int refreshTimeBeforeTokenExpiry) throws IOException {
        // Only this overload checks the base URL up front; an empty one is rejected before any
        // token request.
        final String baseUrl = clientConfig.getBaseUrl();
        if (StringUtils.isEmpty(baseUrl)) {
            throw new IllegalArgumentException("No base URL given");
        }

        TokenResponse response = generateToken(baseUrl, username, password);
        String token = response.getToken();
        // The cookie returned with the token is handed to the realm client together with the
        // token.
        Cookie stickyCookie = response.getCookie();

        RealmClient realmClient = new GraphRealmClient(getClient(), baseUrl, token, refreshTimeBeforeTokenExpiry, stickyCookie);

        // Writes the token into the caller's ClientConfig, so the instance built from it carries
        // the token; the caller's object is changed.
        clientConfig.getValues().put(ClientConfig.Field.ACCESS_TOKEN, token);

        return Pgx.getInstance(clientConfig, realmClient);
    }

    /**
     * Creates a PgxServer instance at the given base URL
     * and generates a JWT for the server via basic auth
     *
     * @param baseUrl the base URL of the server
     * @param username the user's username
     * @param password the user's password
     * @return the PgxServer instance
     * @throws IOException when an error occurs during HTTP communication or the server returns an error
     */
    public static ServerInstance getInstance(String baseUrl, String username, char[] password) throws IOException {
        return getInstance(baseUrl, username, password, DEFAULT_TIME_BEFORE_EXPIRY);
    }

    /**
     * Creates a PgxServer instance at the given base URL
     * and generates a JWT for the server via basic auth
     *
     * @param baseUrl the base URL of the server
     * @param username the user's username
     * @param password the user's password
     * @param refreshTimeBeforeTokenExpiry the number of seconds before expiration that tokens are refreshed
     * @return the PgxServer instance
     * @throws IOException when an error occurs during HTTP communication or the server returns an error
     */
    public static ServerInstance getInstance(String baseUrl, String username, char[] password, final int refreshTimeBeforeTokenExpiry) throws IOException {
        TokenResponse response = generateToken(baseUrl, username, password);
        String token = response.getToken();
        Cookie stickyCookie = response.getCookie();
        RealmClient realmClient = new GraphRealmClient(getClient(), baseUrl, token, refreshTimeBeforeTokenExpiry, stickyCookie);
        // Unlike the ClientConfig overload, nothing beyond the base URL and realm client is passed
        // to Pgx.
        return Pgx.getInstance(baseUrl, realmClient);
    }

    /**
     * Creates a PgxServer instance at the given base URL
     * and generates a JWT for the server via a kerberos ticket
     *
     * @param baseUrl the base URL of the server
     * @param kerberosTicketPath the path to the user's kerberos ticket file
     * @return the PgxServer instance
     * @throws IOException when an error occurs during HTTP communication or the server returns an error
     */
    public static ServerInstance getInstance(String baseUrl, String kerberosTicketPath) throws IOException {
        return getInstance(baseUrl, kerberosTicketPath, DEFAULT_TIME_BEFORE_EXPIRY);
    }

    /**
     * Creates a PgxServer instance at the given base URL
     * and generates a JWT for the server via a kerberos ticket
     *
     * @param baseUrl the base URL of the server
     * @param kerberosTicketPath the path to the user's kerberos ticket file
     * @param refreshTimeBeforeTokenExpiry the number of seconds before expiration that tokens are refreshed
     * @return the PgxServer instance
     * @throws IOException when an error occurs during HTTP communication or the server returns an error
     */
    public static ServerInstance getInstance(String baseUrl, String kerberosTicketPath, int refreshTimeBeforeTokenExpiry) throws IOException {
        // Same flow as basic auth, but the token is obtained with the ticket file instead of a
        // password.
        TokenResponse response = generateToken(baseUrl, kerberosTicketPath);
        String token = response.getToken();
        Cookie stickyCookie = response.getCookie();
        RealmClient realmClient = new GraphRealmClient(getClient(), baseUrl, token, refreshTimeBeforeTokenExpiry, stickyCookie);
        return Pgx.getInstance(baseUrl, realmClient);
    }

    /**
     * Updates server instance with a new JWT via basic auth
     *
     * @param instance the instance of the server to be updated with a new JWT for authentication
     * @param username the user's username
     * @param password the user's password
     * @return a server instance with an updated JWT
     * @throws IOException when the server returns an error
     */
    public static ServerInstance reauthenticate(ServerInstance instance, String username, char[] password) throws IOException {
        // Uses the instance's own base URL; only the token from the response is applied, and its
        // cookie is not used.
        final TokenResponse response = generateToken(instance.getBaseUrl(), username, password);
        instance.setToken(response.getToken());
        // The same instance is returned, updated in place.
        return instance;
    }

    /**
     * Returns a JWT from the GraphServer via basic auth
     *
     * @param baseUrl the base URL of the server
     * @param username the user's username
     * @param password the user's password
     * @return the JWT
     * @throws IOException when the server returns an error
     */
    public static TokenResponse generateToken(String baseUrl, String username, char[] password) throws IOException {
        // Null arguments fail here, before the shared client is created or any request is sent.
        baseUrl = Objects.requireNonNull(baseUrl, "baseUrl must not be NULL");
        username = Objects.requireNonNull(username, "username must not be NULL");
        password = Objects.requireNonNull(password, "password must not be NULL");
        // The password array is copied into a String for the request.
        return getClient().createToken(baseUrl, username, new String(password));
    }

    /**
     * Returns a JWT from the GraphServer via a kerberos ticket
     *
     * @param baseUrl the base URL of the server
     * @param kerberosTicketPath the path to the user's kerberos ticket file
     * @return the JWT
     * @throws IOException when the server returns an error
     */
    public static TokenResponse generateToken(String baseUrl, String kerberosTicketPath) throws IOException {
        baseUrl = Objects.requireNonNull(baseUrl, "baseUrl must not be NULL");
        kerberosTicketPath = Objects.requireNonNull(kerberosTicketPath, "kerberosTicket must not be NULL");
        return getClient().createToken(baseUrl, kerberosTicketPath);
    }

    /**
     * Holds only static methods, so no instance is created.
     */
    private GraphServer() {}
}
