/*
 * Job is a CompletableFuture<Void> that mirrors a remote job and completes when that job stops
 * running. poll() hands a loop to the client's executor. The loop fetches the job by id through
 * client.getJob, copies its status, error and log entries into this object, and sleeps for the
 * configured interval. Once the status is no longer running, completeFuture turns the final status
 * into normal, exceptional or cancelled completion.
 */
package oracle.pg.rdbms;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import oracle.pg.rdbms.exception.JobFailedException;
import oracle.pg.rdbms.exception.JobTimeoutException;
import oracle.pg.rdbms.internal.adb.GraphStudioClient;

/**
 * Representation of an asynchronous job.
 * <p>
 * This is a {@link CompletableFuture} that completes either when the job execution is finished or fails together with the execution error message.
 */
@AllArgsConstructor
@Getter
@Slf4j
public class Job extends CompletableFuture<Void> {

    public enum Type {
        ENVIRONMENT_CREATION,
        ENVIRONMENT_STOP,
        ENVIRONMENT_RESTART
    }

    /**
     * Only CANCELLING and STARTED count as running; poll keeps looping while the latest fetched
     * status is one of these.
     */
    public enum Status {
        CANCELLING(true),
        CANCELLED(false),
        FAILED(false),
        FINISHED(false),
        STARTED(true),
        TIMED_OUT(false);

        @Getter
        boolean running;

        Status(boolean running) {
            this.running = running;
        }
    }

    private GraphStudioClient client;

    private long id;
    private String name;
    private String description;
    private Type type;
    private Status status;
    private String createdBy;
    private String error;

    private List<LogEntry> logEntries;

    public static class LogEntry {
        @Getter
        private Date timestamp;
        @Getter
        private String message;

        public LogEntry(Date timestamp, String message) {
            this.timestamp = timestamp;
            this.message = message;
        }
    }

    /**
     * Starts polling the status of the job in the configured interval using the configured executor service to not block the current thread.
     *
     * @return this to chain multiple calls
     */
    public Job poll() {
        // Returning here keeps a second poll() call on a completed job from starting another
        // polling task.
        if (this.isDone()) {
            log.debug("future is already set to 'done'. Do nothing.");
            return this;
        }

        // A job already built with a final status is left incomplete here, since completeFuture
        // only runs from the polling loop.
        if (!status.isRunning()) {
            log.debug("job has completed with status {}. Do nothing.", status);
            return this;
        }

        AdbGraphClientConfiguration config = client.getConfig();
        // Example: the defaults of 1000 and MILLISECONDS give 1000 ms; an interval of 2 with
        // SECONDS gives 2000 ms.
        final long jobPollIntervalMillis = config.getJobPollIntervalTimeUnit().toMillis(config.getJobPollInterval());
        log.info("starting polling job ID = {} (poll interval = {}ms)", id, jobPollIntervalMillis);

        client.getExecutorService().submit(
                () -> {
                    do {
                        try {
                            final Job job = client.getJob(id);
                            // These fields are overwritten by the executor thread on each pass, so
                            // getters show the latest fetched values.
                            status = job.getStatus();
                            log.info("job ID = {} retrieved status = {}", id, status);
                            error = job.getError();
                            logEntries = job.getLogEntries();

                            if (!status.isRunning()) {
                                completeFuture(job);
                            }

                            // The sleep also runs after the future has completed, so the task ends
                            // one interval after completion.
                            Thread.sleep(jobPollIntervalMillis);
                        } catch (Exception e) {
                            // Any failure, including an interrupt during sleep, completes this
                            // future exceptionally and ends the polling.
                            completeExceptionally(e);
                            return;
                        }
                    } while (status.isRunning());
                }
        );

        return this;
    }

    /**
     * Only reached with a non-running status, so the default branch covers FINISHED.
     */
    private void completeFuture(Job job) {
        switch (job.getStatus()) {
            case FAILED:
                log.info("job ID = {} completing future exceptionally with error = {}", id, job.getError());
                completeExceptionally(new JobFailedException(job.getError()));
                break;
            case TIMED_OUT:
                log.info("job ID = {} completing future exceptionally with timeout", id);
                completeExceptionally(new JobTimeoutException("job timed out"));
                break;
            case CANCELLED:
                log.info("job ID = {} cancelling future", id);
                // Cancelling a CompletableFuture completes it with a CancellationException for
                // anyone waiting on it.
                super.cancel(true);
                break;
            default:
                log.info("job ID = {} completing future", id);
                complete(null);
        }
    }
}
