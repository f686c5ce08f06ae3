package de.cyvelix.util.sql;

import de.cyvelix.util.file.DWFile;
import de.cyvelix.util.j2ee.logger.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Hands out statements on at most maxConnections JDBC connections to an H2 file database.
 */
public class ConnectionPool {

    private final Logger logger;
    private final int maxConnections;
    private final String url;
    private final String user;
    private final String password;
    private final List<Connection> connections = new ArrayList<>();
    private final List<Connection> freeConnections = new ArrayList<>();

    private ConnectionPool(Logger logger, int maxConnections, String url, String user, String password) {
        this.logger = logger;
        this.maxConnections = maxConnections;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Opens the H2 database stored at the path database (a Windows path is read as a path relative
     * to the working folder on other systems, see DWFile); a database that can't be opened raises
     * a ConnectionPoolException. host, port, schema, urlOptions, connectionProperties, initSql,
     * encoding and statementLogger are for a database server: the embedded H2 file database,
     * Unicode throughout, needs none of them.
     */
    public static ConnectionPool createConnectionPool(Logger logger, int maxConnections, String host, String port, String database, String user, String password,
                                                      String schema, String urlOptions, Properties connectionProperties, String initSql, String encoding,
                                                      Logger statementLogger) throws ConnectionPoolException {
        String url = "jdbc:h2:file:" + DWFile.get(database).getAbsolutePath() + ";IFEXISTS=TRUE";
        ConnectionPool pool = new ConnectionPool(logger, maxConnections, url, user, password);
        pool.releaseConnection(pool.openConnection());
        return pool;
    }

    private synchronized Connection openConnection() throws ConnectionPoolException {
        try {
            Connection connection = DriverManager.getConnection(url, user, password);
            connections.add(connection);
            return connection;
        } catch (SQLException e) {
            throw new ConnectionPoolException("Could not open database " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * A statement on a free connection; waits while all maxConnections are in use.
     */
    public synchronized SQLStatement getNewStatement() throws ConnectionPoolException {
        while (freeConnections.isEmpty() && connections.size() >= maxConnections) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ConnectionPoolException("Interrupted while waiting for a connection", e);
            }
        }
        Connection connection = freeConnections.isEmpty() ? openConnection() : freeConnections.remove(freeConnections.size() - 1);
        return new SQLStatement(this, connection);
    }

    synchronized void releaseConnection(Connection connection) {
        freeConnections.add(connection);
        notifyAll();
    }

    public synchronized void destroy() {
        for (Connection connection : connections) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.logErr("Could not close connection: " + e.getMessage(), e);
            }
        }
        connections.clear();
        freeConnections.clear();
    }

    Logger getLogger() {
        return logger;
    }
}
