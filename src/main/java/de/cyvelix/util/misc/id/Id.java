package de.cyvelix.util.misc.id;

/**
 * An id made of several string values, e.g. the key columns of a table row.
 */
public class Id {

    private final String[] values;

    private Id(String[] values) {
        this.values = values.clone();
    }

    public static Id fromStringArray(String[] values) {
        return new Id(values);
    }

    public String getValue(int index) {
        return values[index];
    }

    public String toTabString() {
        return String.join("\t", values);
    }
}
