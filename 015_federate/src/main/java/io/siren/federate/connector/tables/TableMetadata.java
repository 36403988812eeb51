/*
 * Mutable description of one table: its name plus sets of column names and primary key names,
 * filled through the add methods.
 */
package io.siren.federate.connector.tables;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class TableMetadata {
    private final String      name;
    private final Set<String> columns;
    private final Set<String> primaryKeys;

    public TableMetadata(final String name) {
        this.name        = name;
        this.columns     = new HashSet<>();
        this.primaryKeys = new HashSet<>();
    }

    /**
     * Adding the same name twice has no effect. Primary keys are kept in a separate set, so adding
     * a key does not add it as a column.
     */
    public void addColumn(final String fieldName) {
        columns.add(fieldName);
    }

    public void addPrimaryKey(final String fieldName) {
        primaryKeys.add(fieldName);
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live set, so callers can change this metadata through it.
     */
    public Set<String> getColumns() {
        return columns;
    }

    public Set<String> getPrimaryKeys() {
        return primaryKeys;
    }

    /**
     * Equality and the hash depend on the mutable sets, so an instance changed after being placed
     * in a hash-based collection can no longer be found there. Set comparison ignores insertion
     * order.
     */
    public boolean equals(Object other) {
        if (!(other instanceof TableMetadata o)) {
            return false;
        }

        return Objects.equals(getName(), o.getName()) &&
               Objects.equals(getColumns(), o.getColumns()) &&
               Objects.equals(getPrimaryKeys(), o.getPrimaryKeys());
    }

    public int hashCode() {
        return Objects.hash(getName(), getColumns(), getPrimaryKeys());
    }

}
