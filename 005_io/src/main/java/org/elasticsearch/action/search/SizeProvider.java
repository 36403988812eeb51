/*
 * Supplies an int size on demand and can be given as a lambda.
 */
package org.elasticsearch.action.search;

@FunctionalInterface
public interface SizeProvider {
  int size();
}
