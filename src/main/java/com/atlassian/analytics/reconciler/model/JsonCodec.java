/*
 * Builds one configured Gson instance that handles DateTime as epoch milliseconds, Interval
 * through IntervalCodec, and DoubleSummaryStatistics as a write-only summary object. fromJson and
 * toJson delegate to it, and getGson exposes it for tree-level use.
 */
package com.atlassian.analytics.reconciler.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.DoubleSummaryStatistics;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class JsonCodec
{
    private final Gson gson;

    public JsonCodec()
    {
        TypeAdapter<DateTime> dateTimeTypeAdapter = new TypeAdapter<DateTime>()
        {
            @Override
            public void write(JsonWriter out, DateTime value) throws IOException
            {
                // Only the instant is stored, so reading it back yields a DateTime in the JVM's
                // default time zone, not the original zone.
                out.value(value.getMillis());
            }

            @Override
            public DateTime read(JsonReader in) throws IOException
            {
                return new DateTime(in.nextLong());
            }
        };

        TypeAdapter<DoubleSummaryStatistics> statisticsTypeAdapter = new TypeAdapter<DoubleSummaryStatistics>()
        {
            @Override
            public void write(JsonWriter out, DoubleSummaryStatistics statistics) throws IOException
            {
                if (statistics != null) {
                    out.beginObject();
                    // Writes count, sum and average; for an empty summary these are 0, 0.0 and
                    // 0.0.
                    out.name("count").value(statistics.getCount());
                    out.name("sum").value(statistics.getSum());
                    out.name("average").value(statistics.getAverage());
                    // An empty summary reports min as positive infinity and max as negative
                    // infinity, so both fields are left out in that case.
                    if (statistics.getMin() != Double.POSITIVE_INFINITY) {
                        out.name("min").value(statistics.getMin());
                    }
                    if (statistics.getMax() != Double.NEGATIVE_INFINITY) {
                        out.name("max").value(statistics.getMax());
                    }
                    out.endObject();
                }


            }

            @Override
            public DoubleSummaryStatistics read(JsonReader in) throws IOException
            {
                // Any JSON that contains such a field, including a serialized BatchSizes with its
                // discrepancy statistics, cannot be read back through this codec.
                throw new IllegalStateException("deserialization not supported");
            }
        };
        this.gson = new GsonBuilder().
                registerTypeAdapter(DateTime.class, dateTimeTypeAdapter).
                registerTypeAdapter(Interval.class, new IntervalCodec()).
                registerTypeAdapter(DoubleSummaryStatistics.class, statisticsTypeAdapter).
                create();
    }

    public <T> T fromJson(String jsonStr, Class<T> classs)
    {
        return gson.fromJson(jsonStr, classs);
    }

    public String toJson(Object batchSizes)
    {
        return gson.toJson(batchSizes);
    }

    public Gson getGson()
    {
        return gson;
    }
}
