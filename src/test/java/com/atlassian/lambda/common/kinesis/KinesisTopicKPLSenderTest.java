package com.atlassian.lambda.common.kinesis;

import com.amazonaws.auth.SystemPropertiesCredentialsProvider;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.Record;
import com.amazonaws.services.kinesis.producer.KinesisProducer;
import com.amazonaws.services.kinesis.producer.UserRecordFailedException;
import com.amazonaws.services.kinesis.producer.UserRecordResult;
import com.atlassian.analytics.reconciler.StandIns;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KinesisTopicKPLSenderTest {

    /**
     * recordTtl is in milliseconds and bounds how long the KPL retries a record before failing it.
     * Integer.MAX_VALUE leaves the first test's retries bounded only by its 60-second wait.
     */
    private static KinesisProducer producer(String stream, int recordTtl) {
        // Assume marks the test as skipped rather than failed on other architectures, and does so
        // before the native producer would start.
        Assume.assumeTrue("the KPL 0.10.2 native producer is built for linux x86_64 only",
                System.getProperty("os.arch").matches("amd64|x86_64"));
        return new KinesisProducer(new KinesisConfigurationProviderImpl().withTopic(stream).withRegion("us-east-1")
                .withAwsCredentialsProvider(new SystemPropertiesCredentialsProvider())
                .withHostname("127.0.0.3").withPort(443)
                .getKinesisProducerConfiguration().setRecordTtl(recordTtl));
    }

    /**
     * Completes the future with the result, or with the failure as its exception. outcome.get then
     * returns the UserRecordResult or throws an ExecutionException wrapping the cause.
     */
    private static <R> FutureCallback<R> into(SettableFuture<R> outcome) {
        return new FutureCallback<R>() {
            public void onSuccess(R result) { outcome.set(result); }
            public void onFailure(Throwable t) { outcome.setException(t); }
        };
    }

    @Test
    public void recordArrivesAsJsonUnderTheSendersKey() throws Exception {
        final AmazonKinesisClient kinesis = StandIns.kinesis();
        // Taken before the send, so the record read back at index 0 is the one this test put.
        final String iterator = StandIns.streamEnd(kinesis);
        final KinesisProducer producer = producer(StandIns.STREAM, Integer.MAX_VALUE);
        try {
            final SettableFuture<UserRecordResult> outcome = SettableFuture.create();
            new KinesisTopicKPLSender<Object>(producer, StandIns.STREAM, "kpl-key")
                    .send(Collections.singletonMap("via", "kpl"), into(outcome));
            // Waits at most 60 seconds. A failed record would surface here as an
            // ExecutionException.
            assertTrue(outcome.get(60, TimeUnit.SECONDS).isSuccessful());
        } finally {
            // destroy stops the producer's native process. It sits in finally, so a failed or
            // timed-out wait does not leave that process running.
            producer.destroy();
        }
        // Read only after the wait above has reported success.
        final Record record = StandIns.records(kinesis, iterator).get(0);
        assertEquals("{\"via\":\"kpl\"}", StandardCharsets.UTF_8.decode(record.getData()).toString());
        assertEquals("kpl-key", record.getPartitionKey());
    }

    @Test
    public void failedRecordReachesOnFailureAndIsLoggedWithItsAttempts() throws Exception {
        // The returned client is discarded; the call is made only for its effect.
        StandIns.kinesis();
        // With an unknown stream and a 1000 ms record TTL, the producer gives up on the record
        // well within the 60-second waits.
        final KinesisProducer producer = producer("no-such-stream", 1000);
        // Kept so that finally can restore System.err however the test ends.
        final PrintStream err = System.err;
        final ByteArrayOutputStream logged = new ByteArrayOutputStream();
        try {
            final KinesisTopicKPLSender<String> sender = new KinesisTopicKPLSender<>(producer, "no-such-stream", "key");
            final SettableFuture<UserRecordResult> outcome = SettableFuture.create();
            sender.send("{\"n\":1}", into(outcome));
            try {
                outcome.get(60, TimeUnit.SECONDS);
                // get must throw. Reaching this line means the record succeeded, so the test
                // fails.
                throw new AssertionError("the record must fail");
            } catch (ExecutionException e) {
                // The KPL fails the record with UserRecordFailedException, which the callback
                // passes on as the future's cause.
                assertTrue(e.getCause() instanceof UserRecordFailedException);
            }

            // Capture starts only now, so only the log from the second send, which has no
            // callback, is checked. With autoflush on, each println lands in logged at once.
            System.setErr(new PrintStream(logged, true));
            sender.send("{\"n\":2}");
            // flushSync waits for buffered records to be sent. The log line can still come later,
            // so the loop below polls up to 60 times at 500 ms, about 30 seconds in all.
            producer.flushSync();
            for (int wait = 0; wait < 60 && !logged.toString().contains("attempt: "); wait++) {
                Thread.sleep(500);
            }
        } finally {
            System.setErr(err);
            producer.destroy();
        }
        // The log must begin with the failed message text and name the record's attempts. The
        // captured text is the failure message, so a miss shows what was logged.
        assertTrue(logged.toString(), logged.toString().startsWith("Failed to send [log] message [{\"n\":2}] to Kinesis"));
        assertTrue(logged.toString(), logged.toString().contains("attempt: "));
    }
}
