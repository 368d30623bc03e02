/*
 * Reconciles per-batch event counts from two sources, analytics and stats, each a map from batch
 * id to event count, for one data series and a pair of time ranges. The constructor computes
 * everything eagerly: the batch and event totals per source, a MissingBatches summary for each
 * direction from the key-set differences, and a MatchedBatches summary over the shared keys. After
 * construction the fields are never reassigned and the getters only read them. When Gson
 * serializes an instance, the two raw maps are skipped because they are transient, so only the
 * derived figures, the ranges and the name appear.
 */
package com.atlassian.analytics.reconciler.model;

import com.atlassian.analytics.reconciler.util.FFSJava;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.joda.time.Interval;

public class BatchSizes
{
    private final Interval dataTimeRange;
    private final Interval executionTimeRange;
    /**
     * Transient, so Gson leaves both raw maps out of the JSON; toString still reads them for the
     * batch counts.
     */
    private transient final Map<String, Integer> analyticsBatchSizes;
    private transient final Map<String, Integer> statsBatchSizes;
    private final int statsBatchCountTotal;
    private final int analyticsBatchCountTotal;
    private final int statsEventCountTotal;
    private final int analyticsEventCountTotal;

    // sizes of stats batches which are missing in analytics
    private final MissingBatches batchesNotInAnalytics;

    // sizes of analytics batches which are missing from stats
    private final MissingBatches batchesNotInStats;

    // sizes of batches which are in both stats and analytics
    private final MatchedBatches batchesInBoth;
    private final String dataSeriesName;

    /**
     * Definitions for missing and different batches from analytics vs stats.
     *
     * - missing => batch exists in one system, but not the other.  calculated (scoped by batchId)
     * - different => batch exists in both systems; has discrepancy of N.  calculated (scoped by batchId)
     */
    public BatchSizes(@Nonnull Map<String, Integer> analyticsBatchSizes, @Nonnull Map<String, Integer> statsBatchSizes,
                      @Nonnull Interval dataTimeRange, @Nonnull Interval executionTimeRange,
                      @Nonnull String dataSeriesName)
    {
        this.analyticsBatchSizes = analyticsBatchSizes;
        this.statsBatchSizes = statsBatchSizes;
        this.dataTimeRange = dataTimeRange;
        this.executionTimeRange = executionTimeRange;
        this.dataSeriesName = dataSeriesName;

        // Sums the event counts using int arithmetic; an empty map gives 0, and a null value in
        // the map would fail on unboxing.
        statsEventCountTotal = statsBatchSizes.values().stream().collect(Collectors.summingInt(value -> value));
        analyticsEventCountTotal = analyticsBatchSizes.values().stream().collect(Collectors.summingInt(value -> value));
        
        statsBatchCountTotal = statsBatchSizes.size();
        analyticsBatchCountTotal = analyticsBatchSizes.size();
        // Arguments are (reference, other). For example, analytics {a:5, b:3} and stats {b:4, c:2}
        // give batchesNotInAnalytics over key c (1 batch, 2 of stats' 6 events) and
        // batchesNotInStats over key a (1 batch, 5 of analytics' 8 events).
        batchesNotInAnalytics = missingBatches(statsBatchSizes, analyticsBatchSizes);
        batchesNotInStats = missingBatches(analyticsBatchSizes, statsBatchSizes);
        // Keys present in both maps; in the example above only b, which gives MatchedBatch(b,
        // stats 4, analytics 3) with a discrepancy of 1. The stats count is passed before the
        // analytics count to match MatchedBatch's parameter order.
        final Sets.SetView<String> commonKeys = Sets.intersection(statsBatchSizes.keySet(), analyticsBatchSizes.keySet());
        batchesInBoth = new MatchedBatches(
                commonKeys
                        .stream().map(key ->
                            new MatchedBatch(
                                key,
                                statsBatchSizes.get(key),
                                analyticsBatchSizes.get(key)
                            )
                        )
                        .collect(Collectors.toList())
        );
    }

    public int getStatsBatchCountTotal()
    {
        return statsBatchCountTotal;
    }

    public int getAnalyticsBatchCountTotal()
    {
        return analyticsBatchCountTotal;
    }

    public int getAnalyticsEventCountTotal()
    {
        return analyticsEventCountTotal;
    }

    public int getStatsEventCountTotal()
    {
        return statsEventCountTotal;
    }

    public MissingBatches getBatchesNotInAnalytics()
    {
        return batchesNotInAnalytics;
    }

    public MissingBatches getBatchesNotInStats()
    {
        return batchesNotInStats;
    }

    public MatchedBatches getBatchesInBoth()
    {
        return batchesInBoth;
    }

    private MissingBatches missingBatches(Map<String, Integer> batch1, Map<String, Integer> batch2)
    {
        return new MissingBatches(batch1, diffMap(batch1, batch2));
    }

    /**
     * Returns the entries of batch1 whose keys are absent from batch2, as a Guava filtered view
     * backed by batch1 rather than a copy.
     */
    private Map<String, Integer> diffMap(Map<String, Integer> batch1, Map<String, Integer> batch2)
    {
        Sets.SetView<String> difference = Sets.difference(batch1.keySet(), batch2.keySet());
        return Maps.filterKeys(batch1, difference::contains);
    }

    @Override
    public String toString()
    {
        // Batch counts and event totals are passed with analytics first and stats second; the
        // nested summaries add their own toString output.
        return String.format(
                "BatchSizes: \n" +
                        "batch counts: %s\n" +
                        "total events: %s\n" +
                        "batches not in analytics = %s\n" +
                        "batches not in stats = %s\n" +
                        "batches in both = %s",
                FFSJava.asPercentageComparison(analyticsBatchSizes.size(), statsBatchSizes.size()),
                FFSJava.asPercentageComparison(getAnalyticsEventCountTotal(), getStatsEventCountTotal()),
                getBatchesNotInAnalytics(),
                getBatchesNotInStats(),
                getBatchesInBoth());
    }

    public Interval getDataTimeRange()
    {
        return dataTimeRange;
    }

    public Interval getExecutionTimeRange()
    {
        return executionTimeRange;
    }

    public String getDataSeriesName()
    {
        return dataSeriesName;
    }
}
