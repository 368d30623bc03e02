/*
 * Stand-in for the AWS Lambda runtime's part only: makes a LambdaHandler with its no-argument
 * constructor, as the runtime does, and calls handle(context) with a Context whose LambdaLogger
 * prints to standard output.
 */
package stubs;

import com.amazonaws.services.lambda.runtime.ClientContext;
import com.amazonaws.services.lambda.runtime.CognitoIdentity;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.atlassian.analytics.reconciler.lambda.LambdaHandler;

import java.nio.charset.StandardCharsets;

public class LambdaRuntimeExample {

    public static void main(String[] args) throws Exception {
        new LambdaHandler().handle(contextWith(new LambdaLogger() {
            @Override
            public void log(String message) {
                System.out.println("[lambda] " + message);
            }

            @Override
            public void log(byte[] message) {
                log(new String(message, StandardCharsets.UTF_8));
            }
        }));
    }

    public static Context contextWith(LambdaLogger logger) {
        return new Context() {
            // Fixed, whereas the runtime gives each invocation its own request ID.
            public String getAwsRequestId() { return "example-request"; }
            public String getLogGroupName() { return "/aws/lambda/analytics-reconciler"; }
            public String getLogStreamName() { return "example"; }
            public String getFunctionName() { return "analytics-reconciler"; }
            public String getFunctionVersion() { return "$LATEST"; }
            public String getInvokedFunctionArn() { return "arn:aws:lambda:us-east-1:000000000000:function:analytics-reconciler"; }
            public CognitoIdentity getIdentity() { return null; }
            public ClientContext getClientContext() { return null; }
            // Fixed, whereas the runtime's value falls as the invocation runs.
            public int getRemainingTimeInMillis() { return 300000; }
            public int getMemoryLimitInMB() { return 512; }
            public LambdaLogger getLogger() { return logger; }
        };
    }
}
