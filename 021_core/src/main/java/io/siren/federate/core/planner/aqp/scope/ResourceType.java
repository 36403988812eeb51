package io.siren.federate.core.planner.aqp.scope;

/**
 * The kinds of resources a job registers on its blackboard. A resource is found by its kind and
 * its id.
 */
public enum ResourceType {
    REQUEST,
    JOB,
    PIT,
    PARSER_NODE,
    INDEX,
    INDEX_KEY,
    NODE,
    REL,
    REL_NODE,
    TASK_NODE,
    SIGNATURE,
    LOGICAL_DATA,
    PHYSICAL_DATA,
    DATA,
    STAGE_RESULT
}
