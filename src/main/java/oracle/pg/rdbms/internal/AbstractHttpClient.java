/*
 * Wraps an Apache HttpClient so subclasses can send JSON requests and get back the status code,
 * the body parsed as a map, and the cookie store. The post, put, get and delete helpers each build
 * the matching request object and funnel into one private requestJson. That method sets the JSON
 * headers, an optional Request-Id and any extra headers, executes the call with a context created
 * once per instance, reads and parses the body, and closes the response. Serialization, I/O and
 * parse failures are all rethrown as GraphClientException. appendPath is a static helper for
 * building endpoint URLs.
 */
package oracle.pg.rdbms.internal;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import oracle.pg.rdbms.exception.GraphClientException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.util.EntityUtils;

/**
 * Abstract base for all HTTP clients.
 */
@Slf4j
public abstract class AbstractHttpClient {

    /**
     * If this key appears in a response body, the body is redacted in debug logs; subclasses also
     * read the token under this key.
     */
    protected static final String ACCESS_TOKEN = "access_token";

    protected final HttpClient httpClient;
    protected final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * One context per client instance, holding one cookie store, so every request from this
     * instance shares cookies and each JsonResponse exposes that same store.
     */
    private final HttpClientContext context;

    protected AbstractHttpClient(HttpClient httpClient) {
        // Fails at construction with NullPointerException rather than on the first request.
        this.httpClient = Objects.requireNonNull(httpClient);
        this.context = HttpClientContext.create();
        context.setAttribute(HttpClientContext.COOKIE_STORE, new BasicCookieStore());
    }

    /**
     * These shorter overloads send no Request-Id and no extra headers.
     */
    protected JsonResponse postJson(URI url, Map<String, Object> body) {
        return postJson(url, body, null, null);
    }

    protected JsonResponse postJson(URI url, Map<String, Object> body, String requestId,
            Map<String, String> additionalHeaders) {
        log.info("POST {}", url);
        return requestJson(new HttpPost(url), body, requestId, additionalHeaders);
    }

    protected JsonResponse putJson(URI url, Map<String, Object> body) {
        return putJson(url, body, null, null);
    }

    protected JsonResponse putJson(URI url, Map<String, Object> body, String requestId,
            Map<String, String> additionalHeaders) {
        log.info("PUT {}", url);
        return requestJson(new HttpPut(url), body, requestId, additionalHeaders);
    }

    protected JsonResponse getJson(URI url, String requestId, Map<String, String> additionalHeaders) {
        return requestJson(new HttpGet(url), requestId, additionalHeaders);
    }

    protected JsonResponse deleteJson(URI url, String requestId, Map<String, String> additionalHeaders) {
        return requestJson(new HttpDelete(url), requestId, additionalHeaders);
    }

    /**
     * The body is serialized only when non-null, so putJson with a null body sends no entity. The
     * inner requestJson turns its own I/O errors into GraphClientException, so this catch only
     * sees serialization failures.
     */
    private JsonResponse requestJson(HttpEntityEnclosingRequestBase request, Map<String, Object> body,
            String requestId, Map<String, String> additionalHeaders) {
        try {
            if (body != null) {
                StringEntity entity = new StringEntity(objectMapper.writeValueAsString(body), StandardCharsets.UTF_8);
                request.setEntity(entity);
            }
            return requestJson(request, requestId, additionalHeaders);
        } catch (IOException e) {
            throw new GraphClientException("could not serialize JSON", e);
        }
    }

    private JsonResponse requestJson(HttpRequestBase request, String requestId,
            Map<String, String> additionalHeaders) {
        URI url = request.getURI();
        try {
            request.setHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.toString());
            // Content-Type is set on every request, including GET and DELETE, which carry no body.
            request.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
            if (requestId != null) {
                request.setHeader("Request-Id", requestId);
            }
            if (additionalHeaders != null) {
                // setHeader overwrites a header of the same name, so caller headers can replace
                // the JSON defaults above.
                additionalHeaders.forEach(request::setHeader);
            }
            HttpResponse response = httpClient.execute(request, context);
            int statusCode = response.getStatusLine().getStatusCode();
            log.debug("statusCode = {}", statusCode);

            try {
                // The whole body is read as UTF-8 text first, so the same string can be logged and
                // then parsed.
                String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                // responses carrying an access token are not written to the log
                log.debug("response (raw) = {}", responseBody.contains(ACCESS_TOKEN) ? "<redacted>" : responseBody);
                // A body that is the JSON literal null yields a null map, hence the null check
                // below. Valid JSON that is not an object fails with a mapping error, not a
                // JsonParseException, and reaches the outer catch as "could not execute request".
                Map<String, Object> json = objectMapper.readValue(responseBody, Map.class);
                log.debug("response (parsed) = {}",
                        json != null && json.containsKey(ACCESS_TOKEN) ? "<redacted>" : json);
                return new JsonResponse(statusCode, json, context.getCookieStore());
            } catch (JsonParseException e) {
                // A reply that is not JSON over plain http gets a message suggesting HTTPS; any
                // other scheme gets the generic message.
                if ((url.getScheme() != null) && url.getScheme().equals("http")) {
                    throw new GraphClientException("Could not parse server response. "
                            + "Try to use HTTPS instead of HTTP.", e);
                } else {
                    throw new GraphClientException("Could not parse server response.", e);
                }
            } finally {
                // Runs after success and after a parse failure alike; an IOException from closing
                // is handled by the outer catch.
                close(response);
            }
        } catch (IOException e) {
            String message = "could not execute request " + request.getMethod() + " " + url;
            // The request ID is appended only when one was given, so the message can be matched to
            // that call.
            if (StringUtils.isNotEmpty(requestId)) {
                message += " (request ID = " + requestId + ")";
            }
            throw new GraphClientException(message, e);
        }
    }

    /**
     * Only CloseableHttpResponse instances are closed; other response types are left untouched.
     */
    protected static void close(HttpResponse response) throws IOException {
        if (response instanceof CloseableHttpResponse) {
            ((CloseableHttpResponse) response).close();
        }
    }

    @VisibleForTesting
    public static URI appendPath(URI uri, String path) {
        log.trace("append {} to {}", path, uri);
        try {
            String relPathToAdd = path.startsWith("/") ? path.substring(1) : path;
            String currentPath = uri.getPath();
            String pathWithoutTrailingSlash = currentPath.endsWith("/")
                    ? currentPath.substring(0, currentPath.length() - 1)
                    : currentPath;
            return new URI(uri.getScheme(), uri.getAuthority(), pathWithoutTrailingSlash + "/" + relPathToAdd,
                    uri.getQuery(), uri.getFragment()).normalize();
        } catch (URISyntaxException e) {
            throw new GraphClientException("could not parse URL", e);
        }
    }

    /**
     * Body may be null when the server returned the JSON literal null; cookies is the client's
     * shared store.
     */
    @AllArgsConstructor
    @Getter
    protected static class JsonResponse {

        private final int statusCode;
        private final Map<String, Object> body;
        private final CookieStore cookies;

    }

}
