package de.cyvelix.util.j2ee.logger;

public interface Logger {

    void logDebug(String message);

    void logErr(String message);

    void logErr(String message, Exception e);
}
