/*
 * Checks the figures BatchSizes derives from two maps of batch id to event count, analytics first
 * and stats second, and the percentage helpers in FFSJava. Both time ranges use the same window,
 * since only the counts matter here.
 */
package com.atlassian.analytics.reconciler.model;

import com.atlassian.analytics.reconciler.util.FFSJava;

import java.util.Collections;
import java.util.Map;

import org.joda.time.Interval;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BatchSizesTest {

    private static final Interval WINDOW = new Interval(0, 1000);

    private static BatchSizes batchSizes(Map<String, Integer> analytics, Map<String, Integer> stats) {
        return new BatchSizes(analytics, stats, WINDOW, WINDOW, "series");
    }

    @Test
    public void comparesBothSidesBatchByBatch() {
        final BatchSizes sizes = batchSizes(
                FFSJava.toMap("a", 8, "b", 4, "c", 3, "e", 2),
                FFSJava.toMap("a", 10, "b", 4, "d", 6, "e", 1));

        // Totals: analytics 8 + 4 + 3 + 2 = 17, stats 10 + 4 + 6 + 1 = 21, each over four batches.
        assertEquals(4, sizes.getAnalyticsBatchCountTotal());
        assertEquals(4, sizes.getStatsBatchCountTotal());
        assertEquals(17, sizes.getAnalyticsEventCountTotal());
        assertEquals(21, sizes.getStatsEventCountTotal());

        final MissingBatches notInAnalytics = sizes.getBatchesNotInAnalytics();
        // Only d is missing from analytics: 1 of 4 stats batches is 25 %, and its 6 of 21 stats
        // events is 28.571, rounded to 28.57.
        assertEquals(1, notInAnalytics.getMissingBatchCount());
        assertEquals(6, notInAnalytics.getMissingEventCount());
        assertEquals(25.0, notInAnalytics.getMissingBatchCountPercentage(), 0);
        assertEquals(28.57, notInAnalytics.getMissingEventCountPercentage(), 0);

        final MissingBatches notInStats = sizes.getBatchesNotInStats();
        assertEquals(1, notInStats.getMissingBatchCount());
        // Only c is missing from stats; its 3 of 17 analytics events gives 17.65.
        assertEquals(3, notInStats.getMissingEventCount());
        assertEquals(17.65, notInStats.getMissingEventCountPercentage(), 0);

        final MatchedBatches inBoth = sizes.getBatchesInBoth();
        // a, b and e are in both; a and e differ, so 2 of 3 gives 66.67.
        assertEquals(66.67, inBoth.getPercentageWithDiscrepancies(), 0);
        assertEquals(3, inBoth.getDiscrepancyStatistics().getCount());
        // A discrepancy is stats minus analytics: a 10 - 8 = 2, b 0, e 1 - 2 = -1, giving sum 1,
        // min -1 and max 2.
        assertEquals(1.0, inBoth.getDiscrepancyStatistics().getSum(), 0);
        assertEquals(-1.0, inBoth.getDiscrepancyStatistics().getMin(), 0);
        assertEquals(2.0, inBoth.getDiscrepancyStatistics().getMax(), 0);
        // stats is the reference side: a is 10 vs 8, e is 1 vs 2
        assertEquals(2, inBoth.getBatchesWithDiscrepancies().count());
        // As a percentage of the stats count, e gives -1 / 1 = -100 and a gives 2 / 10 = 20.
        assertEquals(-100.0, inBoth.getBatchesWithDiscrepancies()
                .mapToDouble(MatchedBatch::getDiscrepancyAsPercentage).min().getAsDouble(), 0);

        final String summary = sizes.toString();
        assertTrue(summary, summary.contains("batch counts: 4 vs 4 (100.0 %)"));
        // A comparison gives the first figure as a percentage of the second: 17 / 21 = 80.95.
        assertTrue(summary, summary.contains("total events: 17 vs 21 (80.95 %)"));
        assertTrue(summary, summary.contains("batches not in analytics = Total missing = 1; % missing = 25.0; % total events missing = 28.57"));
        assertTrue(summary, summary.contains("batches in both = Total matched = 3; % with discrepancies = 66.67"));
    }

    @Test
    public void emptySidesGiveZeroPercentagesAndEmptyStatistics() {
        final BatchSizes sizes = batchSizes(Collections.emptyMap(), FFSJava.toMap("a", 5));

        // With analytics empty, all 5 of a's events are missing, 100 %. The stats side misses 0 of
        // 0 batches, which gives 0 instead of a division error, and with no shared batch the
        // percentage is 0 and the statistics are empty.
        assertEquals(100.0, sizes.getBatchesNotInAnalytics().getMissingEventCountPercentage(), 0);
        assertEquals(0.0, sizes.getBatchesNotInStats().getMissingBatchCountPercentage(), 0);
        assertEquals(0.0, sizes.getBatchesInBoth().getPercentageWithDiscrepancies(), 0);
        assertEquals(0, sizes.getBatchesInBoth().getDiscrepancyStatistics().getCount());
    }

    @Test
    public void percentagesRoundToTwoDecimalsAndZeroDenominatorGivesZero() {
        assertEquals(33.33, FFSJava.asPercentageOf(1, 3), 0);
        assertEquals(66.67, FFSJava.asPercentageOf(2, 3), 0);
        // 0.4 is treated like a zero denominator, giving 0.0 rather than 1250.
        assertEquals(0.0, FFSJava.asPercentageOf(5, 0.4), 0);
        assertEquals("1 vs 4 (25.0 %)", FFSJava.asPercentageComparison(1, 4));
    }

    @Test(expected = IllegalArgumentException.class)
    public void toMapRefusesAnOddNumberOfArguments() {
        // b has no value, so the arguments cannot form key-value pairs.
        FFSJava.toMap("a", 1, "b");
    }
}
