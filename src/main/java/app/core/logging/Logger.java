package app.core.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The program log: one line per message with time and category, written to standard out.
 */
public class Logger {

    private static final Logger instance = new Logger();
    /**
     * SimpleDateFormat is not thread-safe; only the synchronized write uses it.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    public static Logger get() {
        return instance;
    }

    public void log(String category, String msg) {
        write(category, msg);
    }

    /**
     * The flag marks a verbose line; it is written the same way.
     */
    public void log(String category, String msg, boolean verbose) {
        write(category, msg);
    }

    public void logError(String category, String msg) {
        // Errors also go to standard out, marked only by the ERROR prefix.
        write(category, "ERROR " + msg);
    }

    public void logError(String msg) {
        logError("System", msg);
    }

    /**
     * Synchronized, so lines from different threads never interleave and the formatter has one
     * caller at a time.
     */
    private synchronized void write(String category, String msg) {
        System.out.println(timeFormat.format(new Date()) + " [" + category + "] " + msg);
    }
}
