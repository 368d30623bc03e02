/*
 * Counts events per batch in two Elasticsearch indices over one time window so the two sets of
 * counts can be reconciled. The window runs from the reference time minus fromOffset to the
 * reference time minus toOffset, optionally after rounding the reference time down to the hour.
 * The analytics index gives the number of documents per analytics batch id. The log index gives,
 * per stats batch id, the sum of the records-forwarded field. Both queries go through the same
 * filtered search helper, one after the other. The two maps are packaged in BatchSizes with the
 * data window, the wall-clock span of the fetch and the series name.
 */
package com.atlassian.analytics.reconciler.client;

import com.atlassian.analytics.reconciler.model.BatchSizes;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public class ReconciliationDataClientESImpl implements ReconciliationDataClient {
    private static final Logger log = LogManager.getLogger();

    /**
     * Both terms aggregations are built under this name, because fetchTermsAggregation reads the
     * result back by this name for either index.
     */
    private static final String EVENT_COUNT_AGG_NAME = "eventCount";
    private static final String NUM_FORWARDED_AGG_NAME = "numForwarded";
    /**
     * Caps the number of batch-id buckets per query; batch ids beyond this cap are absent from the
     * returned maps.
     */
    private static final int MAX_BUCKETS = 1000000;

    public static final String STATS_BATCH_ID_PATH_EXPRESSION = "data.batchId.raw";
    public static final String NUM_RECORDS_FORWARDED_PATH_EXPRESSION = "data.numRecordsForwarded.value";
    public static final String ANALYTICS_BATCH_ID_PATH_EXPRESSION = "analyticsBatchId.raw";

    private final Client client;
    private final String analyticsIndex;
    private final String logIndex;
    private final Duration fromOffset;
    private final Duration toOffset;
    private final boolean defaultRoundReferenceTimeToNearestHour;
    private final String dataSeriesName;

    public ReconciliationDataClientESImpl(@Nonnull final Client client,
                                          @Nonnull final String analyticsIndex,
                                          @Nonnull final String logIndex,
                                          final int fromOffsetHours,
                                          final int toOffsetHours,
                                          final boolean defaultRoundReferenceTimeToNearestHour) {
        // Derives the series name from the hour offsets, e.g. offsets 3 and 1 give
        // "TMinus3_to_TMinus1".
        this(client,
                analyticsIndex,
                logIndex,
                Duration.standardHours(fromOffsetHours),
                Duration.standardHours(toOffsetHours),
                defaultRoundReferenceTimeToNearestHour,
                String.format("TMinus%s_to_TMinus%s", fromOffsetHours, toOffsetHours));
    }

    public ReconciliationDataClientESImpl(@Nonnull final Client client,
                                          @Nonnull final String analyticsIndex,
                                          @Nonnull final String logIndex,
                                          @Nonnull final Duration fromOffset,
                                          @Nonnull final Duration toOffset,
                                          final boolean defaultRoundReferenceTimeToNearestHour,
                                          @Nonnull final String dataSeriesName) {
        this.defaultRoundReferenceTimeToNearestHour = defaultRoundReferenceTimeToNearestHour;
        // The window start is reference minus fromOffset and its end is reference minus toOffset,
        // so fromOffset must be strictly longer for the interval to run forwards; equal offsets
        // are rejected too.
        Preconditions.checkArgument(fromOffset.isLongerThan(toOffset),
                "fromOffset must be greater than toOffset");
        this.client = client;
        this.analyticsIndex = analyticsIndex;
        this.logIndex = logIndex;
        this.fromOffset = fromOffset;
        this.toOffset = toOffset;
        this.dataSeriesName = dataSeriesName;
    }

    @Override
    public BatchSizes fetchReconciliationData() {
        // Uses the rounding flag fixed at construction, with the current time as the reference.
        return fetchReconciliationData(DateTime.now(), defaultRoundReferenceTimeToNearestHour);
    }

    @Override
    public BatchSizes fetchReconciliationData(@Nonnull final DateTime dataReferenceTime,
                                              final boolean roundReferenceTimeToNearestHour) {
        log.info("fetching reconciliation data from Laas");
        // Marks the start of the fetch itself, independent of the data window, so BatchSizes can
        // record how long both queries took.
        final DateTime start = DateTime.now();
        final Interval dataTimeRange =
                createDataTimeRange(dataReferenceTime, roundReferenceTimeToNearestHour);
        final Map<String, Integer> analyticsBatchSizes =
                fetchAnalyticsBatchSizes(dataTimeRange);
        final Map<String, Integer> statsBatchSizes =
                fetchStatsBatchSizes(dataTimeRange);
        log.info("completed fetching reconciliation data from Laas");
        return new BatchSizes(analyticsBatchSizes,
                statsBatchSizes,
                dataTimeRange,
                new Interval(start, DateTime.now()),
                dataSeriesName);
    }

    @Override
    public Map<String, Integer> fetchAnalyticsBatchSizes(@Nonnull final Interval dataTimeRange) {
        log.info("fetching analytics batch sizes from Laas");
        final TermsBuilder aggregationBuilder =
                AggregationBuilders.terms(EVENT_COUNT_AGG_NAME)
                        .field(ANALYTICS_BATCH_ID_PATH_EXPRESSION)
                        .size(MAX_BUCKETS);
        final StringTerms terms =
                fetchTermsAggregation(analyticsIndex, dataTimeRange, aggregationBuilder);
        log.info("completed fetching analytics batch sizes from Laas");
        // Each bucket key is a batch id and its document count is narrowed from long to int.
        return terms
                .getBuckets()
                .stream()
                .collect(Collectors.toMap(term -> term.getKeyAsString(),
                              term -> (int) term.getDocCount()));
    }

    @Override
    public Map<String, Integer> fetchStatsBatchSizes(@Nonnull final Interval dataTimeRange) {
        log.info("fetching stats batch sizes from Laas");
        final TermsBuilder aggregationBuilder =
                AggregationBuilders.terms(EVENT_COUNT_AGG_NAME)
                        .field(STATS_BATCH_ID_PATH_EXPRESSION)
                        .size(MAX_BUCKETS)
                        .subAggregation(AggregationBuilders.sum(NUM_FORWARDED_AGG_NAME).field(NUM_RECORDS_FORWARDED_PATH_EXPRESSION));
        final StringTerms terms =
                fetchTermsAggregation(logIndex, dataTimeRange, aggregationBuilder);
        log.info("completed fetching stats batch sizes from Laas");
        return terms
                .getBuckets()
                .stream()
                .collect(Collectors.toMap(term -> term.getKeyAsString(),
                             term -> {
                                 // The sum sub-aggregation sits inside each batch bucket, so this
                                 // reads the forwarded-record total for that batch only.
                                 final Sum sumAgg = term.getAggregations().get(NUM_FORWARDED_AGG_NAME);
                                 // The sum comes back as a double and the cast truncates it toward
                                 // zero, e.g. 12.0 becomes 12.
                                 return (int) sumAgg.getValue();
                             }));
    }

    private StringTerms fetchTermsAggregation(@Nonnull final String index,
                                              @Nonnull final Interval dataTimeRange,
                                              @Nonnull final TermsBuilder aggregationBuilder) {
        // Placing the range in filter context restricts the documents that are aggregated without
        // scoring them.
        final BoolQueryBuilder filter = QueryBuilders.boolQuery().filter(createTimestampFilter(dataTimeRange));
        // Size 0 asks for no hits, only the aggregation buckets.
        final SearchRequestBuilder request = client.prepareSearch(index).setSize(0).setQuery(filter)
                .addAggregation(aggregationBuilder);
        log.trace(request);
        // Blocks until Elasticsearch answers; any search failure propagates to the caller.
        final SearchResponse response = request.get();
        // The result is read as StringTerms, so the batch-id field must be a string (keyword)
        // field.
        return response.getAggregations().get(EVENT_COUNT_AGG_NAME);
    }

    private RangeQueryBuilder createTimestampFilter(@Nonnull final Interval dataTimeRange) {
        // The range includes the start and excludes the end, matching Joda Interval, so
        // back-to-back windows never count a document twice.
        return QueryBuilders
                .rangeQuery("timestamp")
                .gte(dataTimeRange.getStartMillis())
                .lt(dataTimeRange.getEndMillis());
    }


    private Interval createDataTimeRange(@Nonnull final DateTime dataReferenceTime,
                                         final boolean roundReferenceTimeToNearestHour) {
        final DateTime adjustedReferenceTime = maybeRoundTime(dataReferenceTime, roundReferenceTimeToNearestHour);
        // Example: a reference time of 14:37 with rounding becomes 14:00; with offsets of 3h and
        // 1h the window is [11:00, 13:00).
        final DateTime from = adjustedReferenceTime.minus(fromOffset);
        final DateTime to = adjustedReferenceTime.minus(toOffset);
        // Interval rejects an end before the start; the constructor check on the offsets makes
        // sure that cannot happen here.
        return new Interval(from, to);
    }

    /**
     * Set time to nearest lower hour (hh:00:00.000) if roundTimeToNearestHour is true. Else return date-time unchanged.
     *
     * @param referenceTime date-time to be rounded
     * @param roundTimeToNearestHour true -> round down, else do nothing
     * @return rounded or unrounded time
     */
    private DateTime maybeRoundTime(@Nonnull final DateTime referenceTime, final boolean roundTimeToNearestHour) {
        // withTime keeps the date and time zone and zeroes the minutes, seconds and milliseconds,
        // e.g. 09:59:59.999 becomes 09:00:00.000.
        return roundTimeToNearestHour ? referenceTime.withTime(referenceTime.getHourOfDay(), 0, 0, 0) : referenceTime;
    }

}
