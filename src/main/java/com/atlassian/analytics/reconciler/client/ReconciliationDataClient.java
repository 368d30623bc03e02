package com.atlassian.analytics.reconciler.client;

import com.atlassian.analytics.reconciler.model.BatchSizes;

import java.util.Map;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Supplies two per-batch size maps over one shared time window, so the two sources can be compared
 * batch by batch.
 */
public interface ReconciliationDataClient {

    /**
     * Fetches reconciliation data, using a default [from,to] time range based on
     * client-supplied parameters, and using the current time as a reference point.
     */
    BatchSizes fetchReconciliationData();

    /**
     * Fetches reconciliation data over a time range based on client-supplied parameters,
     * using the supplied reference time (or its hour) as the reference point.
     *
     * @param dataReferenceTime the time to consider as a reference point (typically now)
     * @param roundReferenceTimeToNearestHour - if true, the supplied referenceTime will
     *                                        first be rounded down to the nearest hour
     */
    BatchSizes fetchReconciliationData(@Nonnull DateTime dataReferenceTime, boolean roundReferenceTimeToNearestHour);

    /**
     * Keys are analytics batch ids and values are event counts within the half-open range [start,
     * end).
     */
    Map<String, Integer> fetchAnalyticsBatchSizes(@Nonnull Interval dataTimeRange);

    /**
     * Keys are stats batch ids and values are forwarded-record totals within the same half-open
     * range.
     */
    Map<String, Integer> fetchStatsBatchSizes(@Nonnull Interval dataTimeRange);
}
