package io.siren.federate.core.task.leaf;

import io.siren.federate.core.task.collect.DocSet;

import java.io.IOException;

/**
 * Runs the work of a task over the documents collected in one segment.
 */
public interface LeafRunner {

    void run(DocSet leafCollector) throws IOException;
}
