/*
 * Single-method supplier of an int count, usable as a lambda.
 */
package io.siren.federate.core.searchcontext;

@FunctionalInterface
public interface CountSource {
    int count();
}
