/*
 * Row offset and row count used for the LIMIT and OFFSET clauses.
 */
package io.siren.federate.connector.datasource.sql;

public interface VirtualLimit {
    long getOffset();
    long getLimit();
}
