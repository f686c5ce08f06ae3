package de.cyvelix.util.sql.terms;

/**
 * A condition such as "p_images = ?"; values are bound as parameters, not written in.
 */
public class Condition {

    private final String field;
    private final String operator;
    private final String value;

    public Condition(String field, String operator, String value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + operator + " " + value;
    }
}
