/*
 * Checked exception ConnectionPool throws when opening a connection or waiting fails.
 */
package de.cyvelix.util.sql;

public class ConnectionPoolException extends Exception {

    public ConnectionPoolException(String message, Throwable cause) {
        super(message, cause);
    }
}
