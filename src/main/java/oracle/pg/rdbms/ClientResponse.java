package oracle.pg.rdbms;

/**
 * Response object for various client requests.
 */
public interface ClientResponse {
  /**
   * @return the token
   */
  String getToken();

  /**
   * Implementations without a sticky cookie can rely on this null default.
   */
  default String getCookie() {
    return null;
  }
}
