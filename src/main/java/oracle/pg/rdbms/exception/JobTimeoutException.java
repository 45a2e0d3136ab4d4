package oracle.pg.rdbms.exception;

/**
 * The client timed out while waiting for a Job.
 *
 * <p>
 * Important: The Job may still be running.
 * </p>
 */
public class JobTimeoutException extends GraphClientException {

    /**
     * Message only; the job on the server may not have stopped.
     */
    public JobTimeoutException(String msg) {
        super(msg);
    }

}
