package app;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a job and returns what it wrote to the program log (standard out).
 */
public class LogCapture {

    public static String capture(Runnable job) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            job.run();
        } finally {
            // Restored even if the job throws, so later output still reaches the console.
            System.setOut(old);
        }
        return out.toString();
    }
}
