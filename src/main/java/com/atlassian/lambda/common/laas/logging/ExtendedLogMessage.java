/*
 * A Log4j message that also carries a map of named properties.
 */
package com.atlassian.lambda.common.laas.logging;

import java.util.Map;

import org.apache.logging.log4j.message.Message;

public interface ExtendedLogMessage extends Message {
    Map<String, Object> getExtendedProperties();
}
