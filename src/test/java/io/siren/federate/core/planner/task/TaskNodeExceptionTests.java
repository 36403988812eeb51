package io.siren.federate.core.planner.task;

import java.util.List;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.common.Strings;
import org.elasticsearch.test.ESTestCase;

/**
 * The failure that a benchmark run reports when some nodes fail to set its job up.
 */
public class TaskNodeExceptionTests extends ESTestCase {

    public void testEveryNodeFailureIsReportedUnderItsOwnType() {
        FailedNodeException nodeFailure = new FailedNodeException("n1", "Failed node [n1]", new IllegalStateException("closed"));
        TaskNodeException exception = new TaskNodeException(List.of(nodeFailure, new IllegalArgumentException("bad")),
                "Failed to initialize the job");

        Throwable[] reported = exception.getSuppressed();
        assertEquals(2, reported.length);
        assertSame(nodeFailure, reported[0]);
        // a cause that is no Elasticsearch exception keeps its own type and message
        String rendered = Strings.toString((ElasticsearchException) reported[1]);
        assertTrue(rendered, rendered.startsWith("{\"type\":\"illegal_argument_exception\",\"reason\":\"bad\""));
    }
}
