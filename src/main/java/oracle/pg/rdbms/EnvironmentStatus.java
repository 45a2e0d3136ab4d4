package oracle.pg.rdbms;

/**
 * Status of the Graph Studio environment of an ADB instance, as reported by the environment
 * status endpoint.
 */
public enum EnvironmentStatus {
    ATTACHED,
    ATTACHING,
    DETACHED,
    DETACHING,
    RESTARTING
}
