/*
 * Stand-in for the PGX client's RealmClient, written from this library's callers only.
 */
package oracle.pgx.realm.client;

/**
 * Supplies the token a PGX client sends with its requests.
 */
public interface RealmClient {

    /**
     * @return the current token
     */
    String getToken();

    /**
     * Declared as Object so that implementations may narrow it to the type they keep the sticky
     * cookie in, or leave it out.
     *
     * @return the sticky cookie of the PGX instance, or null when there is none
     */
    default Object getPgxInstanceStickyCookie() {
        return null;
    }
}
