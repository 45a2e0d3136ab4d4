/*
 * Supplies a realm client with a JWT token and renews it through TokenUtils.refreshToken when it
 * nears expiry. setToken parses each token to cache its expiration time. getToken compares that
 * time with now plus a margin in seconds before deciding to refresh. The sticky cookie stays fixed
 * after construction.
 */
package oracle.pg.rdbms;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import oracle.pgx.realm.client.RealmClient;

public class DatabaseRealmClient implements RealmClient {
  private String token;
  private String baseUrl;
  private int refreshTimeBeforeTokenExpiry;
  private Date tokenExpirationDate;
  private String clientStickyCookie;

  public DatabaseRealmClient(
      String baseUrl,
      String token,
      int refreshTimeBeforeTokenExpiry,
      String clientStickyCookie) {
    setBaseUrl(baseUrl);
    // setToken fills tokenExpirationDate, which getToken needs; a token that cannot be parsed
    // throws IllegalArgumentException here.
    setToken(token);
    this.refreshTimeBeforeTokenExpiry = refreshTimeBeforeTokenExpiry;
    this.clientStickyCookie = clientStickyCookie;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public void setRefreshTimeBeforeTokenExpiry(int refreshTimeBeforeTokenExpiry) {
    this.refreshTimeBeforeTokenExpiry = refreshTimeBeforeTokenExpiry;
  }

  public void setToken(String token) {
    try {
      JWT jwt = JWTParser.parse(token);
      this.tokenExpirationDate = jwt.getJWTClaimsSet().getExpirationTime();
    } catch (ParseException e) {
      throw new IllegalArgumentException("Could not parse token: " + e.getMessage(), e);
    }

    this.token = token;
  }

  @Override
  public String getToken() {
    try {
      // The margin is in seconds: with 60, a token expiring within the next 60000 ms is refreshed.
      Date actualDatePlusMargin = new Date(
          new Date().getTime() + refreshTimeBeforeTokenExpiry * 1000);
      // refresh the token if it expires in refreshTimeBeforeTokenExpiry or earlier
      if (actualDatePlusMargin.after(tokenExpirationDate)) {
        // Passing the new token through setToken also updates the cached expiry.
        setToken(TokenUtils.refreshToken(baseUrl, token).getToken());
      }
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }

    return token;
  }

  @Override
  public String getPgxInstanceStickyCookie() {
    return this.clientStickyCookie;
  }
}
