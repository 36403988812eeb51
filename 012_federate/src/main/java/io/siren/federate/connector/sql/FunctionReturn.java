/*
 * Marker subtype of SelectableReturn that SqlDialect2 routes to functionExpression.
 */
package io.siren.federate.connector.sql;

public interface FunctionReturn extends SelectableReturn {}
