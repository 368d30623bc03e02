/*
 * Runs the Lambda entry point against the data in StandIns.elasticsearch() and reads back from the
 * Kinesis stream what the laas appender shipped. It checks that the Lambda runtime logger receives
 * only the start message, that each shipped record has the service fields and a source location,
 * and that the records tagged with ext share one batch id and include the extracted BatchSizes.
 */
package com.atlassian.analytics.reconciler.lambda;

import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.atlassian.analytics.reconciler.RecordingLambdaLogger;
import com.atlassian.analytics.reconciler.StandIns;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import stubs.LambdaRuntimeExample;

public class LambdaHandlerTest {

    @Test
    public void runShipsEveryLogEventToTheStream() throws Exception {
        StandIns.elasticsearch();
        final AmazonKinesisClient kinesis = StandIns.kinesis();
        // Taken before the run so that records left by earlier runs on a reused stream are not
        // read.
        final String iterator = StandIns.streamEnd(kinesis);
        final RecordingLambdaLogger lambdaLogger = new RecordingLambdaLogger();

        System.setProperty("suppressDataDogReport", "true");
        try {
            new LambdaHandler().handle(LambdaRuntimeExample.contextWith(lambdaLogger));
            // An event built by hand has no source location; sending it straight to the appender
            // checks that such a record is still shipped, just without location.
            LoggerContext.getContext(false).getConfiguration().getAppender("laas").append(Log4jLogEvent.newBuilder()
                    .setLevel(Level.INFO).setMessage(new SimpleMessage("no source")).build());
        } finally {
            System.clearProperty("suppressDataDogReport");
            final LoggerContext context = LoggerContext.getContext(false);
            // The laas appender is taken off the root logger so later tests in this JVM don't ship
            // their logs to the stream.
            context.getRootLogger().removeAppender(context.getConfiguration().getAppender("laas"));
        }

        assertEquals(Collections.singletonList("Starting batch size reconciliation"), lambdaLogger.messages);
        final List<JsonObject> records = StandIns.records(kinesis, iterator).stream()
                .map(record -> JsonParser.parseString(StandardCharsets.UTF_8.decode(record.getData()).toString()).getAsJsonObject())
                .collect(Collectors.toList());
        // removeIf both drops that record and proves it arrived; the loop below then requires a
        // location on all the rest.
        assertTrue(records.removeIf(record -> !record.has("location") && record.get("message").getAsString().equals("no source")));
        assertTrue(records.size() >= 6);
        for (JsonObject record : records) {
            assertEquals("analytics-reconciler", record.get("serviceId").getAsString());
            assertEquals("prod", record.get("env").getAsString());
            assertTrue(record.has("level") && record.has("message") && record.getAsJsonObject("location").has("method"));
        }
        final List<JsonObject> tagged = records.stream().filter(record -> record.has("ext")).collect(Collectors.toList());
        assertEquals("Starting batch size reconciliation", tagged.get(0).get("message").getAsString());
        // Distinct batchId values must come to one, so all tagged records of the run share the id.
        assertEquals(1, tagged.stream().map(record -> record.getAsJsonObject("ext").get("batchId")).distinct().count());
        // Second to last, because one more tagged record follows the extraction.
        final JsonObject extracted = tagged.get(tagged.size() - 2);
        assertEquals("Extracted BatchSizes", extracted.get("message").getAsString());
        assertEquals(16, extracted.getAsJsonObject("ext").getAsJsonObject("batchSizes").get("statsEventCountTotal").getAsInt());
    }
}
