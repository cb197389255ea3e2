package com.beltavio.android.backend.utils;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Shows log messages at or above a minimum level to the user as short toasts.
 */
public class AndroidToastAppender extends AppenderSkeleton {
    /** tag for the appender's own log messages */
    private static final String TAG = "AndroidToastAppender";


    /** Stores the lowest level an appender should pass on to the user */
    private Level minLevel = Level.INFO;

    public AndroidToastAppender(Level lowestLevel) {
        // Message only; no thread name, and no stack trace because this layout ignores throwables.
        super.setLayout(new PatternLayout("%m"));
        super.activateOptions();
        // Replaces the INFO default; e.g. WARN suppresses INFO messages.
        minLevel = lowestLevel;
    }

    @Override
    protected void append(LoggingEvent loggingEvent) {
        if (closed) {
            Log.e(TAG, "appender already closed");
        } else if (layout == null) {
            // because of double initialization assert does not work in appender
            Log.e(TAG, "layout must not be null");
        } else if (loggingEvent.getLevel().isGreaterOrEqual(minLevel)) {
            /** this is the message string without stack trace */
            final String messageString = this.layout.format(loggingEvent);
            // Called for every qualifying event, so frequent logging produces a toast for each
            // message.
            AppUtils.showShortToast(messageString);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }

}
