/*
 * Checks KinesisTopicKCLSender, which sends each value through an AmazonKinesisClient. The first
 * test uses a client from StandIns and takes an iterator at the stream's end before any send, so
 * it reads back only the records it put and checks each payload's UTF-8 JSON text and partition
 * key. Every outcome the sender reports goes through one FutureCallback into the shared outcomes
 * list. The tests read that list right after send returns, so they need the callback to have run
 * by then. The other tests cover an unknown stream, where send itself throws, and a client whose
 * putRecords reports a failed entry, which must reach onFailure as an AmazonServiceException.
 */
package com.atlassian.lambda.common.kinesis;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.amazonaws.services.kinesis.model.Record;
import com.amazonaws.services.kinesis.model.ResourceNotFoundException;
import com.atlassian.analytics.reconciler.StandIns;
import com.google.common.util.concurrent.FutureCallback;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class KinesisTopicKCLSenderTest {

    /**
     * A CopyOnWriteArrayList, so adds made on whatever thread runs the callback are seen by the
     * test thread. Successes are stored as PutRecordsResultEntry and failures as Throwable.
     */
    private final List<Object> outcomes = new CopyOnWriteArrayList<>();
    private final FutureCallback<PutRecordsResultEntry> callback = new FutureCallback<PutRecordsResultEntry>() {
        public void onSuccess(PutRecordsResultEntry result) { outcomes.add(result); }
        public void onFailure(Throwable t) { outcomes.add(t); }
    };

    @Test
    public void putsOneJsonRecordPerSendUnderTheSendersKey() throws Exception {
        final AmazonKinesisClient kinesis = StandIns.kinesis();
        // Taken before sending, so reading from it later yields only this test's three records, in
        // the order they were put.
        final String iterator = StandIns.streamEnd(kinesis);
        final KinesisTopicKCLSender<Object> sender = new KinesisTopicKCLSender<>(kinesis, StandIns.STREAM, "kcl-key");
        final JsonObject json = new JsonObject();
        json.addProperty("as", "is");

        // A Map is serialised to JSON, a String goes as it stands with its space kept, and a
        // JsonObject is written as compact JSON, as the asserts below check.
        sender.send(Collections.singletonMap("n", 1), callback);
        sender.send("{\"raw\": true}", callback);
        sender.send(json, callback);

        final List<Record> records = StandIns.records(kinesis, iterator);
        assertEquals(3, records.size());
        assertEquals("{\"n\":1}", StandardCharsets.UTF_8.decode(records.get(0).getData()).toString());
        assertEquals("{\"raw\": true}", StandardCharsets.UTF_8.decode(records.get(1).getData()).toString());
        assertEquals("{\"as\":\"is\"}", StandardCharsets.UTF_8.decode(records.get(2).getData()).toString());
        assertTrue(records.stream().allMatch(record -> record.getPartitionKey().equals("kcl-key")));
        assertEquals(3, outcomes.size());
        // Only the first outcome is cast. A failure would have been stored as a Throwable and
        // would fail this cast.
        assertNotNull(((PutRecordsResultEntry) outcomes.get(0)).getSequenceNumber());
    }

    @Test(expected = ResourceNotFoundException.class)
    public void missingStreamThrows() throws Exception {
        // The client knows no such stream, so send is expected to throw here rather than hand the
        // error to the callback.
        new KinesisTopicKCLSender<String>(StandIns.kinesis(), "no-such-stream", "key").send("{}", callback);
    }

    @Test
    public void failedEntryReachesTheCallbackWithItsCode() throws Exception {
        final AmazonKinesisClient failing = new AmazonKinesisClient() {
            @Override
            public PutRecordsResult putRecords(PutRecordsRequest request) {
                // No exception is thrown; the failure shows only as one failed entry carrying an
                // error code and message.
                return new PutRecordsResult().withFailedRecordCount(1).withRecords(new PutRecordsResultEntry()
                        .withErrorCode("ProvisionedThroughputExceededException").withErrorMessage("slow down"));
            }
        };
        new KinesisTopicKCLSender<String>(failing, StandIns.STREAM, "key").send("{}", callback);

        final AmazonServiceException failure = (AmazonServiceException) outcomes.get(0);
        assertEquals("ProvisionedThroughputExceededException", failure.getErrorCode());
        // startsWith is used because AmazonServiceException.getMessage appends the service, status
        // code, error code and request ID after the message.
        assertTrue(failure.getMessage().startsWith("slow down"));
    }
}
