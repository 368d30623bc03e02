/*
 * Turns Log4j events into LaaS log events and hands each one to a producer obtained from the
 * supplied factory. Construction starts the appender and, when asked, attaches it to the root
 * logger, replacing any appender the configuration holds under the name laas. append ignores
 * events until the appender is started, then copies level, formatted text, thread, logger name,
 * source location and any extended properties into the outgoing event.
 */
package com.atlassian.lambda.common.laas.logging;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.message.Message;

public class LaaSLog4JAppender extends AbstractAppender {

    private static final String APPENDER_NAME = "laas";

    private final String serviceId;
    private final String env;
    private final Supplier<LaaSAppenderProducer> producerFactory;

    public LaaSLog4JAppender(String serviceId,
                             String env,
                             Supplier<LaaSAppenderProducer> producerFactory) {
        // The short form uses the name laas, attaches to the root logger and has no filter or
        // layout.
        this(APPENDER_NAME, serviceId, env, producerFactory, true, null, null);
    }

    public LaaSLog4JAppender(String name,
                             String serviceId,
                             String env,
                             Supplier<LaaSAppenderProducer> producerFactory,
                             boolean attachToRootLogger,
                             Filter filter,
                             Layout<? extends Serializable> layout) {
        super(name, filter, layout);
        this.serviceId = serviceId;
        this.env = env;
        this.producerFactory = producerFactory;
        // Starting before attaching means the first event routed here is not dropped by the
        // isStarted check in append.
        start();
        if (attachToRootLogger) {
            attachToRootLogger();
        }
    }

    @Override
    public void append(LogEvent event) {
        if (!isStarted()) {
            return;
        }

        StackTraceElement source = event.getSource();
        // No location when the event carries no source (asynchronous loggers, location off).
        LaaSLogEvent.LogLocation location = source == null ? null : new LaaSLogEvent.LogLocation(
                source.getClassName(),
                source.getMethodName(),
                source.getLineNumber()
        );

        Message message = event.getMessage();
        Map<String, Object> ext = message instanceof ExtendedLogMessage
                ? ((ExtendedLogMessage) message).getExtendedProperties() : null;
        // An empty property map is sent as null, the same as a message that carries no properties.
        if (ext != null && ext.isEmpty()) ext = null;

        // The timestamp is taken when append runs, not from the Log4j event, and product is always
        // null here.
        LaaSLogEvent laaSLogEvent = new LaaSLogEvent(
                serviceId, env,
                System.currentTimeMillis(),
                event.getLevel().name(),
                message.getFormattedMessage(),
                event.getThreadName(),
                event.getLoggerName(),
                location,
                ext,
                null);
        // The factory is called on every event, so it alone decides whether producers are shared
        // or created anew.
        producerFactory.get().log(laaSLogEvent);
    }

    public void attachToRootLogger() {
        LoggerContext context = LoggerContext.getContext(false);
        Logger rootLogger = context.getRootLogger();

        // Remove any previous appender with that name if any
        Configuration config = LoggerContext.getContext(false).getConfiguration();
        // Only the appender the configuration holds under laas is looked up; if found it is
        // detached from the root logger and stopped before this one is added.
        Appender currentAppender = config.getAppender(APPENDER_NAME);
        if (currentAppender != null) {
            rootLogger.removeAppender(currentAppender);
            currentAppender.stop();
        }

        rootLogger.addAppender(this);
    }

}
