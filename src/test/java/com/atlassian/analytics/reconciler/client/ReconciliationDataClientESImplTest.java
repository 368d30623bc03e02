/*
 * Checks how the Elasticsearch data client derives its time window from a reference time and which
 * documents fall inside it. load() adds one event per timestamp, each its own batch named by that
 * time, plus three stats documents for batch s. All are dated 2020, so they never overlap the
 * current-hour data StandIns puts in the same indexes. The tests compare window bounds, batch keys
 * and totals for the rounded and unrounded windows.
 */
package com.atlassian.analytics.reconciler.client;

import com.atlassian.analytics.reconciler.StandIns;
import com.atlassian.analytics.reconciler.dependencies.ReconcilerDependenciesImpl;
import com.atlassian.analytics.reconciler.model.BatchSizes;
import com.atlassian.analytics.reconciler.util.FFSJava;

import java.util.Arrays;
import java.util.HashSet;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ReconciliationDataClientESImplTest {

    private static final DateTime REFERENCE = new DateTime(2020, 1, 1, 10, 47, 12, DateTimeZone.UTC);

    private static ReconciliationDataClient client;

    /**
     * One analytics batch per timestamp, named by it, around the windows of 10:47:12 with offsets
     * of 3 and 1 hours: [07:00, 09:00) rounded, [07:47:12, 09:47:12) not.
     */
    @BeforeClass
    public static void load() throws Exception {
        final BulkRequestBuilder bulk = StandIns.elasticsearch().prepareBulk();
        for (String time : new String[] {"06:59:59.999", "07:00", "07:47:12", "08:59:59.999", "09:00", "09:47:12"}) {
            StandIns.event(bulk, at(time), time);
        }
        StandIns.stats(bulk, at("08:00"), "s", 2);
        StandIns.stats(bulk, at("08:30"), "s", 5);
        StandIns.stats(bulk, at("09:47:12"), "s", 100);
        StandIns.load(bulk);
        // Built the way the program builds it, so it reads the configured indexes and offsets.
        client = new ReconcilerDependenciesImpl(false).getReconciliationDataClient();
    }

    private static long at(String time) {
        return DateTime.parse("2020-01-01T" + time + "Z").getMillis();
    }

    @Test
    public void roundedWindowStartsOnTheHour() {
        final BatchSizes sizes = client.fetchReconciliationData(REFERENCE, true);

        // 10:47:12 floors to 10:00, and the offsets of 3 and 1 hours give [07:00, 09:00). The
        // start is inclusive, so 07:00 counts; the end is exclusive, so 09:00 does not;
        // 06:59:59.999 falls just before.
        assertEquals(new Interval(at("07:00"), at("09:00"), DateTimeZone.UTC), sizes.getDataTimeRange());
        assertEquals(new HashSet<>(Arrays.asList("07:00", "07:47:12", "08:59:59.999")),
                client.fetchAnalyticsBatchSizes(sizes.getDataTimeRange()).keySet());
        // The stats documents at 08:00 and 08:30 are summed into one batch, 2 + 5 = 7; the one at
        // 09:47:12 lies outside the window.
        assertEquals(FFSJava.toMap("s", 7), client.fetchStatsBatchSizes(sizes.getDataTimeRange()));
        assertEquals(3, sizes.getAnalyticsEventCountTotal());
        assertEquals(7, sizes.getStatsEventCountTotal());
        assertEquals("TMinus3_to_TMinus1", sizes.getDataSeriesName());
    }

    @Test
    public void unroundedWindowKeepsTheReferenceMinutes() {
        final BatchSizes sizes = client.fetchReconciliationData(REFERENCE, false);

        // Without rounding the bounds keep the 47:12: 07:47:12 and 09:00 are now in, and 09:47:12
        // is the excluded end.
        assertEquals(new Interval(at("07:47:12"), at("09:47:12"), DateTimeZone.UTC), sizes.getDataTimeRange());
        assertEquals(new HashSet<>(Arrays.asList("07:47:12", "08:59:59.999", "09:00")),
                client.fetchAnalyticsBatchSizes(sizes.getDataTimeRange()).keySet());
        // Batch s has no analytics events, so all 7 of its forwarded records count as missing from
        // analytics.
        assertEquals(7, sizes.getBatchesNotInAnalytics().getMissingEventCount());
    }

    @Test(expected = IllegalArgumentException.class)
    public void windowMustEndAfterItStarts() {
        // Offsets of 2 and 2 would give a window of zero length, which the constructor refuses.
        new ReconciliationDataClientESImpl(StandIns.elasticsearch(), "events", "stats", 2, 2, true);
    }
}
