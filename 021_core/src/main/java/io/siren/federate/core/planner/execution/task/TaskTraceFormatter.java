/*
 * Turns a tree of task node responses into nested maps for reporting. Each level records the
 * request class name, a timed-out flag, failures rendered as JSON maps, and the traces of its
 * truncated children, built by recursion.
 */
package io.siren.federate.core.planner.execution.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.NotSerializableExceptionWrapper;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentType;

public class TaskTraceFormatter {
    private static final Logger LOGGER = LogManager.getLogger(TaskTraceFormatter.class);
    public static final String TYPE_KEY = "type";
    public static final String HAS_TIMED_OUT_KEY = "has_timed_out";
    public static final String FAILURES_KEY = "failures";
    public static final String CHILDREN_KEY = "children";

    private TaskTraceFormatter() {
        super();
    }

    /**
     * Returns a new mutable map on each call. A response with no failures and no children yields
     * only the type entry, plus has_timed_out when it timed out.
     */
    public static Map<String, Object> buildTrace(TaskNodeResponse response) {
        Map<String, Object> trace = new HashMap<>();
        fillTrace(trace, response);
        return trace;
    }

    private static void fillTrace(Map<String, Object> trace, TaskNodeResponse response) {
        //Fills the map with the request type, the timeout status and the failures,
        //and with sub maps for the children node responses

        trace.put(TYPE_KEY, response.getTaskNode().getRequest().request().getClass().getSimpleName());

        // The flag is written only when true, so readers must treat an absent key as not timed
        // out.
        if(response.getTimeoutStatus().hasTimedOut()) {
            trace.put(HAS_TIMED_OUT_KEY, true);
        }

        if(!response.getFailures().isEmpty()) {
            List<Map> failures = new ArrayList<>();

            for (Throwable failure : response.getFailures()) {
                ToXContent serializable;
                // ElasticsearchException already renders itself as XContent; any other throwable
                // is wrapped so it can be rendered the same way.
                if(failure instanceof  ElasticsearchException) {
                    serializable = (ElasticsearchException)failure;
                } else {
                    serializable = new NotSerializableExceptionWrapper(failure);
                }

                try {
                    // Each failure is written to JSON bytes and read back into a generic map, so
                    // the trace holds plain maps rather than exception objects.
                    final BytesReference bytes = XContentHelper.toXContent(serializable, XContentType.JSON, true);
                    Map failureMap = (Map)XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2();
                    failures.add(failureMap);
                } catch (IOException e) {
                    LOGGER.error("Error while serialising truncation failure", e);
                    // A single failure that cannot be serialised aborts the whole trace instead of
                    // being skipped.
                    throw new ElasticsearchException(e);
                }
            }

            trace.put(FAILURES_KEY, failures);
        }

        //Only truncated children responses are added to the trace
        if(!response.getChildren().isEmpty()) {

            List<Map> children = new ArrayList<>(response.getChildren().size());
            for (TaskNodeResponse childResponse : response.getChildren()) {
                if(childResponse.isTruncated()) {
                    Map<String, Object> childTrace = new HashMap<>();
                    fillTrace(childTrace, childResponse);
                    children.add(childTrace);
                }
            }

            // The key is set whenever there are children, so it holds an empty list when none of
            // them is truncated.
            trace.put(CHILDREN_KEY, children);
        }
    }


}
