/*
 * Checks OutputKinesisCredentialsProvider, which gets session credentials by assuming ROLE through
 * STS under the session name "reconciler". The first test starts StsStandIn, which prints one line
 * per credential set it issues. From those lines and the returned keys it checks three things:
 * credentials are reused within a second, refreshed after one, and refreshing registers no extra
 * connection manager with IdleConnectionReaper. The second test runs with nothing listening.
 * Through a RecordingLambdaLogger it checks that the provider logs ten messages before throwing
 * SdkClientException: first the refresh notice, last a message reporting one attempt remaining.
 */
package com.atlassian.lambda.common.kinesis;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.http.IdleConnectionReaper;
import com.atlassian.analytics.reconciler.RecordingLambdaLogger;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import stubs.StsStandIn;

public class OutputKinesisCredentialsProviderTest {

    /**
     * StsStandIn echoes this ARN in its printed line, which the first assert matches exactly.
     */
    private static final String ROLE = "arn:aws:iam::000000000000:role/laas-writer";

    @Test
    public void assumesTheRoleAtMostOnceASecond() throws Exception {
        final ByteArrayOutputStream issued = new ByteArrayOutputStream();
        // Each line StsStandIn prints for an issued credential set goes into issued, so counting
        // its lines counts the AssumeRole calls.
        final HttpsServer sts = StsStandIn.start(new PrintStream(issued, true));
        try {
            final OutputKinesisCredentialsProvider provider = new OutputKinesisCredentialsProvider(ROLE, "reconciler");
            final AWSCredentials first = provider.getCredentials();
            // Exactly one call so far, and the printed key ID matches the returned one, which ties
            // these credentials to that call.
            assertEquals("AssumeRole " + ROLE + " reconciler -> " + first.getAWSAccessKeyId() + "\n", issued.toString());
            // StsStandIn issues 64-character session tokens, so this shows the token came through
            // whole.
            assertEquals(64, ((AWSSessionCredentials) first).getSessionToken().length());
            // A call made right away returns the same cached object and issues no new AssumeRole.
            assertSame(first, provider.getCredentials());
            // Counted after the first fetch, so the check below can show that the refresh adds no
            // connection manager.
            final int connectionPools = IdleConnectionReaper.getRegisteredConnectionManagers().size();

            // A full second, so the next getCredentials must refresh: the key ID changes and
            // issued gains a second line.
            Thread.sleep(1000);
            assertNotEquals(first.getAWSAccessKeyId(), provider.getCredentials().getAWSAccessKeyId());
            assertEquals(2, issued.toString().split("\n").length);
            assertEquals(connectionPools, IdleConnectionReaper.getRegisteredConnectionManagers().size());
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            sts.stop(0);
        }
    }

    @Test
    public void givesUpAfterTenTries() {
        final RecordingLambdaLogger lambdaLogger = new RecordingLambdaLogger();
        final OutputKinesisCredentialsProvider provider = new OutputKinesisCredentialsProvider(ROLE, "reconciler");
        // Every message the provider logs is recorded here, so its tries can be counted.
        provider.setLambdaLogger(lambdaLogger);
        try {
            provider.getCredentials();
            // Reached only if getCredentials returns, which it must not when no server answers.
            throw new AssertionError("no STS is listening");
        } catch (SdkClientException expected) {
            // Ten messages, the tenth reporting one attempt remaining.
            assertEquals(10, lambdaLogger.messages.size());
            assertEquals("Refreshing AWS credentials for Kinesis-writing role.", lambdaLogger.messages.get(0));
            assertTrue(lambdaLogger.messages.get(9), lambdaLogger.messages.get(9).contains("num attempts remaining: 1;"));
        }
    }
}
