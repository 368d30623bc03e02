/*
 * Passes each log event to a Kinesis topic sender. A failed send is printed to standard output and
 * swallowed, so an IOException from the sender never reaches the caller.
 */
package com.atlassian.lambda.common.laas.logging;

import com.atlassian.lambda.common.kinesis.KinesisTopicSender;

import java.io.IOException;

import javax.annotation.Nonnull;

public class LaaSAppenderProducer {

    final KinesisTopicSender<LaaSLogEvent, ?> sender;

    public LaaSAppenderProducer(KinesisTopicSender<LaaSLogEvent, ?> sender) {
        this.sender = sender;
    }

    public void log(@Nonnull LaaSLogEvent laaSLogEvent) {
        try {
            sender.send(laaSLogEvent);
        } catch (IOException e) {
            System.out.println("Failed to sent log message to LaaS");
            e.printStackTrace();
        }
    }
}
