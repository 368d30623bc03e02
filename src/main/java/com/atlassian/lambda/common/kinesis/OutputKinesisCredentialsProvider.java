/*
 * Supplies temporary AWS credentials by assuming a configured IAM role through STS, and caches
 * them. getCredentials calls refresh whenever a second or more has passed since the last refresh,
 * and otherwise returns the cached credentials. refresh goes through assumeRoleWithRetries, which
 * makes up to ten attempts with randomized back-off of about 100 ms and rethrows the last failure.
 * Log messages go to the Lambda logger when one is set and to standard output otherwise.
 */
package com.atlassian.lambda.common.kinesis;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleResult;
import com.amazonaws.services.securitytoken.model.Credentials;

public class OutputKinesisCredentialsProvider implements AWSCredentialsProvider {
    private static final int MIN_MILLIS_BETWEEN_CRED_REFRESHES = 1000;
    private static final int MAX_ASSUME_ROLE_RETRIES = 10;
    private static final int AVERAGE_ASSUME_ROLE_BACK_OFF_MILLIS = 100;
    private final String outputRoleArn;
    private final String roleSessionName;
    /**
     * Starting at -1000 makes the first getCredentials call see at least 1000 ms elapsed and
     * refresh, because currentTimeMillis is far above zero.
     */
    private long systemTimeAtLastRefresh = -1 * MIN_MILLIS_BETWEEN_CRED_REFRESHES;
    private AWSCredentials sessionCredentials;
    /**
     * Optional; while it is null, messages go to System.out.
     */
    private LambdaLogger lambdaLogger;
    /**
     * One STS client, with its connection pool, serves every refresh.
     */
    private final AWSSecurityTokenServiceClient awsSecurityTokenServiceClient = new AWSSecurityTokenServiceClient();

    public OutputKinesisCredentialsProvider(String outputRoleArn, String roleSessionName) {
        this.outputRoleArn = outputRoleArn;
        this.roleSessionName = roleSessionName;
    }

    public void setLambdaLogger(LambdaLogger lambdaLogger) {
        this.lambdaLogger = lambdaLogger;
    }

    public void unsetLambdaLogger() {
        setLambdaLogger(null);
    }

    @Override
    public AWSCredentials getCredentials() {
        if (tooLongSinceLastRefresh()) {
            refresh();
        }
        return sessionCredentials;
    }

    @Override
    public void refresh() {
        log("Refreshing AWS credentials for Kinesis-writing role.");
        sessionCredentials = refreshSessionCredentials();
        // The time is recorded only after the call returns, so a failed refresh keeps the old
        // credentials and the old time, and the next getCredentials tries again.
        systemTimeAtLastRefresh = System.currentTimeMillis();
    }

    private AWSCredentials refreshSessionCredentials() {
        final AssumeRoleRequest assumeRoleRequest = new AssumeRoleRequest()
                .withRoleArn(outputRoleArn)
                .withRoleSessionName(roleSessionName);
        final Credentials stsCredentials = assumeRoleWithRetries(assumeRoleRequest).getCredentials();
        return new BasicSessionCredentials(
                stsCredentials.getAccessKeyId(),
                stsCredentials.getSecretAccessKey(),
                stsCredentials.getSessionToken());
    }

    private AssumeRoleResult assumeRoleWithRetries(final AssumeRoleRequest assumeRoleRequest) {
        // The counter is decremented before each try, so 10 means ten calls in total with nine
        // sleeps between them; the tenth failure is rethrown.
        int numTriesRemaining = MAX_ASSUME_ROLE_RETRIES;
        while (true) {
            numTriesRemaining -= 1;
            try {
                return awsSecurityTokenServiceClient.assumeRole(assumeRoleRequest);
            } catch (final Exception ex) {
                if (numTriesRemaining > 0) {
                    final double backOffRatio = Math.random() * 0.2 + 0.9; // backOffRatio is randomly chosen to be between 0.9 and 1.1
                    // Example: a ratio of 0.95 gives round(95.0) = 95 ms; the sleep always falls
                    // between 90 and 110 ms.
                    final long backOffMillis = Math.round(backOffRatio * AVERAGE_ASSUME_ROLE_BACK_OFF_MILLIS);
                    log(String.format(
                            "Caught AmazonClientException while refreshing credentials: '%s'; num attempts remaining: %d; sleeping for %d milliseconds.",
                            ex.getMessage(), numTriesRemaining, backOffMillis));
                    try {
                        Thread.sleep(backOffMillis);
                    } catch (InterruptedException e) {
                        // Do nothing, the method will re-try after continuing the loop
                    }
                } else {
                    // This compiles without a throws clause because precise rethrow sees that
                    // assumeRole can throw only unchecked exceptions here.
                    throw ex;
                }
            }
        }
    }

    private boolean tooLongSinceLastRefresh() {
        // Uses >= so that exactly 1000 ms after the last refresh already triggers a new one.
        return System.currentTimeMillis() - systemTimeAtLastRefresh >= MIN_MILLIS_BETWEEN_CRED_REFRESHES;
    }

    private void log(String message) {
        if (null == lambdaLogger) {
            System.out.println(message);
        } else {
            lambdaLogger.log(message);
        }
    }
}
