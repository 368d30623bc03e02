/*
 * Stand-in for AWS STS (https://sts.amazonaws.com), a sign-in service that is not rebuilt here:
 * HTTPS on 127.0.0.4:443, reached through stubs/hosts. It answers every AssumeRole query, checking
 * no signature, with new session credentials for the role ARN and session name asked, and prints
 * each issue.
 */
package stubs;

import com.sun.net.httpserver.HttpsServer;

import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StsStandIn {

    public static void main(String[] args) throws Exception {
        start(System.out);
        System.out.println("STS stand-in up: https://sts.amazonaws.com (127.0.0.4:443)");
    }

    public static HttpsServer start(PrintStream out) throws Exception {
        return HttpsStandIn.serve("127.0.0.4", exchange -> {
            final Map<String, String> query = new HashMap<>();
            // Only the body is read, so a GET with a query string gets the 400 below, whereas STS
            // accepts either form.
            for (String pair : HttpsStandIn.body(exchange).split("&")) {
                final String[] nameAndValue = pair.split("=", 2);
                query.put(nameAndValue[0], nameAndValue.length > 1
                        ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
            if (!"AssumeRole".equals(query.get("Action"))) {
                HttpsStandIn.answer(exchange, 400, "text/xml", "<ErrorResponse><Error><Type>Sender</Type>"
                        + "<Code>InvalidAction</Code><Message>only AssumeRole is served</Message></Error></ErrorResponse>");
                return;
            }
            // A missing RoleArn is not checked: the replace below throws, where STS answers with a
            // 400 error.
            final String roleArn = query.get("RoleArn");
            final String session = query.get("RoleSessionName");
            final String accessKeyId = "ASIA" + random(16).toUpperCase();
            out.println(String.format("AssumeRole %s %s -> %s", roleArn, session, accessKeyId));
            // Expiration is always one hour ahead because DurationSeconds is ignored, whereas STS
            // honours it.
            HttpsStandIn.answer(exchange, 200, "text/xml",
                    "<AssumeRoleResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><AssumeRoleResult>"
                    + "<Credentials><AccessKeyId>" + accessKeyId + "</AccessKeyId>"
                    + "<SecretAccessKey>" + random(40) + "</SecretAccessKey>"
                    + "<SessionToken>" + random(64) + "</SessionToken>"
                    + "<Expiration>" + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS) + "</Expiration>"
                    + "</Credentials><AssumedRoleUser>"
                    + "<Arn>" + roleArn.replace(":iam:", ":sts:").replace(":role/", ":assumed-role/") + "/" + session + "</Arn>"
                    + "<AssumedRoleId>AROA" + random(16).toUpperCase() + ":" + session + "</AssumedRoleId>"
                    + "</AssumedRoleUser></AssumeRoleResult>"
                    + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                    + "</AssumeRoleResponse>");
        });
    }

    private static String random(int length) {
        final StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            text.append(UUID.randomUUID().toString().replace("-", ""));
        }
        return text.substring(0, length);
    }
}
