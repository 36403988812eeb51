/*
 * Statistics that federate responses report: count, bytes, milliseconds, failed count and whether
 * the target is virtual.
 */
package io.siren.federate.core.action.task;

public interface TaskStats {

    int UNSET = -1;

    boolean isTargetVirtual();

    long getCount();

    long getBytes();

    long getTimeMillis();

    long getFailedCount();
}
