/*
 * Summarizes the batches found in both sources: the share whose stats and analytics counts differ,
 * and statistics over all signed discrepancies. Both figures are fixed at construction. The list
 * and the filtered stream are transient, so only these two figures reach the JSON.
 */
package com.atlassian.analytics.reconciler.model;

import com.atlassian.analytics.reconciler.util.FFSJava;

import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class MatchedBatches
{
    private transient final List<MatchedBatch> matchedBatches;
    private transient final Stream<MatchedBatch> batchesWithDiscrepancies;
    private final double percentageWithDiscrepancies;
    private final DoubleSummaryStatistics discrepancyStatistics;

    MatchedBatches(@Nonnull List<MatchedBatch> matchedBatches)
    {
        this.matchedBatches = matchedBatches;
        this.batchesWithDiscrepancies =
                matchedBatches.stream().filter(batch -> batch.getDiscrepancy() != 0);

        // Discrepancies of [1, 0, -2] give 2 of 3 batches with a discrepancy.
        this.percentageWithDiscrepancies =
                FFSJava.asPercentageOf(batchesWithDiscrepancies.count(), matchedBatches.size());

        // Covers every matched batch, including those with zero discrepancy, as doubles: [1, 0,
        // -2] gives count 3, sum -1, min -2 and max 1.
        this.discrepancyStatistics =
                matchedBatches.stream().collect(Collectors.summarizingDouble(MatchedBatch::getDiscrepancy));
    }

    public double getPercentageWithDiscrepancies()
    {
        return percentageWithDiscrepancies;
    }

    public DoubleSummaryStatistics getDiscrepancyStatistics()
    {
        return discrepancyStatistics;
    }

    // the stored stream is consumed by the constructor, so a fresh one is built here
    public Stream<MatchedBatch> getBatchesWithDiscrepancies()
    {
        return matchedBatches.stream().filter(batch -> batch.getDiscrepancy() != 0);
    }

    @Override
    public String toString()
    {
        // The doubled percent sign prints a literal percent sign.
        return String.format("Total matched = %s; %% with discrepancies = %s; " +
                        "discrepancy stats = %s",
                matchedBatches.size(), getPercentageWithDiscrepancies(),
                getDiscrepancyStatistics());
    }
}
