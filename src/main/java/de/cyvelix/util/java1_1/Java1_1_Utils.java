package de.cyvelix.util.java1_1;

public class Java1_1_Utils {

    /**
     * Sleeps without a checked exception; an interrupt ends the sleep and stays set.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
