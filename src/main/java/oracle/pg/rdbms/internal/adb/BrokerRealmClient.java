/*
 * Realm client that refreshes through a BrokerClient.
 */
package oracle.pg.rdbms.internal.adb;

import java.net.URI;

import oracle.pg.rdbms.AdbGraphClientConfiguration;
import oracle.pg.rdbms.internal.AbstractRealmClient;

public class BrokerRealmClient extends AbstractRealmClient {

    private final BrokerClient client;

    public BrokerRealmClient(AdbGraphClientConfiguration config, URI endpoint, String token) {
        // The margin is converted to seconds using its configured unit, e.g. 5 minutes becomes
        // 300.
        super(token, config.getRefreshTimeBeforeTokenExpiryTimeUnit().toSeconds(config.getRefreshTimeBeforeTokenExpiry()));
        this.client = new BrokerClient(config, endpoint);
    }

    @Override
    protected String refreshToken(String token) {
        return client.refreshToken(token);
    }
}
