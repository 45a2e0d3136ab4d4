/*
 * Holds a JWT with its expiry time and returns it from getToken. If the token expires within the
 * configured margin, getToken first replaces it with the result of the subclass's refreshToken.
 * setToken parses before storing, so a token that fails to parse never replaces the current one.
 */
package oracle.pg.rdbms.internal;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import oracle.pgx.realm.client.RealmClient;

/**
 * Abstract base for realm client. {@link #getToken} refreshes the token by calling
 * {@link #refreshToken(String)} once it expires within 'refreshTimeBeforeTokenExpiry' seconds.
 */
public abstract class AbstractRealmClient implements RealmClient {

    private String token;
    /**
     * Margin in seconds; getToken multiplies it by 1000 to compare in milliseconds.
     */
    private long refreshTimeBeforeTokenExpiry;
    private Date tokenExpirationDate;

    public AbstractRealmClient(String token, long refreshTimeBeforeTokenExpiry) {
        setToken(token);
        this.refreshTimeBeforeTokenExpiry = refreshTimeBeforeTokenExpiry;
    }

    public void setToken(String token) {
        try {
            JWT jwt = JWTParser.parse(token);
            tokenExpirationDate = jwt.getJWTClaimsSet().getExpirationTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Could not parse token: " + e.getMessage(), e);
        }
        this.token = token;
    }

    @Override
    public String getToken() {
        try {
            // Example with a margin of 300 seconds: a token expiring in 240 seconds is refreshed
            // now, and one expiring in 400 seconds is kept.
            Date actualDatePlusMargin = new Date(new Date().getTime()
                    + (refreshTimeBeforeTokenExpiry * 1000));
            if (actualDatePlusMargin.after(tokenExpirationDate)) {
                // Going through setToken updates the stored expiry along with the token.
                setToken(refreshToken(token));
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return token;
    }

    protected abstract String refreshToken(String token) throws IOException;
}
