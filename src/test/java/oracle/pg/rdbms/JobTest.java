/*
 * Tests how Job.poll ends its future for terminal server states and for a failing status fetch,
 * with no server at all. The poll helper subclasses GraphStudioClient so that getJob returns a job
 * whose status comes from the given supplier, and it polls every millisecond on the given
 * executor. Because getJob is overridden, status fetches never reach the unreachable URI.
 */
package oracle.pg.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import oracle.pg.rdbms.exception.JobTimeoutException;
import oracle.pg.rdbms.internal.adb.GraphStudioClient;

import org.junit.jupiter.api.Test;

class JobTest {

    /**
     * Polls a client whose server reports the status that the given source gives for every job.
     */
    private static Job poll(Supplier<Job.Status> serverStatus, ExecutorService executor) {
        AdbGraphClientConfiguration config = AdbGraphClientConfiguration.builder().jobPollInterval(1).build();
        GraphStudioClient client = new GraphStudioClient(config, executor, URI.create("http://127.0.0.1:1"), () -> "") {
            @Override
            public Job getJob(long jobId) {
                return new Job(this, jobId, "", "", Job.Type.ENVIRONMENT_STOP, serverStatus.get(), "", "", List.of());
            }
        };
        return new Job(client, 1, "", "", Job.Type.ENVIRONMENT_STOP, Job.Status.STARTED, "", "", List.of()).poll();
    }

    @Test
    void timedOutAndCancelledJobsEndTheFuture() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // TIMED_OUT ends the future exceptionally, with JobTimeoutException as the cause.
        ExecutionException timedOut = assertThrows(ExecutionException.class, poll(() -> Job.Status.TIMED_OUT, executor)::get);
        assertInstanceOf(JobTimeoutException.class, timedOut.getCause());
        // CANCELLED cancels the future itself rather than failing it.
        Job cancelled = poll(() -> Job.Status.CANCELLED, executor);
        assertThrows(CancellationException.class, cancelled::get);
        assertTrue(cancelled.isCancelled());
        executor.shutdown();
    }

    @Test
    void aFailedStatusFetchEndsThePolling() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Every fetch throws, and the counter records how many were made.
        Job job = poll(() -> {
            fetches.incrementAndGet();
            throw new IllegalStateException("network down");
        }, executor);
        assertThrows(ExecutionException.class, job::get);
        executor.shutdown();
        // awaitTermination lets any queued poll run before the count is read, so a count of 1
        // shows that the failure left no further fetch scheduled.
        assertTrue(executor.awaitTermination(1, TimeUnit.SECONDS));
        assertEquals(1, fetches.get());
    }
}
