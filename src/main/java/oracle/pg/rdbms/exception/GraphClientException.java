package oracle.pg.rdbms.exception;

/**
 * Generic exception meaning that the client could not perform some task. It extends
 * {@link RuntimeException}, which means that it does not have to be handled or declared.
 */
public class GraphClientException extends RuntimeException {

    public GraphClientException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying exception as the cause so its stack trace is not lost.
     */
    public GraphClientException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
