package de.cyvelix.util.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Rows of a query; columns are read by their 1-based index, blobs as bytes.
 */
public class SQLResultSet {

    private final ResultSet resultSet;

    SQLResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public String getString(int column) throws SQLException {
        return resultSet.getString(column);
    }

    public byte[] getBytes(int column) throws SQLException {
        return resultSet.getBytes(column);
    }

    public void close() throws SQLException {
        resultSet.close();
    }
}
