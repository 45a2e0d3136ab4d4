/*
 * Obtains access tokens from a token endpoint under the given endpoint, either with a password
 * grant or by exchanging an existing token. Both paths build a map of grant type, tenant, database
 * and credentials. requestToken POSTs that map as JSON with a fresh random request ID and returns
 * its access_token field. The request ID is included in error messages so a failed call can be
 * identified.
 */
package oracle.pg.rdbms.internal.adb;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import oracle.pg.rdbms.AdbGraphClientConfiguration;
import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.internal.AbstractHttpClient;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;

public class BrokerClient extends AbstractHttpClient {

    private static final String REQUEST_ID_PREFIX = "GraphClient-";

    private final AdbGraphClientConfiguration config;
    private final URI tokenUrl;

    public BrokerClient(AdbGraphClientConfiguration config, URI endpoint) {
        super(config.getHttpClient());
        this.config = config;
        this.tokenUrl = appendPath(endpoint, "broker/pdbcs/public/v1/token");
    }

    public String createToken(String username, String password) {
        Map<String, Object> request = new HashMap<>();
        request.put("grant_type", "password");
        request.put("tenant_name", config.getTenant());
        request.put("database_name", config.getDatabase());
        request.put("username", username);
        request.put("password", password);
        return requestToken(request);
    }

    public String refreshToken(String token) {
        Map<String, Object> request = new HashMap<>();
        request.put("grant_type", "refresh_token");
        request.put("tenant_name", config.getTenant());
        request.put("database_name", config.getDatabase());
        request.put("token", token);
        return requestToken(request);
    }

    /**
     * Status 200 with a non-empty token returns it, and status 200 without one throws. Any other
     * status throws with the body's code, error and message fields, and absent fields print as
     * "null".
     */
    private String requestToken(Map<String, Object> request) {
        String requestId = generateRequestId();
        JsonResponse response = postJson(tokenUrl, request, requestId, null);
        Map<String, Object> body = response.getBody();
        if (response.getStatusCode() == HttpStatus.SC_OK) {
            String token = (String) body.get(ACCESS_TOKEN);
            if (StringUtils.isEmpty(token)) {
                throw new GraphClientException("failed to obtain authentication token. "
                        + "Request ID = " + requestId);
            }
            return token;
        } else {
            throw new GraphClientException("authentication failure: code = " + body.get("code")
                    + ", error = " + body.get("error") + ", message = " + body.get("message")
                    + ", request id = " + requestId);
        }
    }

    /**
     * IDs are always 32 characters: the 12-character prefix plus 20 random alphanumerics.
     */
    private static String generateRequestId() {
        return REQUEST_ID_PREFIX + RandomStringUtils.randomAlphanumeric(32 - REQUEST_ID_PREFIX.length());
    }

}
