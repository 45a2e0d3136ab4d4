/*
 * Calls the environment and job endpoints under the "graphstudio" path, authenticating each
 * request with an x-auth-token header taken fresh from the token supplier. Attach, detach and
 * reattach are POST, DELETE and PUT on one environment URL. Those three and getJob turn the JSON
 * reply into a Job through parseJobResponse, which hands this client to each Job.
 * getEnvironmentStatus instead executes its GET directly on the HttpClient and reads the body as a
 * JSON string naming an EnvironmentStatus constant. Every method throws GraphClientException on
 * any status other than 200.
 */
package oracle.pg.rdbms.internal.adb;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import oracle.pg.rdbms.AdbGraphClientConfiguration;
import oracle.pg.rdbms.EnvironmentStatus;
import oracle.pg.rdbms.Job;
import oracle.pg.rdbms.exception.GraphClientException;
import oracle.pg.rdbms.internal.AbstractHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Client to interact with the Graph Studio environment and job endpoints.
 */
@Slf4j
public class GraphStudioClient extends AbstractHttpClient {

    @Getter
    private final AdbGraphClientConfiguration config;
    @Getter
    private final ExecutorService executorService;
    private final URI graphStudioUrl;
    private final URI environmentUrl;
    /**
     * Called once per request, so each call sends the supplier's current token.
     */
    private final Supplier<String> tokenSupplier;

    public GraphStudioClient(AdbGraphClientConfiguration config, ExecutorService executorService, URI endpoint,
            Supplier<String> tokenSupplier) {
        super(config.getHttpClient());
        this.config = config;
        this.executorService = executorService;
        this.graphStudioUrl = appendPath(endpoint, "graphstudio");
        // With API version V this is <endpoint>/graphstudio/V/modeler/environment, the URL shared
        // by attach, detach and reattach.
        this.environmentUrl =
                appendPath(graphStudioUrl, config.getGraphStudioApiVersion() + "/modeler/environment");
        this.tokenSupplier = tokenSupplier;
    }

    public EnvironmentStatus getEnvironmentStatus() {
        URI url = appendPath(environmentUrl, "status");
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("x-auth-token", tokenSupplier.get());
        try {
            log.info("GET {}", url);
            // Executed without the base class context, so the shared cookie store is not used and
            // no JSON Accept header is set.
            HttpResponse response = httpClient.execute(httpGet);
            try {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    // The raw response body is included in the message as returned.
                    throw new GraphClientException("failed to get status (HTTP "
                            + statusCode + "): " + EntityUtils.toString(response.getEntity()));
                }
                String value = objectMapper.readValue(response.getEntity().getContent(), String.class);
                // A name that is not an EnvironmentStatus constant throws
                // IllegalArgumentException, which is not wrapped.
                return EnvironmentStatus.valueOf(value);
            } finally {
                close(response);
            }
        } catch (IOException e) {
            throw new GraphClientException("could not execute request GET " + url, e);
        }
    }

    public Job getJob(long jobId) {
        // Example: job 42 is fetched from <endpoint>/graphstudio/V/modeler/jobs/42.
        URI url = appendPath(graphStudioUrl, config.getGraphStudioApiVersion() + "/modeler/jobs/" + jobId);
        Map<String, String> tokenHeader = Collections.singletonMap("x-auth-token", tokenSupplier.get());
        JsonResponse response = getJson(url, null, tokenHeader);
        if (response.getStatusCode() != HttpStatus.SC_OK) {
            throw new GraphClientException("failed to get job status: " + response.getBody());
        }
        return parseJobResponse(response.getBody());
    }

    public Job attachEnvironment(int memory) {
        Map<String, Object> request = new HashMap<>();
        request.put("memory", memory);
        // Only the overall memory comes from the caller; every interpreter memory is fixed at 1.
        request.put("pgxInterpreterMemory", 1);
        request.put("pgqlInterpreterMemory", 1);
        request.put("markdownInterpreterMemory", 1);
        request.put("pythonInterpreterMemory", 1);
        request.put("rdfInterpreterMemory", 1);
        request.put("jdbcInterpreterMemory", 1);
        Map<String, String> tokenHeader = Collections.singletonMap("x-auth-token", tokenSupplier.get());
        JsonResponse response = postJson(environmentUrl, request, null, tokenHeader);
        if (response.getStatusCode() != HttpStatus.SC_OK) {
            throw new GraphClientException("failed to attach: " + response.getBody());
        }
        return parseJobResponse(response.getBody());
    }

    public Job detachEnvironment() {
        Map<String, String> tokenHeader = Collections.singletonMap("x-auth-token", tokenSupplier.get());
        JsonResponse response = deleteJson(environmentUrl, null, tokenHeader);
        if (response.getStatusCode() != HttpStatus.SC_OK) {
            throw new GraphClientException("failed to detach: " + response.getBody());
        }
        return parseJobResponse(response.getBody());
    }

    public Job reattachEnvironment() {
        Map<String, String> tokenHeader = Collections.singletonMap("x-auth-token", tokenSupplier.get());
        // A null body means the PUT is sent without an entity.
        JsonResponse response = putJson(environmentUrl, null, null, tokenHeader);
        if (response.getStatusCode() != HttpStatus.SC_OK) {
            throw new GraphClientException("failed to restart: " + response.getBody());
        }
        return parseJobResponse(response.getBody());
    }

    private Job parseJobResponse(Map<String, Object> json) {
        // Going through String.valueOf accepts the id as a JSON number or string; a missing id
        // becomes "null" and throws NumberFormatException.
        long id = Long.parseLong(String.valueOf(json.get("id")));
        // Missing text fields become the string "null", not null, e.g. an absent error field
        // yields "null".
        String name = String.valueOf(json.get("name"));
        String description = String.valueOf(json.get("description"));
        // Type and status must match enum constant names exactly, otherwise valueOf throws
        // IllegalArgumentException.
        Job.Type type = Job.Type.valueOf(String.valueOf(json.get("type")));
        Job.Status status = Job.Status.valueOf(String.valueOf(json.get("status")));
        String createdBy = String.valueOf(json.get("createdBy"));
        String error = String.valueOf(json.get("error"));
        // A missing log field leaves the entry list empty rather than failing.
        List<Map<String, String>> logs = (List<Map<String, String>>) json.get("log");
        List<Job.LogEntry> logEntries = new ArrayList<>();
        if (logs != null) {
            logs.forEach(row -> {
                // Timestamps are read as epoch milliseconds, e.g. 1000 becomes one second after
                // the epoch.
                Date timestamp = new Date(Long.parseLong(String.valueOf(row.get("timestamp"))));
                logEntries.add(new Job.LogEntry(timestamp, row.get("log")));
            });
        }
        return new Job(this, id, name, description, type, status, createdBy, error, logEntries);
    }

}
