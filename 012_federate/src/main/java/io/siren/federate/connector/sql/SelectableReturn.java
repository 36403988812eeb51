/*
 * Anything that can appear in a select list, named by an optional alias.
 */
package io.siren.federate.connector.sql;

public interface SelectableReturn {

  String alias();
}
