/*
 * Two shared string constants, for a dewey path and an inner-join flag.
 */
package io.siren.federate.core.planner.engine.resource;

public class JoinConstants {

    public static final String DEWEY_PATH = "deweyPath";
    public static final String IS_INNER_JOIN = "isInnerJoin";

}
