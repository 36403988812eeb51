/*
 * Single-method interface that reports a count as an int.
 */
package io.siren.federate.core.search.context;

@FunctionalInterface
public interface SizeProvider {
  int count();
}
