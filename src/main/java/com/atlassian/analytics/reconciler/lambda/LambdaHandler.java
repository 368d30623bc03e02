/*
 * Runs reconciliation inside AWS Lambda by reusing the command-line handler. Its run's info and
 * error hooks first write each message to the invocation's Lambda logger, then to the inherited
 * batch-tagged log. The no-argument constructor also asks for the log appender to be attached.
 */
package com.atlassian.analytics.reconciler.lambda;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.atlassian.analytics.reconciler.client.ReconciliationDataClient;
import com.atlassian.analytics.reconciler.cmd.ReconciliationHandler;
import com.atlassian.analytics.reconciler.dependencies.ReconcilerDependencies;
import com.atlassian.analytics.reconciler.reporting.ReconciliationReporter;

import java.io.IOException;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class LambdaHandler extends ReconciliationHandler {

    public LambdaHandler() throws IOException {
        super(true);
    }

    public LambdaHandler(@Nonnull ReconcilerDependencies dependencies) throws IOException {
        super(dependencies);
    }

    public LambdaHandler(
                    @Nonnull ReconciliationDataClient reconciliationDataClient,
                    @Nonnull ReconciliationReporter reporter,
                    @Nonnull Supplier<String> batchIdFactory) throws IOException {

        super(
                reconciliationDataClient,
                reporter,
                batchIdFactory);
    }

    public void handle(Context context) {
        // A new run is created for each invocation, so each Lambda call gets its own batch id from
        // the factory.
        new ReconciliationRun(context.getLogger()).handle();
    }

    class ReconciliationRun extends ReconciliationHandler.ReconciliationRun {

        private final LambdaLogger lambdaLogger;

        ReconciliationRun(@Nonnull LambdaLogger lambdaLogger) {
            this.lambdaLogger = lambdaLogger;
        }

        @Override
        protected void info(String message) {
            lambdaLogger.log(message);
            super.info(message);
        }

        @Override
        protected void error(String message, Throwable t) {
            // Only the message text goes to the Lambda logger. The throwable reaches only the
            // inherited error log.
            lambdaLogger.log(message);
            super.error(message, t);
        }
    }
}
