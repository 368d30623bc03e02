/*
 * Checks how JsonCodec writes and reads the model's non-plain types and how
 * BatchSizesJsonFlattener turns BatchSizes into metric keys. Intervals travel as start and end
 * millis, summary statistics can be written but not read, and the flattener keeps only numeric
 * leaves under dotted keys starting with batchSizes.
 */
package com.atlassian.analytics.reconciler.model;

import com.atlassian.analytics.reconciler.util.FFSJava;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.Map;

import org.joda.time.Interval;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JsonCodecTest {

    private final JsonCodec codec = new JsonCodec();

    @Test
    public void intervalRoundTripsAsMillis() {
        final Interval interval = new Interval(1500000000000L, 1500007200000L);
        final String json = codec.toJson(interval);

        assertEquals("{\"startMillis\":1500000000000,\"endMillis\":1500007200000}", json);
        // Only millis are compared: the JSON holds no time zone, and Interval's equals also
        // compares chronology.
        assertEquals(interval.toDurationMillis(), codec.fromJson(json, Interval.class).toDurationMillis());
        assertEquals(interval.getStartMillis(), codec.fromJson(json, Interval.class).getStartMillis());
    }

    @Test(expected = IllegalArgumentException.class)
    public void invertedIntervalIsRefused() {
        // An end before the start can't form an Interval, so decoding fails just as the Interval
        // constructor does.
        codec.fromJson("{\"startMillis\":2000,\"endMillis\":1000}", Interval.class);
    }

    @Test
    public void statisticsAreWrittenWithoutInfinitiesAndNotRead() {
        // An empty DoubleSummaryStatistics has infinite min and max, which a JSON number cannot
        // hold, so those fields are left out.
        final JsonObject empty = JsonParser.parseString(codec.toJson(new DoubleSummaryStatistics())).getAsJsonObject();
        assertEquals(0, empty.get("count").getAsInt());
        assertFalse(empty.has("min"));
        assertFalse(empty.has("max"));

        final DoubleSummaryStatistics statistics = new DoubleSummaryStatistics();
        statistics.accept(-1);
        statistics.accept(3);
        // For -1 and 3: count 2, sum 2.0, average 1.0.
        assertEquals("{\"count\":2,\"sum\":2.0,\"average\":1.0,\"min\":-1.0,\"max\":3.0}", codec.toJson(statistics));

        try {
            codec.fromJson("{\"count\":1}", DoubleSummaryStatistics.class);
            throw new AssertionError("statistics must not be read");
        } catch (JsonSyntaxException expected) {
            // The JSON library wraps the codec's own exception, so the message is read from the
            // cause.
            assertEquals("deserialization not supported", expected.getCause().getMessage());
        }
    }

    @Test
    public void flattenerGivesDottedNumericKeysOnly() {
        final Map<String, Number> flat = BatchSizesJsonFlattener.toFlattenedMap(new BatchSizes(
                FFSJava.toMap("a", 3), FFSJava.toMap("a", 4, "b", 1),
                new Interval(1000, 2000), new Interval(3000, 4000), "series"));

        // Analytics a 3; stats a 4 and b 1. Interval bounds come out as their millis under the
        // range's name.
        assertEquals(1000L, flat.get("batchSizes.dataTimeRange.startMillis").longValue());
        assertEquals(4000L, flat.get("batchSizes.executionTimeRange.endMillis").longValue());
        assertEquals(5, flat.get("batchSizes.statsEventCountTotal").intValue());
        // b is missing from analytics, 1 of 2 stats batches, so 50 %; a is the one shared batch
        // and differs by 4 - 3 = 1, so 100 % have discrepancies.
        assertEquals(1, flat.get("batchSizes.batchesNotInAnalytics.missingBatchCount").intValue());
        assertEquals(50.0, flat.get("batchSizes.batchesNotInAnalytics.missingBatchCountPercentage").doubleValue(), 0);
        assertEquals(100.0, flat.get("batchSizes.batchesInBoth.percentageWithDiscrepancies").doubleValue(), 0);
        assertEquals(1.0, flat.get("batchSizes.batchesInBoth.discrepancyStatistics.max").doubleValue(), 0);
        // The series name is a string and is dropped; 22 numeric keys remain, the count the
        // Datadog test expects as metrics.
        assertFalse(flat.containsKey("batchSizes.dataSeriesName"));
        assertTrue(flat.keySet().stream().allMatch(key -> key.startsWith("batchSizes.")));
        assertEquals(22, flat.size());
    }

    @Test(expected = IllegalStateException.class)
    public void flattenerRefusesArrays() {
        // An Interval with an array in place of its series name can't be made, so a subclass adds
        // a list-typed field, as a new serialized field would.
        BatchSizesJsonFlattener.toFlattenedMap(new BatchSizes(Collections.emptyMap(), Collections.emptyMap(),
                new Interval(0, 1), new Interval(0, 1), "series") {
            // Never read in Java code; only serialization picks it up.
            @SuppressWarnings("unused")
            private final int[] listField = {1};
        });
    }
}
