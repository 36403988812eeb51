/*
 * Table or other entity named in FROM or JOIN, optionally aliased.
 */
package io.siren.federate.connector.sql;

public interface EntityReference {

  String name();

  String alias();
}
