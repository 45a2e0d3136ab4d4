/*
 * Stand-in for the PGX client's ServerInstance, written from this library's callers only. It holds
 * the address and token of a PGX server; it does not talk to one.
 */
package oracle.pgx.api;

import oracle.pgx.realm.client.RealmClient;

/**
 * A handle on a PGX server.
 */
public class ServerInstance {

    private final String baseUrl;
    private final RealmClient realmClient;
    private String token;

    ServerInstance(String baseUrl, RealmClient realmClient) {
        this.baseUrl = baseUrl;
        this.realmClient = realmClient;
    }

    /**
     * @return the base URL of the server
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Sets the token to use from now on, in place of the realm client's.
     *
     * @param token the token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return the token set on this instance, else the realm client's current one, else null
     */
    public String getToken() {
        if (token != null || realmClient == null) {
            return token;
        }
        return realmClient.getToken();
    }
}
