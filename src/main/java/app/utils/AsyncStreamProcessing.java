/*
 * Reads a stream line by line on its own daemon thread and writes each line to the log under the
 * given category with the prefix. The caller starts it with start() once the stream exists, and it
 * stops at the end of the stream or on the first read error.
 */
package app.utils;

import app.core.logging.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains a process stream on its own thread, logging each line with the prefix.
 */
public class AsyncStreamProcessing extends Thread {

    private final InputStream in;
    private final String prefix;
    private final String logCategory;

    public AsyncStreamProcessing(InputStream in, String prefix, String logCategory) {
        this.in = in;
        this.prefix = prefix;
        this.logCategory = logCategory;
        // Daemon, so a reader still blocked on an open stream does not keep the JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Logger.get().log(logCategory, prefix + line);
            }
        } catch (Exception e) {
            Logger.get().logError(logCategory, prefix + e.getMessage());
        }
    }
}
