package io.siren.federate.connector.datasource.sql;

/**
 * A selected function call. SqlBuilderBase does not render functions yet.
 */
public interface VirtualFunction extends VirtualReturn {
}
