/*
 * Supplies the three collaborators a ReconciliationHandler needs: the data client, the reporter,
 * and the supplier of per-run batch ids.
 */
package com.atlassian.analytics.reconciler.dependencies;

import com.atlassian.analytics.reconciler.client.ReconciliationDataClient;
import com.atlassian.analytics.reconciler.reporting.ReconciliationReporter;

import java.io.IOException;
import java.util.function.Supplier;

public interface ReconcilerDependencies {

    ReconciliationDataClient getReconciliationDataClient() throws IOException;
    Supplier<String> getBatchIdFactory();
    ReconciliationReporter getReconciliationReporter();
}
