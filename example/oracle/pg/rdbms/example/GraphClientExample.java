package oracle.pg.rdbms.example;

import java.util.concurrent.ExecutionException;

import oracle.pg.rdbms.AdbGraphClient;
import oracle.pg.rdbms.AdbGraphClientConfiguration;
import oracle.pg.rdbms.GraphServer;
import oracle.pg.rdbms.Job;
import oracle.pgx.api.ServerInstance;

/**
 * Example: starts and stops the Graph Studio environment of an ADB, then signs in to a Graph Server
 * at the same endpoint.
 */
public class GraphClientExample {

    /**
     * @param args endpoint, tenant, database, username, password, memory in GB
     * @throws Exception when a call fails
     */
    public static void main(String[] args) throws Exception {
        AdbGraphClientConfiguration config = AdbGraphClientConfiguration.builder()
                .endpoint(args[0])
                .tenant(args[1])
                .database(args[2])
                .username(args[3])
                .password(args[4])
                .build();
        try (AdbGraphClient client = new AdbGraphClient(config)) {
            System.out.println("environment status: " + client.getEnvironmentStatus());
            Job job = client.startEnvironment(Integer.parseInt(args[5]));
            String failure = null;
            try {
                job.get();
            } catch (ExecutionException e) {
                failure = e.getCause().getMessage();
            }
            job.getLogEntries().forEach(entry -> System.out.println(entry.getTimestamp() + " " + entry.getMessage()));
            if (failure != null) {
                System.out.println("start failed: " + failure);
                return;
            }
            System.out.println("environment status: " + client.getEnvironmentStatus());
            System.out.println("PGX instance: " + client.getPgxInstance().getBaseUrl());
            client.stopEnvironment().get();
        }
        ServerInstance instance = GraphServer.getInstance(args[0], args[3], args[4].toCharArray());
        System.out.println("Graph Server instance: " + instance.getBaseUrl());
    }
}
