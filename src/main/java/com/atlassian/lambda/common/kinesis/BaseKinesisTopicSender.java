package com.atlassian.lambda.common.kinesis;

import com.google.common.util.concurrent.FutureCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the stream name, partition key and Gson shared by both senders, and turns data into JSON
 * bytes.
 */
public abstract class BaseKinesisTopicSender<D, R> implements KinesisTopicSender<D, R> {
  protected final Gson gson;
  protected final String key;
  protected final String topic;
  protected final int dataByteSizeGuestimate;

  public BaseKinesisTopicSender(
      int dataByteSizeGuestimate, Gson gson, String key, String topic) {
    this.dataByteSizeGuestimate = dataByteSizeGuestimate;
    this.gson = gson;
    this.key = key;
    this.topic = topic;
  }

  @Override
  public void send(D data) throws IOException {
    // Failures reported through the callback are only logged and never reach the caller; successes
    // are ignored.
    send(data, new FutureCallback<R>() {
      @Override
      public void onSuccess(@Nullable R userRecordResult) {
        // We don't need to log any actions
      }

      @Override
      public void onFailure(@Nonnull Throwable t) {
        logKinesisSendError("log", t, data);
      }
    });
  }

  protected void logKinesisSendError(String messageName, Throwable t, Object message) {
    System.err.println(String.format("Failed to send [%s] message [%s] to Kinesis due to exception: %s", messageName, message, t));
  }

  /**
   * If this data is Object then use {@link Gson} to turn it into a JSON bytes
   * @param data to turn into JSON if not a String or JsonObject.
   * @return data bytes of JSON
   */
  protected ByteBuffer getJsonBytesOut(D data) throws IOException {

    try {
      // The size guess only sets the starting buffer size; larger JSON still fits.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(dataByteSizeGuestimate);

      // JsonObject and String count as JSON already and are written as-is; a String is not quoted
      // by Gson.
      String jsonString = data instanceof JsonObject || data instanceof String ? data.toString()
          : gson.toJson(data);
      // getBytes uses the platform default charset.
      baos.write(jsonString.getBytes());
      return ByteBuffer.wrap(baos.toByteArray());
    } catch (Throwable t) {
      System.err.println("failed to transform into JSON: " + t.getMessage());
      t.printStackTrace();
      // Logged and then rethrown, so the caller still sees the failure.
      throw t;
    }
  }
}
