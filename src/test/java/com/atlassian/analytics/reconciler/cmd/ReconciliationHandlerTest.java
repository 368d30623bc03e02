/*
 * Runs the reconciliation handler end to end and inspects what it logs. The first test builds it
 * with the program's defaults against the data from StandIns.elasticsearch() and checks the logged
 * BatchSizes and the JSON line that follows. The second gives it an unreachable cluster and checks
 * that the failure is logged with the run's batch id instead of being thrown.
 */
package com.atlassian.analytics.reconciler.cmd;

import com.atlassian.analytics.reconciler.LogCapture;
import com.atlassian.analytics.reconciler.StandIns;
import com.atlassian.analytics.reconciler.client.ReconciliationDataClientESImpl;
import com.atlassian.analytics.reconciler.logging.BatchSizesLogMessage;
import com.atlassian.analytics.reconciler.model.BatchSizes;
import com.atlassian.lambda.common.laas.logging.LambdaLogMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ReconciliationHandlerTest {

    /**
     * The handler as Runner makes it; the figures are those of StandIns.elasticsearch().
     */
    @Test
    public void reconcilesBothIndexesAndLogsTheFigures() throws Exception {
        StandIns.elasticsearch();
        // The setting must be present when the constructor runs, because it is cleared again
        // before handle(); clearing it in finally keeps later tests that expect reporting
        // unaffected.
        System.setProperty("suppressDataDogReport", "true");
        final ReconciliationHandler handler;
        try {
            handler = new ReconciliationHandler();
        } finally {
            System.clearProperty("suppressDataDogReport");
        }

        try (LogCapture log = new LogCapture()) {
            handler.handle();

            final List<String> messages = log.messages();
            final int extracted = messages.indexOf("Extracted BatchSizes");
            // Greater than zero, not just present: at least the first message must come before the
            // extraction.
            assertTrue(messages.toString(), extracted > 0);
            final BatchSizesLogMessage message = (BatchSizesLogMessage) log.events.get(extracted).getMessage();
            // Every message of one run carries the same batch id, so the first event's id must
            // equal the extraction's.
            assertEquals(((LambdaLogMessage) log.events.get(0).getMessage()).getBatchId(), message.getBatchId());

            final BatchSizes sizes = (BatchSizes) message.getExtendedProperties().get("batchSizes");
            // Analytics batches a, b and c hold 4 + 2 + 3 = 9 events; stats batches a, b and d
            // forward 4 + 5 + 7 = 16, with a's 1 and 3 summed into one batch.
            assertEquals(3, sizes.getAnalyticsBatchCountTotal());
            assertEquals(9, sizes.getAnalyticsEventCountTotal());
            assertEquals(3, sizes.getStatsBatchCountTotal());
            assertEquals(16, sizes.getStatsEventCountTotal());
            // d's 7 records are missing from analytics and c's 3 events from stats. Of the two
            // shared batches, a matches at 4 and b differs, 2 against 5, so 50 % have a
            // discrepancy and the largest is 3.
            assertEquals(7, sizes.getBatchesNotInAnalytics().getMissingEventCount());
            assertEquals(3, sizes.getBatchesNotInStats().getMissingEventCount());
            assertEquals(50.0, sizes.getBatchesInBoth().getPercentageWithDiscrepancies(), 0);
            assertEquals(3.0, sizes.getBatchesInBoth().getDiscrepancyStatistics().getMax(), 0);

            // The message after the extraction is the BatchSizes as JSON; its data range spans the
            // 2 hours between the offsets.
            final JsonObject json = JsonParser.parseString(messages.get(extracted + 1)).getAsJsonObject();
            assertEquals(16, json.get("statsEventCountTotal").getAsInt());
            assertEquals("TMinus3_to_TMinus1", json.get("dataSeriesName").getAsString());
            assertEquals(2 * 3600_000L, json.getAsJsonObject("dataTimeRange").get("endMillis").getAsLong()
                    - json.getAsJsonObject("dataTimeRange").get("startMillis").getAsLong());
        }
    }

    @Test
    public void failureIsLoggedAndNotThrown() throws Exception {
        // The test expects nothing to answer at this address, so the first request throws
        // NoNodeAvailableException.
        final TransportClient noNode = TransportClient.builder()
                .settings(Settings.builder().put("cluster.name", "laas-prod").build()).build()
                .addTransportAddress(new InetSocketTransportAddress(InetAddress.getLoopbackAddress(), 9399));
        // The reporter fails the test if it is called, showing that a failed fetch stops the run
        // before reporting; the supplier fixes the batch id at run-1.
        final ReconciliationHandler handler = new ReconciliationHandler(
                new ReconciliationDataClientESImpl(noNode, "events", "stats", 3, 1, true),
                batchSizes -> fail("nothing to report"),
                () -> "run-1");

        try (LogCapture log = new LogCapture()) {
            handler.handle();

            // The failure is the last event logged, at ERROR, with the exception attached rather
            // than thrown out of handle().
            final LogEvent failure = log.events.get(log.events.size() - 1);
            assertEquals("failed to process reconciliation", failure.getMessage().getFormattedMessage());
            assertEquals(Level.ERROR, failure.getLevel());
            assertEquals("run-1", ((LambdaLogMessage) failure.getMessage()).getBatchId());
            assertEquals(NoNodeAvailableException.class, failure.getThrown().getClass());
            assertFalse(log.messages().contains("Extracted BatchSizes"));
        } finally {
            // Closing the client in finally releases its resources even when an assertion fails.
            noNode.close();
        }
    }
}
