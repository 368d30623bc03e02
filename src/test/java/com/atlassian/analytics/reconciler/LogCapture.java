/*
 * Collects log events in a list for tests. Creating an instance attaches it to the root logger and
 * closing it detaches it, so it belongs in try-with-resources; otherwise later tests would keep
 * adding to it. messages() gives the events' formatted text in arrival order.
 */
package com.atlassian.analytics.reconciler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;

/**
 * Records the Log4j events of the root logger while it is open.
 */
public class LogCapture extends AbstractAppender implements AutoCloseable {

    public final List<LogEvent> events = new CopyOnWriteArrayList<>();

    public LogCapture() {
        super("capture", null, null);
        start();
        LoggerContext.getContext(false).getRootLogger().addAppender(this);
    }

    @Override
    public void append(LogEvent event) {
        // Immutable copies are kept because Log4j may reuse a mutable event after append returns.
        events.add(event.toImmutable());
    }

    public List<String> messages() {
        return events.stream().map(event -> event.getMessage().getFormattedMessage()).collect(Collectors.toList());
    }

    @Override
    public void close() {
        LoggerContext.getContext(false).getRootLogger().removeAppender(this);
    }
}
