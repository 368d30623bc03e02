/*
 * Keeps every message sent to the Lambda runtime logger, in order, so tests can assert on it; byte
 * messages are decoded as UTF-8 and stored like strings.
 */
package com.atlassian.analytics.reconciler;

import com.amazonaws.services.lambda.runtime.LambdaLogger;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordingLambdaLogger implements LambdaLogger {

    public final List<String> messages = new CopyOnWriteArrayList<>();

    @Override
    public void log(String message) {
        messages.add(message);
    }

    @Override
    public void log(byte[] message) {
        log(new String(message, StandardCharsets.UTF_8));
    }
}
