/*
 * Sends each record synchronously with a PutRecords call through an AmazonKinesisClient. send
 * wraps the single item in a one-element list and builds a request whose entries carry the JSON
 * bytes from getJsonBytesOut and the sender's fixed partition key. It then reports each returned
 * result entry to the callback. An entry with an error code becomes an AmazonServiceException
 * passed to onFailure, and any other entry goes to onSuccess.
 */
package com.atlassian.lambda.common.kinesis;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.google.common.util.concurrent.FutureCallback;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Topic Sender that puts records through the Amazon Kinesis client.
 */
public class KinesisTopicKCLSender<D> extends BaseKinesisTopicSender<D, PutRecordsResultEntry> {

    private final AmazonKinesisClient amazonKinesisClient;

    public KinesisTopicKCLSender(AmazonKinesisClient amazonKinesisClient, String topic, String key) {
        // Defaults the initial JSON buffer capacity to 512 bytes and, through the next
        // constructor, a new default Gson.
        this(amazonKinesisClient, topic, key, 512);
    }

    public KinesisTopicKCLSender(AmazonKinesisClient amazonKinesisClient, String topic, String key,
        int dataByteSizeGuestimate) {

        this(amazonKinesisClient, topic, key, dataByteSizeGuestimate, new Gson());
    }

    public KinesisTopicKCLSender(AmazonKinesisClient amazonKinesisClient, String topic, String key,
        int dataByteSizeGuestimate, Gson gson) {
        super(dataByteSizeGuestimate, gson, key, topic);
        this.amazonKinesisClient = amazonKinesisClient;
    }

    @Override
    public void send(D data, FutureCallback<PutRecordsResultEntry> callback) throws IOException {
            PutRecordsRequest putRecordsRequest = createPutRecordsRequest(Collections.singletonList(data));
            // The call blocks until the service answers, so the callback runs on the calling
            // thread before send returns. Failures of single records come back as per-entry error
            // codes; request-level errors and JSON failures are thrown from send instead.
            PutRecordsResult putRecordsResult = amazonKinesisClient.putRecords(putRecordsRequest);

            for (PutRecordsResultEntry putRecordsResultEntry : putRecordsResult.getRecords()) {
                invokeCallback(callback, putRecordsResultEntry);
            }
    }

    private PutRecordsRequest createPutRecordsRequest(Iterable<D> dataItems) throws IOException {
        PutRecordsRequest putRecordsRequest = new PutRecordsRequest().withStreamName(topic);

        List<PutRecordsRequestEntry> putRecordsRequestEntryList = new ArrayList<>();
        for (D data : dataItems) {
            putRecordsRequestEntryList.add(createPutRecordsRequestEntry(data));
        }

        putRecordsRequest.setRecords(putRecordsRequestEntryList);
        return putRecordsRequest;
    }

    private PutRecordsRequestEntry createPutRecordsRequestEntry(D data) throws IOException {
        PutRecordsRequestEntry putRecordsRequestEntry = new PutRecordsRequestEntry();
        putRecordsRequestEntry.setData(getJsonBytesOut(data));
        // Every entry uses the same partition key, so all records from this sender map to one
        // shard.
        putRecordsRequestEntry.setPartitionKey(key);
        return putRecordsRequestEntry;
    }

    private void invokeCallback(FutureCallback<PutRecordsResultEntry> callback, PutRecordsResultEntry putRecordsResultEntry) {
        if (putRecordsResultEntry.getErrorCode() != null) {
            // Only the entry's error message and error code are carried into the exception.
            AmazonServiceException exception = new AmazonServiceException(putRecordsResultEntry.getErrorMessage());
            exception.setErrorCode(putRecordsResultEntry.getErrorCode());
            callback.onFailure(exception);
        } else {
            callback.onSuccess(putRecordsResultEntry);
        }
    }
}
