package oracle.pg.rdbms;

/**
 * Response object for various Sombrero requests.
 */
public class SombreroResponse implements ClientResponse {

  private String token;
  private String cookie;

  /**
   * Either value may be null; the cookie is null when the server set no sticky cookie.
   */
  public SombreroResponse(String token, String cookie) {
    this.token = token;
    this.cookie = cookie;
  }

  /**
   * @return the token
   */
  public String getToken() {
    return token;
  }

  /**
   * @return the client sticky cookie
   */
  public String getCookie() {
    return cookie;
  }
}
