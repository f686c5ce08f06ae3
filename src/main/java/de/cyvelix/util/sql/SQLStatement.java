package de.cyvelix.util.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prepared statements on one connection of a ConnectionPool; release() gives the connection back.
 */
public class SQLStatement {

    private final ConnectionPool pool;
    private final Connection connection;
    private final List<PreparedStatement> statements = new ArrayList<>();

    SQLStatement(ConnectionPool pool, Connection connection) {
        this.pool = pool;
        this.connection = connection;
    }

    /**
     * Prepares the query and returns the index that executeQuery takes.
     */
    public int prepareStatement(SQLQuery query) throws SQLException {
        statements.add(connection.prepareStatement(query.toString()));
        return statements.size() - 1;
    }

    /**
     * Runs the prepared statement with the strings of parameters bound in order (null: none).
     */
    public SQLResultSet executeQuery(int statementIndex, SQLParameterList parameters) throws SQLException {
        PreparedStatement statement = statements.get(statementIndex);
        statement.clearParameters();
        if (parameters != null) {
            List<String> values = parameters.getStrings();
            for (int i = 0; i < values.size(); i++) {
                statement.setString(i + 1, values.get(i));
            }
        }
        return new SQLResultSet(statement.executeQuery());
    }

    public void release() {
        for (PreparedStatement statement : statements) {
            try {
                statement.close();
            } catch (SQLException e) {
                pool.getLogger().logErr("Could not close statement: " + e.getMessage(), e);
            }
        }
        statements.clear();
        pool.releaseConnection(connection);
    }
}
