package oracle.pg.rdbms;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.nimbusds.jose.util.StandardCharset;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.util.JsonUtil;

/**
 * Utility class used to create and refresh JWT tokens through a backend connected to PGX server.
 */
public class TokenUtils {

  /**
   * Only a response cookie with exactly this name is returned as the sticky cookie.
   */
  private static final String CLIENT_STICKY_COOKIE_IDENTIFIER = "PGX_INSTANCE_STICKY_COOKIE";

  /**
   * Obtains a JWT token from the server.
   *
   * @param baseUrl
   *     the base url, e.g. {@code http://localhost:7007/sombrero/}
   * @param username
   *     the username
   * @param password
   *     the password
   * @return a SombreroResponse instance
   * @throws IOException
   *     if a general I/O error occurs
   * @throws IllegalArgumentException
   *     if PGX server returns an error
   */
  public static ClientResponse createToken(String baseUrl, String username, String password)
          throws IOException {
    Map<String, String> body = new HashMap<>();
    body.put("username", username);
    body.put("password", password);
    return requestToken(baseUrl, "POST", body);
  }

  /**
   * Reads the whole ticket file and Base64-encodes it; an unreadable or missing file becomes
   * IllegalArgumentException instead of IOException.
   */
  private static String encodeKerberosTicket(String kerberosTicketPath) {
    try {
      byte[] bytes = Files.readAllBytes(Paths.get(kerberosTicketPath));
      return Base64.getEncoder().encodeToString(bytes);
    } catch (IOException ex) {
      throw new IllegalArgumentException("Kerberos ticket not found.", ex);
    }
  }

  /**
   * Obtains a JWT token from the server, using the provided kerberos ticket.
   *
   * @param baseUrl
   *     the base url, e.g. {@code http://localhost:7007/sombrero/}
   * @param kerberosTicketPath
   *     the path to the kerberos ticket
   * @return a SombreroResponse instance
   * @throws IOException
   *     if a general I/O error occurs
   * @throws IllegalArgumentException
   *     if PGX server returns an error
   */
  public static ClientResponse createToken(String baseUrl, String kerberosTicketPath)
      throws IOException {
    Map<String, String> body = new HashMap<>();
    body.put("kerberosTicket", encodeKerberosTicket(kerberosTicketPath));
    return requestToken(baseUrl, "POST", body);
  }

  /**
   * Refreshes a valid JWT token.
   *
   * @param baseUrl
   *     the base url, e.g. {@code http://localhost:7007/sombrero/}
   * @param token
   *     an existing valid token
   * @return a SombreroResponse instance
   * @throws IOException
   *     if a general I/O error occurs
   * @throws IllegalArgumentException
   *     if PGX server returns an error
   */
  public static ClientResponse refreshToken(String baseUrl, String token) throws IOException {
    Map<String, String> body = new HashMap<>();
    body.put("token", token);
    return requestToken(baseUrl, "PUT", body);
  }

  /**
   * Sends the body as UTF-8 JSON to <baseUrl>/auth/token; POST creates a token, PUT refreshes one.
   */
  private static ClientResponse requestToken(String baseUrl, String requestMethod, Map<String, String> body) throws IOException {
    if (baseUrl.endsWith("/")) {
      baseUrl = baseUrl.substring(0, baseUrl.length() - 1); // remove trailing slash
    }
    String json = JsonUtil.toJson(body);
    URL url = new URL(baseUrl + "/auth/token");
    HttpURLConnection con = null;
    try {
      // Installed as the JVM-wide default handler so the connection records response cookies here;
      // this replaces any previous default on every request.
      CookieManager cookieManager = new CookieManager();
      CookieManager.setDefault(cookieManager);
      con = (HttpURLConnection) url.openConnection();
      con.setRequestMethod(requestMethod);
      con.setRequestProperty("Content-Type", "application/json");
      con.setDoOutput(true);
      try (OutputStream os = con.getOutputStream()) {
        byte[] payload = json.getBytes(StandardCharset.UTF_8);
        os.write(payload, 0, payload.length);
      }

      // Only 201 counts as success; any other status is read from the error stream and thrown with
      // its error_message.
      if (con.getResponseCode() == 201) {
        // get the token
        Map<String, String> response = parseResponse(con.getInputStream());
        // Null when the reply has no access_token entry.
        String token = response.get("access_token");
        String stickyCookie = null;
        // get the cookie
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        // The first matching cookie wins; stickyCookie stays null if none matches.
        for (HttpCookie cookie : cookies) {
          if (cookie.getName().equals(CLIENT_STICKY_COOKIE_IDENTIFIER)) {
            stickyCookie = cookie.getValue();
            break;
          }
        }
        return new SombreroResponse(token, stickyCookie);
      } else {
        Map<String, String> response = parseResponse(con.getErrorStream());
        throw new IllegalArgumentException(response.get("error_message"));
      }
    } catch (JsonParseException e) {
      // A non-JSON reply to a plain http URL gets a hint to switch to HTTPS.
      if (baseUrl.toLowerCase().startsWith("http://")) {
        throw new IllegalArgumentException("Could not parse server response. Try to use HTTPS instead of HTTP.", e);
      } else {
        throw new IllegalArgumentException("Could not parse server response.", e);
      }
    } finally {
      if (con != null) {
        // Runs on success and on every exception path, releasing the connection.
        con.disconnect();
      }
    }
  }

  private static Map<String, String> parseResponse(InputStream is) throws IOException {
    return JsonUtil.readValue(is, new TypeReference<Map<String, String>>() {
    });
  }
}
