package io.siren.federate.core.planner.aqp.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Rewrites a request body so that the projections ({@code "project"}) of every {@code "request"} object are moved
 * into its extension section ({@code "ext"}), i.e. {@code `request.project` -> `request.ext.project`}.
 * The original bytes are returned when nothing was moved.
 * <p>
 * For example, the following query:
 * <pre><code>
 * {
 *   "query": {
 *     "request": {
 *       "index": "my_index",
 *       "query": {
 *         "type": "logical",
 *         "logicalType": "search",
 *         "sql": "select a from table"
 *       },
 *       "project": [ { "field": "a" } ]
 *     }
 *   }
 * }
 * </code></pre>
 * is rewritten to
 * <pre><code>
 * {
 *   "query": {
 *     "request": {
 *       "index": "my_index",
 *       "query": {
 *         "type": "logical",
 *         "logicalType": "search",
 *         "sql": "select a from table"
 *       },
 *       "ext" : {
 *         "project": [ { "field": "a" } ]
 *       }
 *     }
 *   }
 * }
 * </code></pre>
 */
public class ProjectRewriter {
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Set once any project is moved; it decides whether the tree is written back out. Each call
     * builds its own instance, so the flag never carries over between bodies.
     */
    private boolean rewritten = false;
    private final BytesReference source;

    private ProjectRewriter(BytesReference source) {
        this.source = source;
    }

    @VisibleForTesting
    public static String rewriteJson(String json) throws IOException {
        ProjectRewriter adapter = new ProjectRewriter(new BytesArray(json.getBytes()));
        return adapter.process().utf8ToString();
    }

    public static BytesReference rewrite(BytesReference jsonRef) throws IOException {
        ProjectRewriter adapter = new ProjectRewriter(jsonRef);
        return adapter.process();
    }

    private BytesReference process() throws IOException {
        try (StreamInput streamInput = source.streamInput()) {
            JsonNode rootNode = mapper.readTree(streamInput);
            // The root has no field name, so a top-level object is never treated as a request.
            // Only objects reached under a "request" key are rewritten.
            visit(rootNode, null);
            // Untouched input is returned as the same bytes rather than re-serialized, which keeps
            // its formatting and avoids the extra write.
            if (rewritten) {
                return new BytesArray(mapper.writeValueAsBytes(rootNode));
            }
            return source;
        }
    }

    private void visit(JsonNode node, String nodeName) {
        if (node.isArray()) {
            visitArray((ArrayNode) node, nodeName);
        } else if (node.isObject()) {
            visitObject((ObjectNode) node, nodeName);
        }
    }

    /**
     * Elements inherit the array's field name, so each object in "request": [ {...}, {...} ] is
     * rewritten as a request.
     */
    private void visitArray(ArrayNode node, String parentName) {
        for (JsonNode child : node) {
            visit(child, parentName);
        }
    }

    private void visitObject(ObjectNode parentNode, String parentName) {
        if (Objects.equals(parentName, "request")) {
            if (parentNode.has("project")) {
                // Moves before removing, because the removed node is the one being moved.
                moveProject(parentNode.get("project"), parentNode);
                parentNode.remove("project");
                rewritten = true;
            }
        }
        // Children are walked after the move, so the new "ext" entry is visited too, and any
        // nested "request" inside it is rewritten as well.
        parentNode.fields().forEachRemaining(entry -> visit(entry.getValue(), entry.getKey()));
    }

    /**
     * withObject and withArray reuse an existing ext.project and append to it. An array project is
     * appended element by element, and an object becomes one element. A scalar or null project is
     * dropped, but an empty ext.project array is still created.
     */
    private void moveProject(JsonNode node, ObjectNode parent) {
        ObjectNode ext = parent.withObject("ext");
        ArrayNode project = ext.withArray("project");
        if (node.isArray()) {
            for (JsonNode child : node) {
                project.add(child);
            }
        } else if (node.isObject()) {
            project.add(node);
        }
    }

}
