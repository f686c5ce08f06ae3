package de.cyvelix.util.sql;

import de.cyvelix.util.sql.terms.Condition;
import de.cyvelix.util.sql.terms.Fields;
import de.cyvelix.util.sql.terms.Tables;

/**
 * Builds SELECT f1, f2 FROM t WHERE a = ? AND b = ?; toString() gives the SQL.
 */
public class SQLQuery {

    private Fields fields;
    private Tables tables;
    private final StringBuilder conditions = new StringBuilder();

    /**
     * @param pool the pool whose database the query is for; H2 needs no dialect of its own
     */
    public SQLQuery(ConnectionPool pool) {
    }

    public SQLQuery select(String[] fields) {
        return select(new Fields(fields));
    }

    public SQLQuery select(Fields fields) {
        this.fields = fields;
        return this;
    }

    public SQLQuery from(String[] tables) {
        return from(new Tables(tables));
    }

    public SQLQuery from(Tables tables) {
        this.tables = tables;
        return this;
    }

    public SQLQuery where(Condition condition) {
        conditions.append(" WHERE ").append(condition);
        return this;
    }

    public SQLQuery and(Condition condition) {
        conditions.append(" AND ").append(condition);
        return this;
    }

    @Override
    public String toString() {
        return "SELECT " + fields + " FROM " + tables + conditions;
    }
}
