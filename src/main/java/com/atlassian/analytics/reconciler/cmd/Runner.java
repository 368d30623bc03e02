package com.atlassian.analytics.reconciler.cmd;

import java.io.IOException;

/**
 * Command line entry point that runs a single reconciliation with a {@link ReconciliationHandler}.
 */
public class Runner {

    /**
     * The no-argument handler creates no LaaS appender.
     */
    public static void main(String[] args) throws IOException {
        new ReconciliationHandler().handle();
    }
}
