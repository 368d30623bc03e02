/*
 * One batch id present in both sources, with its stats and analytics event counts.
 */
package com.atlassian.analytics.reconciler.model;

import com.atlassian.analytics.reconciler.util.FFSJava;

import javax.annotation.Nonnull;

public class MatchedBatch
{
    private final String batchId;
    private final int statsCount;
    private final int analyticsCount;

    MatchedBatch(@Nonnull String batchId, int statsCount, int analyticsCount)
    {
        this.batchId = batchId;
        this.statsCount = statsCount;
        this.analyticsCount = analyticsCount;
    }

    public int getDiscrepancy()
    {
        // Positive when stats has more events: stats 4 and analytics 3 give 1; stats 3 and
        // analytics 5 give -2.
        return statsCount - analyticsCount;
    }

    public double getDiscrepancyAsPercentage()
    {
        // Measured against the stats count, so stats is the reference side.
        return FFSJava.asPercentageOf(getDiscrepancy(), statsCount);
    }
}
