package com.atlassian.lambda.common.kinesis;

import com.google.common.util.concurrent.FutureCallback;

import java.io.IOException;

/**
 * @see KinesisTopicKCLSender for the Kinesis Client Library entries
 * @see KinesisTopicKPLSender for the Kinesis Producer Library entries
 * @param <D> The type of Object POJO that the JSON is derived from.
 * @param <R> The type of the UserRecordResult from KPL or PutRecordsResultEntry from KCL
 */
public interface KinesisTopicSender<D, R> {

    /**
     * The outcome goes to the callback. KPL sends complete later, while KCL sends complete before
     * returning.
     */
    void send(D data, FutureCallback<R> output) throws IOException;

    /**
     * Sends with a callback that only logs failures.
     */
    void send(D data) throws IOException;
}
