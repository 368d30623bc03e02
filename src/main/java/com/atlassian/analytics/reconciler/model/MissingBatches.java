/*
 * Counts the batches present in a reference source but absent from the other, together with their
 * event total, and expresses both as percentages of the reference. The map constructor derives all
 * four values, while the four-argument constructor takes them ready-made. The values are plain
 * fields, so they also appear in the serialized and flattened output.
 */
package com.atlassian.analytics.reconciler.model;

import com.atlassian.analytics.reconciler.util.FFSJava;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Encapsulates missing batch info for a set of batches.
 *
 * Discards non-essential descriptive (captured in map) properties in the interest of size & brevity.  Not all of the
 * information from the map is utilized, only the missing batch count, missing event total and corresponding percentages.
 */
public class MissingBatches
{
    private final int missingBatchCount;
    private final int missingEventCount;

    private final double missingBatchCountPercentage;
    private final double missingEventCountPercentage;

    public MissingBatches(int missingBatchCount, int missingEventCount,
                          double missingBatchCountPercentage,
                          double missingEventCountPercentage)
    {
        this.missingBatchCount = missingBatchCount;
        this.missingEventCount = missingEventCount;
        this.missingBatchCountPercentage = missingBatchCountPercentage;
        this.missingEventCountPercentage = missingEventCountPercentage;
    }

    /**
     * BatchSizes passes the reference map filtered to keys absent from the other source. For
     * reference {a:5, b:3} and missing {a:5}, this gives 1 missing batch and 5 missing events,
     * with a batch share of 1 out of 2 and an event share of 5 out of 8.
     */
    public MissingBatches(Map<String, Integer> referenceBatchSizes, Map<String, Integer> missingBatchSizes)
    {
        this.missingBatchCount = missingBatchSizes.size();
        // Summed using int arithmetic; an empty map gives 0.
        this.missingEventCount = missingBatchSizes.values().stream().collect(Collectors.summingInt(value -> value));
        this.missingBatchCountPercentage = FFSJava.asPercentageOf(missingBatchCount, referenceBatchSizes.size());
        // The event percentage is taken against the reference's total events, not its batch count.
        final int referenceTotal = referenceBatchSizes.values().stream().collect(Collectors.summingInt(value -> value));
        this.missingEventCountPercentage = FFSJava.asPercentageOf(missingEventCount, referenceTotal);
    }

    public int getMissingBatchCount()
    {
        return missingBatchCount;
    }
    public int getMissingEventCount()
    {
        return missingEventCount;
    }
    public double getMissingBatchCountPercentage()
    {
        return missingBatchCountPercentage;
    }
    public double getMissingEventCountPercentage()
    {
        return missingEventCountPercentage;
    }

    @Override
    public String toString()
    {
        return String.format("Total missing = %s; %% missing = %s; %% total events " +
                        "missing = %s",
                getMissingBatchCount(), getMissingBatchCountPercentage(),
                getMissingEventCountPercentage()
        );
    }
}
