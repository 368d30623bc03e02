/*
 * Contract for publishing one BatchSizes snapshot to a reporting destination.
 */
package com.atlassian.analytics.reconciler.reporting;

import com.atlassian.analytics.reconciler.model.BatchSizes;

public interface ReconciliationReporter {
    void report(BatchSizes batchSizes);
}
