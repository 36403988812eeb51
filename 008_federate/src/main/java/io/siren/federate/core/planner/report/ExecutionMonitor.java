/*
 * Hooks called around each request, plus counts of queued requests and running requests.
 */
package io.siren.federate.core.planner.report;

public interface ExecutionMonitor {
    void onStart();
    void onFinish();
    int getPendingCount();
    int getRunningCount();
}
