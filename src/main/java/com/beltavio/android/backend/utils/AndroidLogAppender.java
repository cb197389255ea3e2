package com.beltavio.android.backend.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * log4j appender that writes events to the Android log, tagged with the last loggerDepth parts of
 * the logger name.
 */
public class AndroidLogAppender extends AppenderSkeleton {
    /** tag for the appender's own log messages */
    private final static String TAG = "AndroidLogAppender";

    /** this is needed to map the appropriate log methods */
    private final Map<Level, Integer> levelPriorities = new HashMap<Level, Integer>();

    /** this enables the logger to print parent logger names */
    public final int loggerDepth;

    /** Creates a new appender that keeps the given number of trailing logger name parts. */
    public AndroidLogAppender(int loggerDepth) {
        this.loggerDepth = loggerDepth;

        // initialize the level to Android log priority mapping
        levelPriorities.put(Level.ALL, Log.VERBOSE);
        levelPriorities.put(Level.TRACE, Log.VERBOSE);
        levelPriorities.put(Level.DEBUG, Log.DEBUG);
        levelPriorities.put(Level.INFO, Log.INFO);
        levelPriorities.put(Level.WARN, Log.WARN);
        levelPriorities.put(Level.ERROR, Log.ERROR);
        // Listed for completeness; append sends FATAL to Log.wtf instead.
        levelPriorities.put(Level.FATAL, Log.ERROR);

        // Message followed by the thread name in brackets, e.g. "saved [main]".
        super.setLayout(new PatternLayout("%m [%t]"));
        super.activateOptions();
    }

    @Override
    protected void append(LoggingEvent loggingEvent) {
        // After close, events are dropped and only an error is logged.
        if (closed) {
            Log.e(TAG, "appender already closed");
        } else if (layout == null) {
            // because of double initialization assert does not work in appender
            Log.e(TAG, "layout must not be null");
        } else {
            /** this is the message string without stack trace */
            String messageString = this.layout.format(loggingEvent);

            ThrowableInformation ti = loggingEvent.getThrowableInformation();
            // PatternLayout does not render throwables, so the stack trace is added here; a layout
            // that renders them would otherwise show it twice.
            if (ti != null && ti.getThrowable() != null && layout.ignoresThrowable()) {
                messageString += "\n" + Log.getStackTraceString(ti.getThrowable());
            }

            final String shortLoggerName = getLoggerShortName(loggingEvent, loggerDepth);

            // special treatment of fatal because Android Log has no fatal priority
            if (loggingEvent.getLevel() == Level.FATAL) {
                Log.wtf(shortLoggerName, messageString);
            } else {
                Log.println(levelPriorities.get(loggingEvent.getLevel()), shortLoggerName, messageString);
            }
        }
    }

    /**
     * Keeps the last depth dot-separated parts: "com.x.Foo" with depth 2 gives "x.Foo". With fewer
     * dots than depth, everything after the first dot is kept, e.g. "a.b.c" with depth 5 gives
     * "b.c". Depth 0 or less, no dot, or a trailing dot returns the full name.
     */
    public static final String getLoggerShortName(LoggingEvent event, int depth) {
        String loggerName = event.getLoggerName();
        int markedIndex = -1;
        for (int i = loggerName.length() - 1, count = 0; count <= (depth - 1) && i > 0; i--) {
            if ('.' == loggerName.charAt(i)) {
                markedIndex = i;
                count++;
            }
        }

        if (markedIndex > 0 && (markedIndex + 1) < loggerName.length()) {
            loggerName = loggerName.substring(markedIndex + 1);

        }
        return loggerName;
    }

    @Override
    public void close() {
        // Only flags the appender; the Android log holds nothing to release.
        closed = true;
    }

    @Override
    public boolean requiresLayout() {
        // append formats every message through the layout.
        return true;
    }

}
