/*
 * Obtains and renews access tokens from a graph server's auth/token resource. Credentials or a
 * file's Base64 contents are POSTed as JSON, and renewal uses a PUT. Every reply passes through
 * parseResponse, which yields a TokenResponse holding the token and the instance sticky cookie.
 */
package oracle.pg.rdbms.internal.onprem;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.internal.AbstractHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;

public class GraphServerClient extends AbstractHttpClient {
  private static final String CLIENT_STICKY_COOKIE_IDENTIFIER = "PGX_INSTANCE_STICKY_COOKIE";

  public GraphServerClient(HttpClient httpClient) {
    super(httpClient);
  }

  public TokenResponse createToken(String endpoint, String username, String password)
      throws IOException {
    Map<String, Object> request = new HashMap<>();
    request.put("username", username);
    request.put("password", password);
    return parseResponse(this.postJson(getTokenUrl(endpoint), request));
  }

  public TokenResponse createToken(String endpoint, String kerberosTicketPath)
      throws IOException {
    // The whole file is read into memory and sent as one string, so a missing or unreadable file
    // throws IOException before any request is made.
    byte[] bytes = Files.readAllBytes(Paths.get(kerberosTicketPath));
    String encodedTicket = Base64.getEncoder().encodeToString(bytes);
    Map<String, Object> request = Collections.singletonMap("kerberosTicket", encodedTicket);
    return parseResponse(this.postJson(getTokenUrl(endpoint), request));
  }

  public TokenResponse refreshToken(String endpoint, String token) throws IOException {
    Map<String, Object> request = Collections.singletonMap("token", token);
    // Renewal uses PUT on the same URL that creation POSTs to.
    return parseResponse(this.putJson(getTokenUrl(endpoint), request));
  }

  private static URI getTokenUrl(String endpoint) {
    try {
      URI base = new URI(endpoint);
      return appendPath(base, "auth/token");
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("invalid URL given", e);
    }
  }

  private static TokenResponse parseResponse(JsonResponse response) {
    // Only 201 Created counts as success. Any other status, even 200, throws with the body's
    // error_message, which reads "null" if it is absent.
    if (response.getStatusCode() == HttpStatus.SC_CREATED) {
      String token = (String) response.getBody().get(ACCESS_TOKEN);
      // A 201 reply without a non-empty token still fails.
      if (StringUtils.isEmpty(token)) {
        throw new GraphClientException("failed to obtain token");
      }
      return new TokenResponse(token, getStickyCookie(response));
    }
    throw new GraphClientException(String.valueOf(response.getBody().get("error_message")));
  }

  private static Cookie getStickyCookie(JsonResponse response) {
    CookieStore cookies = response.getCookies();
    if (cookies != null) {
      // Returns the first cookie whose name matches exactly. The result is null when there is no
      // store or no match, so callers must allow for a missing cookie.
      return cookies.getCookies().stream().filter(cookie -> cookie.getName().equals(
          CLIENT_STICKY_COOKIE_IDENTIFIER)).findFirst().orElse(null);
    }
    return null;
  }
}
