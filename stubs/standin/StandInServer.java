/*
 * Stand-in server, for tests and the example only. It stands in for an Autonomous Database's token
 * broker and Graph Studio environment and for a Graph Server's token endpoint, on loopback. PGX itself
 * is not served.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Arguments: port (0 takes a free one), tenant, database, user:password pairs split by commas,
 * memory limit in GB, token lifetime in seconds, job duration in milliseconds.
 */
public class StandInServer {

    private static final Pattern STUDIO_PATH =
            Pattern.compile("/graphstudio/[^/]+/modeler/(environment(/status)?|jobs/(\\d+))");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final String tenant;
    private final String database;
    private final Map<String, String> passwords = new HashMap<>();
    private final long memoryLimit;
    private final long tokenLifetimeMillis;
    private final long jobDurationMillis;
    private final String instanceId = UUID.randomUUID().toString();
    private final MACSigner signer;
    private final MACVerifier verifier;
    private final Map<Long, PendingJob> jobs = new LinkedHashMap<>();
    private String environmentStatus = "DETACHED";

    private StandInServer(String[] args) throws IOException, JOSEException {
        tenant = args[1];
        database = args[2];
        for (String pair : args[3].split(",")) {
            String[] userAndPassword = pair.split(":", 2);
            passwords.put(userAndPassword[0], userAndPassword[1]);
        }
        memoryLimit = Long.parseLong(args[4]);
        tokenLifetimeMillis = Long.parseLong(args[5]) * 1000;
        jobDurationMillis = Long.parseLong(args[6]);
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        signer = new MACSigner(secret);
        verifier = new MACVerifier(secret);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0])), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server.
     *
     * @param args the settings, as described on the class
     * @return the running server
     * @throws Exception when the arguments are wrong or the port is taken
     */
    public static StandInServer start(String... args) throws Exception {
        StandInServer standIn = new StandInServer(args);
        standIn.server.start();
        return standIn;
    }

    /**
     * Starts a server and keeps it running.
     *
     * @param args the settings, as described on the class
     * @throws Exception when the arguments are wrong or the port is taken
     */
    public static void main(String[] args) throws Exception {
        System.out.println("stand-in server listening on " + start(args).getUrl());
    }

    /**
     * @return the URL the server answers at, without a trailing slash
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Stops the server at once.
     */
    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            Map<?, ?> body = bytes.length == 0 ? Map.of() : JSON.readValue(bytes, Map.class);
            Matcher studio = STUDIO_PATH.matcher(path);
            if (path.endsWith("/auth/token")) {
                graphServerToken(exchange, method, body);
            } else if (path.equals("/broker/pdbcs/public/v1/token") && method.equals("POST")) {
                brokerToken(exchange, body);
            } else if (!studio.matches()) {
                reply(exchange, 404, Map.of("message", "no such resource: " + path));
            } else if (subject(exchange.getRequestHeaders().getFirst("x-auth-token")) == null) {
                reply(exchange, 401, Map.of("message", "no valid x-auth-token"));
            } else {
                settleJobs();
                graphStudio(exchange, method, body, studio);
            }
        } catch (Exception e) {
            reply(exchange, 400, Map.of("message", String.valueOf(e.getMessage())));
        }
    }

    private void brokerToken(HttpExchange exchange, Map<?, ?> body) throws Exception {
        String user = null;
        if ("password".equals(body.get("grant_type")) && tenant.equals(body.get("tenant_name"))
                && database.equals(body.get("database_name"))) {
            user = passwordUser(body);
        } else if ("refresh_token".equals(body.get("grant_type"))) {
            user = subject(body.get("token"));
        }
        if (user == null) {
            reply(exchange, 401, Map.of("code", "401", "error", "invalid_grant",
                    "message", "invalid credentials or token"));
        } else {
            reply(exchange, 200, Map.of("access_token", issueToken(user)));
        }
    }

    private void graphServerToken(HttpExchange exchange, String method, Map<?, ?> body) throws Exception {
        String user = null;
        if (method.equals("POST") && body.containsKey("kerberosTicket")) {
            String ticketUser = new String(Base64.getDecoder().decode((String) body.get("kerberosTicket")),
                    StandardCharsets.UTF_8).trim();
            user = passwords.containsKey(ticketUser) ? ticketUser : null;
        } else if (method.equals("POST")) {
            user = passwordUser(body);
        } else if (method.equals("PUT")) {
            user = subject(body.get("token"));
        }
        if (user == null) {
            reply(exchange, 401, Map.of("error_message", "authentication failed"));
        } else {
            exchange.getResponseHeaders().add("Set-Cookie", "PGX_INSTANCE_STICKY_COOKIE=" + instanceId + "; Path=/");
            reply(exchange, 201, Map.of("access_token", issueToken(user)));
        }
    }

    private void graphStudio(HttpExchange exchange, String method, Map<?, ?> body, Matcher studio) throws IOException {
        if (studio.group(3) != null) {
            PendingJob job = jobs.get(Long.parseLong(studio.group(3)));
            reply(exchange, job == null ? 404 : 200, job == null ? Map.of("message", "no such job") : job.json);
        } else if (studio.group(2) != null) {
            reply(exchange, 200, environmentStatus);
        } else if (method.equals("POST")) {
            reply(exchange, 200, startJob(exchange, body, "ENVIRONMENT_CREATION", "ATTACHING", "ATTACHED"));
        } else if (method.equals("DELETE")) {
            reply(exchange, 200, startJob(exchange, body, "ENVIRONMENT_STOP", "DETACHING", "DETACHED"));
        } else if (method.equals("PUT")) {
            reply(exchange, 200, startJob(exchange, body, "ENVIRONMENT_RESTART", "RESTARTING", "ATTACHED"));
        } else {
            reply(exchange, 405, Map.of("message", "method not allowed"));
        }
    }

    private Map<String, Object> startJob(HttpExchange exchange, Map<?, ?> body, String type, String during,
            String after) {
        long id = jobs.size() + 1;
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("name", type.toLowerCase());
        json.put("description", type + " of database " + database);
        json.put("type", type);
        json.put("status", "STARTED");
        json.put("createdBy", subject(exchange.getRequestHeaders().getFirst("x-auth-token")));
        json.put("error", null);
        json.put("log", new ArrayList<Map<String, Object>>());
        PendingJob job = new PendingJob(json, System.currentTimeMillis() + jobDurationMillis, after);
        Object memory = body.get("memory");
        if (type.equals("ENVIRONMENT_CREATION") && ((Number) memory).longValue() > memoryLimit) {
            job.error = "requested memory of " + memory + " GB exceeds the limit of " + memoryLimit + " GB";
            job.after = environmentStatus;
        }
        jobs.put(id, job);
        environmentStatus = during;
        addLog(json, type + " started");
        return json;
    }

    /**
     * Ends every job whose time has come, in the order they started, and sets the environment status
     * it leads to.
     */
    private void settleJobs() {
        long now = System.currentTimeMillis();
        for (PendingJob job : jobs.values()) {
            if (job.json.get("status").equals("STARTED") && job.finishesAt <= now) {
                job.json.put("status", job.error == null ? "FINISHED" : "FAILED");
                job.json.put("error", job.error);
                environmentStatus = job.after;
                addLog(job.json, job.error == null ? job.json.get("type") + " finished" : job.error);
            }
        }
    }

    private static void addLog(Map<String, Object> job, String message) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("timestamp", System.currentTimeMillis());
        entry.put("log", message);
        ((List<Map<String, Object>>) job.get("log")).add(entry);
    }

    private String passwordUser(Map<?, ?> body) {
        Object user = body.get("username");
        String password = passwords.get(user);
        return password != null && password.equals(body.get("password")) ? (String) user : null;
    }

    private String issueToken(String user) throws JOSEException {
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .subject(user)
                .jwtID(UUID.randomUUID().toString())
                .expirationTime(new Date(System.currentTimeMillis() + tokenLifetimeMillis))
                .build();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
        jwt.sign(signer);
        return jwt.serialize();
    }

    /**
     * @return the user of a live token of this server, else null
     */
    private String subject(Object token) {
        try {
            SignedJWT jwt = SignedJWT.parse(String.valueOf(token));
            Date expiry = jwt.getJWTClaimsSet().getExpirationTime();
            boolean live = jwt.verify(verifier) && expiry != null && expiry.after(new Date());
            return live ? jwt.getJWTClaimsSet().getSubject() : null;
        } catch (ParseException | JOSEException e) {
            return null;
        }
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A job as the server keeps it: its JSON, when it ends, how, and the status it leaves.
     */
    private static class PendingJob {
        private final Map<String, Object> json;
        private final long finishesAt;
        private String after;
        private String error;

        PendingJob(Map<String, Object> json, long finishesAt, String after) {
            this.json = json;
            this.finishesAt = finishesAt;
            this.after = after;
        }
    }
}
