/*
 * Keeps a realm token renewable against one graph server endpoint, and holds the sticky cookie
 * that came with the original token.
 */
package oracle.pg.rdbms.internal.onprem;

import java.io.IOException;

import oracle.pg.rdbms.internal.AbstractRealmClient;

import org.apache.http.cookie.Cookie;

public class GraphRealmClient extends AbstractRealmClient {
  private final GraphServerClient client;
  private final String endpoint;
  private final Cookie clientStickyCookie;

  public GraphRealmClient(GraphServerClient client, String endpoint, String token,
      int refreshTimeBeforeTokenExpiry, Cookie clientStickyCookie) {
    super(token, refreshTimeBeforeTokenExpiry);
    this.client = client;
    this.endpoint = endpoint;
    this.clientStickyCookie = clientStickyCookie;
  }

  @Override
  protected String refreshToken(String token) throws IOException {
    return client.refreshToken(this.endpoint, token).getToken();
  }

  public Cookie getPgxInstanceStickyCookie() {
    return clientStickyCookie;
  }
}
