package io.siren.federate.core.planner.lock;

/**
 * List of attributes setup on resources to store internal state
 */
public class ResourceAttributes {
    /**
     * Keys for Resource.setAttribute/getAttribute. Values are read back through an unchecked cast,
     * so writer and reader must agree on the type.
     */
    public static final String DEWEY_PATH = "deweyPath";
    public static final String IS_INNER_JOIN = "isInnerJoin";
    private ResourceAttributes() {}
}
