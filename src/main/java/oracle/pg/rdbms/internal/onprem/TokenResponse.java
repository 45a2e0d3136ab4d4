/*
 * Immutable pair of a token and its sticky cookie, which may be null.
 */
package oracle.pg.rdbms.internal.onprem;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.http.cookie.Cookie;

@Getter
@AllArgsConstructor
public class TokenResponse {
  private final String token;
  private final Cookie cookie;
}
