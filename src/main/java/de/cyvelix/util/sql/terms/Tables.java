/*
 * Renders table names as the comma-separated FROM list; the array is copied when built.
 */
package de.cyvelix.util.sql.terms;

public class Tables {

    private final String[] names;

    public Tables(String[] names) {
        this.names = names.clone();
    }

    @Override
    public String toString() {
        return String.join(", ", names);
    }
}
