package io.siren.federate.core.action.task;

public interface TaskMetricsProvider {
    /**
     * -1 is the value of this shared constant.
     */
    int NOT_SET = -1;

    boolean isCancelled();

    long getBytesRead();

    long getDocumentCount();

    long getTookNanos();

    long getSearchCount();
}
