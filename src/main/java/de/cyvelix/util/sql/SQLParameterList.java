package de.cyvelix.util.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The values bound to the ? of a query, in order.
 */
public class SQLParameterList {

    private final List<String> strings = new ArrayList<>();

    public void addStrings(String[] values) {
        strings.addAll(Arrays.asList(values));
    }

    List<String> getStrings() {
        return strings;
    }
}
