/*
 * Stand-in for the PGX client's entry point Pgx, written from this library's callers only.
 */
package oracle.pgx.api;

import oracle.pgx.config.ClientConfig;
import oracle.pgx.realm.client.RealmClient;

/**
 * Gives handles on PGX servers.
 */
public final class Pgx {

    /**
     * The base URL that stands for a PGX server embedded in this JVM.
     */
    public static final String EMBEDDED_URL = "embedded:";

    private Pgx() {
    }

    /**
     * @param baseUrl the base URL of the server
     * @return a handle on the server, without a realm client
     */
    public static ServerInstance getInstance(String baseUrl) {
        return new ServerInstance(baseUrl, null);
    }

    /**
     * @param baseUrl the base URL of the server
     * @param realmClient supplies the tokens
     * @return a handle on the server
     */
    public static ServerInstance getInstance(String baseUrl, RealmClient realmClient) {
        return new ServerInstance(baseUrl, realmClient);
    }

    /**
     * @param clientConfig the config holding the base URL
     * @param realmClient supplies the tokens
     * @return a handle on the server
     */
    public static ServerInstance getInstance(ClientConfig clientConfig, RealmClient realmClient) {
        return new ServerInstance(clientConfig.getBaseUrl(), realmClient);
    }
}
