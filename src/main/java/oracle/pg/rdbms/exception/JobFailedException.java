package oracle.pg.rdbms.exception;

/**
 * A job sent to the Graph Studio server failed.
 */
public class JobFailedException extends GraphClientException {

    /**
     * Carries only the message; a failed job has no Throwable cause.
     */
    public JobFailedException(String msg) {
        super(msg);
    }

}
