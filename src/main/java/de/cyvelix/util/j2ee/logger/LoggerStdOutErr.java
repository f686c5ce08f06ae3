package de.cyvelix.util.j2ee.logger;

/**
 * Writes debug lines to System.out and errors to System.err, as they are at the moment of the
 * call, so a redirected stream gets the lines written after the redirect.
 */
public class LoggerStdOutErr implements Logger {

    @Override
    public void logDebug(String message) {
        System.out.println("DEBUG: " + message);
    }

    @Override
    public void logErr(String message) {
        System.err.println("ERROR: " + message);
    }

    @Override
    public void logErr(String message, Exception e) {
        logErr(message);
        if (e != null) {
            e.printStackTrace(System.err);
        }
    }
}
