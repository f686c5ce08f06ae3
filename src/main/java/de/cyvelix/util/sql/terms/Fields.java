/*
 * Renders column names as the comma-separated SELECT list; the array is copied when built.
 */
package de.cyvelix.util.sql.terms;

public class Fields {

    private final String[] names;

    public Fields(String[] names) {
        this.names = names.clone();
    }

    @Override
    public String toString() {
        return String.join(", ", names);
    }
}
