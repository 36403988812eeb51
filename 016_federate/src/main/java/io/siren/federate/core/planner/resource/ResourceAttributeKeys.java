package io.siren.federate.core.planner.resource;

/**
 * List of useful attribute keys for resources
 *
 */
public class ResourceAttributeKeys {

    /**
     * Keys for Resource attributes; values are read back with an unchecked cast.
     */
    public static final String DEWEY_PATH = "deweyPath";

    public static final String IS_INNER_JOIN = "isInnerJoin";
}
