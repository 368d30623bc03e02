/*
 * Sends records asynchronously through a KinesisProducer. send queues the JSON bytes under the
 * sender's topic and partition key, then attaches the callback to the returned future, so the
 * callback runs once the producer finishes with that record and send returns without waiting.
 * Failures are logged with the base message and, for UserRecordFailedException, with each
 * attempt's error message.
 */
package com.atlassian.lambda.common.kinesis;

import com.amazonaws.services.kinesis.producer.Attempt;
import com.amazonaws.services.kinesis.producer.KinesisProducer;
import com.amazonaws.services.kinesis.producer.UserRecordFailedException;
import com.amazonaws.services.kinesis.producer.UserRecordResult;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Topic Sender for the Kinesis Producer Library (KPL).
 */
public class KinesisTopicKPLSender<D> extends BaseKinesisTopicSender<D, UserRecordResult> {

  private final KinesisProducer producer;

  public KinesisTopicKPLSender(KinesisProducer producer, String topic, String key) {
    this(producer, topic, key, 512);
  }

  public KinesisTopicKPLSender(KinesisProducer producer, String topic, String key,
      int dataByteSizeGuestimate) {

    this(producer, topic, key, dataByteSizeGuestimate, new Gson());
  }

  public KinesisTopicKPLSender(KinesisProducer producer, String topic, String key,
      int dataByteSizeGuestimate, Gson gson) {
      super(dataByteSizeGuestimate, gson, key, topic);
      this.producer = producer;
  }

  @Override
  public void send(D data, FutureCallback<UserRecordResult> callback) throws IOException {

    // Serialization happens before queuing, so a JSON failure is thrown from send itself and no
    // callback is called.
    ListenableFuture<UserRecordResult> result = producer.addUserRecord(topic, key, getJsonBytesOut(data));
    Futures.addCallback(result, callback);
  }

  @Override
  protected void logKinesisSendError(String messageName, Throwable t, Object message) {
    super.logKinesisSendError(messageName, t, message);
    if (t instanceof UserRecordFailedException) {
      UserRecordFailedException e = (UserRecordFailedException) t;
      List<Attempt> attempts = Optional.of(e.getResult())
          .map(UserRecordResult::getAttempts)
          .orElse(new ArrayList<>());
      // Each attempt's error message goes to stderr on its own line, after the base message
      // printed by super.
      attempts.stream().forEach(attempt ->
          System.err.println("attempt: " + attempt.getErrorMessage()));
    }
  }
}
