/*
 * Holds one PlannerReport per request, created up front and looked up by index, plus wall-clock
 * start and end times in milliseconds for the whole batch. Start and end stay 0 until markStart
 * and markEnd are called.
 */
package io.siren.federate.core.planner.aqp.report;

import java.util.Arrays;

public class RequestTimings {

    private long startTime;
    private long endTime;

    private final PlannerReport[] requests;

    public RequestTimings(int numRequests) {
        requests = new PlannerReport[numRequests];
        Arrays.setAll(requests, i -> new PlannerReport());
    }

    public void markStart() {
        startTime = System.currentTimeMillis();
    }

    public void markEnd() {
        endTime = System.currentTimeMillis();
    }

    public PlannerReport getRequest(int index) {
        // An index outside 0 to numRequests - 1 throws ArrayIndexOutOfBoundsException.
        return requests[index];
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
