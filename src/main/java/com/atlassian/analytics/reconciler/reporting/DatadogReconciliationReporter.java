/*
 * Sends a BatchSizes snapshot to Datadog over HTTP as one batch of metrics. report flattens the
 * snapshot into name/number pairs, stamps each pair with the current epoch second and the local
 * host name, and adds it to a single prepared request that is sent once at the end. addValue
 * builds each metric name from the prefix, the series name and the flattened key, then routes
 * floating-point values to gauges and all other numbers to counters.
 */
package com.atlassian.analytics.reconciler.reporting;

import com.atlassian.analytics.reconciler.model.BatchSizes;
import com.atlassian.analytics.reconciler.model.BatchSizesJsonFlattener;
import com.atlassian.analytics.reconciler.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.coursera.metrics.datadog.model.DatadogCounter;
import org.coursera.metrics.datadog.model.DatadogGauge;
import org.coursera.metrics.datadog.transport.HttpTransport;
import org.coursera.metrics.datadog.transport.Transport;

public class DatadogReconciliationReporter implements ReconciliationReporter {
    private static final Logger log = LogManager.getLogger();

    private final HttpTransport transport;
    private final String prefix;
    /**
     * Static, so it is shared by every instance; it is passed as the tag list for each counter and
     * gauge.
     */
    private static final List<String> additionalTags = new ArrayList<>();

    public DatadogReconciliationReporter(String datadogAPIKey, String datadogPrefix) {
        prefix = datadogPrefix;
        transport = new HttpTransport.Builder().withApiKey(datadogAPIKey).build();

    }

    @Override
    public void report(BatchSizes batchSizes) {
        try {
            log.info("reporting stats to datadog");
            Map<String, Number> flattenedMap = BatchSizesJsonFlattener.toFlattenedMap(batchSizes);

            // One timestamp in whole seconds is shared by every metric in this batch; integer
            // division truncates, e.g. 1234567 ms gives 1234.
            long nowEpochSeconds = System.currentTimeMillis() / 1000L;

            String hostname = Utils.resolveLocalHostName();

            Transport.Request request = transport.prepare();
            // An IOException while adding one metric is printed and the loop moves on, so the
            // remaining metrics are still added and sent.
            flattenedMap.forEach((key,value) -> {
                try {
                    addValue(request, key, value, nowEpochSeconds, hostname, batchSizes.getDataSeriesName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            request.send();
            log.info("completed reporting stats to datadog");
        } catch (Exception e) {
            System.err.println("Failed to report stats to datadog. " + e.getMessage());
            // Any failure, including in flattening or sending, is printed to stderr and rethrown
            // unchecked, so the caller sees report fail.
            throw new RuntimeException(e);
        }
    }


    private void addValue(Transport.Request request, String name, Number value, long epoch, String hostname, String dataSeriesName) throws IOException {
        // Example: prefix "recon", series "daily" and key "total" give "recon.daily.total".
        String propertyName = String.format("%s.%s.%s", prefix, dataSeriesName, name);
        log.trace(String.format("%s: %s", propertyName, value));
        // Only Double and Float become gauges; Integer, Long, BigDecimal and other Number types
        // are sent as counters through longValue, which drops any fraction.
        if (value instanceof Double || value instanceof Float) {
            addGauge(request, propertyName, value.doubleValue(), epoch, hostname);
        } else {
            addCounter(request, propertyName, value.longValue(), epoch, hostname);
        }
    }

    private void addCounter(Transport.Request request, String propertyName, long value, long epoch, String hostname) throws IOException {
        DatadogCounter counter = new DatadogCounter(propertyName, value, epoch, hostname, additionalTags);
        log.trace(counter);
        request.addCounter(counter);
    }

    private void addGauge(Transport.Request request, String propertyName, double value, long epoch, String hostname) throws IOException {
        DatadogGauge gauge = new DatadogGauge(propertyName, value, epoch, hostname, additionalTags);
        log.trace(gauge);
        request.addGauge(gauge);
    }
}
