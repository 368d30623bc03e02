/*
 * Runs the handler with reporting on, as configuration.properties sets it, against the StandIns
 * data. The first test has a local HTTPS server from DatadogStandIn write each metric it receives
 * as a line, then parses those lines and checks names, types and values. The second runs with no
 * server and checks that the failed send ends the run with a logged error before the BatchSizes
 * are logged.
 */
package com.atlassian.analytics.reconciler.reporting;

import com.atlassian.analytics.reconciler.LogCapture;
import com.atlassian.analytics.reconciler.StandIns;
import com.atlassian.analytics.reconciler.cmd.ReconciliationHandler;
import com.atlassian.analytics.reconciler.util.Utils;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import stubs.DatadogStandIn;

/**
 * The handler as ReconcilerDependenciesImpl builds it, reporting on (configuration.properties).
 */
public class DatadogReconciliationReporterTest {

    /**
     * Each metric name is this prefix, which holds the data series name, followed by a flattened
     * BatchSizes key.
     */
    private static final String PREFIX = "atlassian.analytics.reconciliation.TMinus3_to_TMinus1.batchSizes.";

    @Test
    public void sendsEveryFigureOnceThenLogsTheResults() throws Exception {
        StandIns.elasticsearch();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final HttpsServer datadog = DatadogStandIn.start(new PrintStream(received, true));
        try (LogCapture log = new LogCapture()) {
            new ReconciliationHandler().handle();
            assertTrue(log.messages().contains("Extracted BatchSizes"));
        } finally {
            datadog.stop(0);
        }

        // each line: metric <name> <type> [[<epoch seconds>,<value>]] host=<host>
        final Map<String, String[]> metrics = Arrays.stream(received.toString().split("\n"))
                .map(line -> line.split(" "))
                .collect(Collectors.toMap(fields -> fields[1], fields -> fields));
        // toMap throws on a duplicate name, so a metric sent twice fails the test; 22 matches the
        // number of flattened numeric keys.
        assertEquals(22, metrics.size());
        assertTrue(metrics.keySet().stream().allMatch(name -> name.startsWith(PREFIX)));
        // Every metric carries the host name the program resolves for this machine.
        assertTrue(metrics.values().stream().allMatch(fields -> fields[4].equals("host=" + Utils.resolveLocalHostName())));
        assertMetric(metrics, "statsEventCountTotal", "counter", "16");
        // Counts go as counters and derived figures as gauges. d's 7 of 16 stats events gives
        // 43.75, and the discrepancies of 0 for a and 3 for b average 1.5 over a count of 2.
        assertMetric(metrics, "batchesNotInAnalytics.missingBatchCount", "counter", "1");
        assertMetric(metrics, "batchesNotInAnalytics.missingEventCountPercentage", "gauge", "43.75");
        assertMetric(metrics, "batchesInBoth.percentageWithDiscrepancies", "gauge", "50.0");
        assertMetric(metrics, "batchesInBoth.discrepancyStatistics.average", "gauge", "1.5");
        assertMetric(metrics, "batchesInBoth.discrepancyStatistics.count", "counter", "2");
    }

    private static void assertMetric(Map<String, String[]> metrics, String key, String type, String value) {
        final String[] fields = metrics.get(PREFIX + key);
        // fields[2] is the metric type; fields[3] is [[seconds,value]], and only its value end is
        // checked because the timestamp varies.
        assertEquals(key, type, fields[2]);
        assertTrue(key + " " + fields[3], fields[3].endsWith("," + value + "]]"));
    }

    @Test
    public void failedSendIsRethrownAndSkipsTheResults() throws Exception {
        StandIns.elasticsearch();
        try (LogCapture log = new LogCapture()) {
            // No server is started in this test, so the send fails.
            new ReconciliationHandler().handle();

            assertEquals("failed to process reconciliation", log.messages().get(log.messages().size() - 1));
            final Throwable thrown = log.events.get(log.events.size() - 1).getThrown();
            // The reporter's IOException arrives wrapped in a RuntimeException, and since the
            // extraction message is absent, the send happens before that message is logged.
            assertEquals(RuntimeException.class, thrown.getClass());
            assertTrue(thrown.getCause() instanceof IOException);
            assertFalse(log.messages().contains("Extracted BatchSizes"));
        }
    }
}
