/*
 * Runs one reconciliation pass. Each call to handle creates a ReconciliationRun, which draws a
 * fresh batch id, fetches batch sizes from the data client, passes them to the reporter and logs
 * them. Every log message is tagged with that batch id. Collaborators come either from a
 * ReconcilerDependencies or straight through the last constructor. Any failure inside a run is
 * logged instead of thrown, so handle returns normally. Subclasses can override the info and error
 * hooks to send messages to more places.
 */
package com.atlassian.analytics.reconciler.cmd;

import com.atlassian.analytics.reconciler.client.ReconciliationDataClient;
import com.atlassian.analytics.reconciler.dependencies.ReconcilerDependencies;
import com.atlassian.analytics.reconciler.dependencies.ReconcilerDependenciesImpl;
import com.atlassian.analytics.reconciler.logging.BatchSizesLogMessage;
import com.atlassian.analytics.reconciler.model.BatchSizes;
import com.atlassian.analytics.reconciler.model.JsonCodec;
import com.atlassian.analytics.reconciler.reporting.ReconciliationReporter;
import com.atlassian.lambda.common.laas.logging.LambdaLogMessage;

import java.io.IOException;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReconciliationHandler {

    private static final Logger log = LogManager.getLogger();

    /**
     * The class is non-static so it can read the enclosing handler's client, reporter and id
     * factory. The constructor sets all of these before any run can exist.
     */
    protected class ReconciliationRun {

        private final String batchId; // generate a new batchId per run

        protected ReconciliationRun() {
            batchId = batchIdFactory.get();
        }

        public void handle() {
            info("Starting batch size reconciliation");

            try {

                // Reporting comes before logging. If the reporter throws, neither batch-size log
                // line is written and only the error is logged.
                final BatchSizes results = reconciliationDataClient.fetchReconciliationData();
                reporter.report(results);

                //noinspection ConstantConditions
                log.info(new BatchSizesLogMessage(results, batchId));
                log.info(new LambdaLogMessage(new JsonCodec().toJson(results), batchId));

            } catch (Throwable t) {
                // Catching Throwable, Errors included, keeps a failed run from escaping handle.
                // The cause goes to the error log under this run's batch id.
                error("failed to process reconciliation", t);
            }
        }

        protected void info(final String message) {
            //noinspection ConstantConditions
            log.info(new LambdaLogMessage(message, batchId));
        }

        protected void error(final String message, Throwable t) {
            //noinspection ConstantConditions
            log.error(new LambdaLogMessage(message, batchId), t);
        }
    }

    private final ReconciliationDataClient reconciliationDataClient;
    private final ReconciliationReporter reporter;
    private final Supplier<String> batchIdFactory;

    public ReconciliationHandler() throws IOException {
        this(new ReconcilerDependenciesImpl(false));
    }

    public ReconciliationHandler(boolean attachLog4JAppender) throws IOException {
        this(new ReconcilerDependenciesImpl(attachLog4JAppender));
    }

    public ReconciliationHandler(@Nonnull ReconcilerDependencies dependencies) throws IOException {
        this(
                dependencies.getReconciliationDataClient(),
                dependencies.getReconciliationReporter(),
                dependencies.getBatchIdFactory());
    }

    public ReconciliationHandler(
                    @Nonnull ReconciliationDataClient reconciliationDataClient,
                    @Nonnull ReconciliationReporter reporter,
                    @Nonnull Supplier<String> batchIdFactory)
            throws IOException {

        this.reconciliationDataClient = reconciliationDataClient;
        this.reporter = reporter;
        this.batchIdFactory = batchIdFactory;
    }

    public void handle() {
        new ReconciliationRun().handle();
    }
}
