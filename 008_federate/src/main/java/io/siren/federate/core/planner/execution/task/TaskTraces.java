/*
 * Turns a TaskNodeResponse tree into nested maps for tracing failures. Each level records the
 * request type, a timeout flag, its failures as maps parsed from JSON, and the traces of only
 * those children that are failed. toMap is the entry point, and fillTrace recurses.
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

public class TaskTraces {

    private static final Logger LOGGER = LogManager.getLogger(TaskTraces.class);
    public static final String TYPE = "type";
    public static final String HAS_TIMED_OUT = "has_timed_out";
    public static final String FAILURES = "failures";
    public static final String CHILDREN = "children";


    private TaskTraces() {}

    public static Map<String, Object> toMap(TaskNodeResponse response){
        Map<String, Object> trace = new HashMap<>();
        fillTrace(trace, response);
        return trace;
    }

    private static void fillTrace(Map<String, Object> trace, TaskNodeResponse response){
        trace.put(TYPE, response.getNode().getRequest().request().getClass().getSimpleName());
        // The flag is added only when true, so a missing key means no timeout.
        if (response.getResult().hasTimedOut()){
            trace.put(HAS_TIMED_OUT, true);
        }
        if (!response.getFailures().isEmpty()){
            List<Map> failures = new ArrayList<>();
            for (Throwable failure: response.getFailures()){
                ToXContent xContentFailure;
                // ElasticsearchException can render itself, while other throwables are wrapped in
                // NotSerializableExceptionWrapper to get the same form. Each one is serialised to
                // JSON bytes and parsed back into a map that keeps key order.
                if (failure instanceof ElasticsearchException) {
                    xContentFailure = (ElasticsearchException) failure;
                } else {
                    xContentFailure = new NotSerializableExceptionWrapper(failure);
                }
                try {
					BytesReference bytes = XContentHelper.toXContent(xContentFailure, XContentType.JSON, true);
					Map<String, Object> map = XContentHelper.convertToMap(bytes, true, XContentType.JSON).v2();
					failures.add(map);
                }catch(IOException e){
                    LOGGER.error("Error while serialising truncation failure", e);
                    // A serialisation error aborts the whole trace instead of leaving a partial
                    // failures list.
                    throw new ElasticsearchException(e);
                }
            }
            trace.put(FAILURES, failures);
        }
        // The children key is set whenever a node has children, even if none failed, so a node
        // with two successful children gets an empty list.
        if (!response.getChildren().isEmpty()){
            List<Map> children = new ArrayList<>(response.getChildren().size());
            for (TaskNodeResponse childResponse: response.getChildren()){
                // Only failed subtrees are traced; because isFailed is recursive, a child that
                // succeeded but has a failed descendant is still included.
                if (childResponse.isFailed()){
                    Map<String, Object> childTrace = new HashMap<>();
                    fillTrace(childTrace, childResponse);
                    children.add(childTrace);
                }
            }
            trace.put(CHILDREN, children);
        }
    }
}
