package io.siren.federate.core.pit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.core.CheckedFunction;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Produce a rewritten request where the PIT id is replaced by the result of a PIT handler.
 * This rewriter intercept requests that have a PIT identifier field that follows the convention: 'pit.id'.
 * A 'project' field of a 'request' object is moved to 'ext.project'.
 */
public class PitRequestRewriter {

    /**
     * Shared mapper for reading and writing request bodies; it is only used for readTree and
     * writeValueAsBytes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * While false, rewriteRequest returns the original bytes untouched instead of re-serializing
     * the tree.
     */
    private boolean modified = false;
    /**
     * Set when a scalar value is found under a "search_after" key at any depth. An empty
     * search_after array sets nothing.
     */
    private boolean hasSearchAfter = false;
    /**
     * Holds the handler's output for the last pit.id rewritten. It stays empty when the body has
     * no pit.id.
     */
    private Optional<String> pitId = Optional.empty();

    private final BytesReference source;
    private final CheckedFunction<String, String, IOException> pitHandler;
    private final Consumer<PitExecutionContext.PitRequestState> stateConsumer;

    private PitRequestRewriter(
            final BytesReference ref,
            final CheckedFunction<String, String, IOException> pitHandler,
            final Consumer<PitExecutionContext.PitRequestState> pitRequestStateConsumer) {
        this.source = ref;
        this.pitHandler = pitHandler;
        this.stateConsumer = pitRequestStateConsumer;
    }

    /**
     * Rewrite a JSON string, keeping the PIT id as it is.
     *
     * @param json The JSON request body.
     * @return The rewritten JSON.
     * @throws IOException If the provided JSON doesn't parse.
     */
    public static String rewriteJson(String json) throws IOException {
        // The identity handler keeps the id, but a present pit.id still sets modified, so the body
        // is re-serialized.
        PitRequestRewriter adapter = new PitRequestRewriter(
                new BytesArray(json.getBytes()),
                pit -> pit, ctx -> {});
        return adapter.rewriteRequest()
                .utf8ToString();
    }

    /**
     * Rewrite a JSON where the PIT id is replaced by the result of the given handler.
     *
     * @param jsonRef The JSON request body as a reference of bytes.
     * @param pitHandler A transformation function to be applied on the original PIT id.
     * @param pitRequestStateConsumer A consumer of the PIT request state.
     * @return The rewritten JSON body as a reference of bytes.
     * @throws IOException If the provided JSON doesn't parse.
     */
    public static BytesReference rewriteBytes(final BytesReference jsonRef,
                                              final CheckedFunction<String, String, IOException> pitHandler,
                                              final Consumer<PitExecutionContext.PitRequestState> pitRequestStateConsumer
                                              ) throws IOException {
        PitRequestRewriter adapter = new PitRequestRewriter(jsonRef, pitHandler, pitRequestStateConsumer);
        return adapter.rewriteRequest();
    }

    /**
     * Parse the JSON request body, rewrite relevant nodes and create a new JSON if needed.
     * @return The rewritten request or the original reference if no changes were applied.
     * @throws IOException If a parsing error occurs.
     */
    private BytesReference rewriteRequest() throws IOException {
        try (StreamInput streamInput = source.streamInput()) {
            JsonNode rootNode = MAPPER.readTree(streamInput);
            // The root has no name, so a top-level object is never treated as "request" or "pit".
            visitNode(rootNode, null);
            // The state is reported once per successful parse: NONE without a PIT, NEXT_PAGE with
            // a PIT plus search_after, and FIRST_REQUEST otherwise. A parse error reports nothing.
            pitId.ifPresentOrElse(
                    id -> stateConsumer.accept(hasSearchAfter ?
                            PitExecutionContext.PitRequestState.NEXT_PAGE :
                            PitExecutionContext.PitRequestState.FIRST_REQUEST),
                    () -> stateConsumer.accept(PitExecutionContext.PitRequestState.NONE));
            if (modified) {
                return new BytesArray(MAPPER.writeValueAsBytes(rootNode));
            }
            return source;
        }
    }

    /**
     * nodeName is the key the node sits under. Array elements inherit the array's key, so scalars
     * in "search_after": [1, "x"] are both seen as search_after.
     */
    private void visitNode(JsonNode node, String nodeName) {
        if (node.isArray()) {
            visitArray((ArrayNode) node, nodeName);
        } else if (node.isObject()) {
            visitObject((ObjectNode) node, nodeName);
        } else {
            markSearchAfter(nodeName);
        }
    }

    private void visitArray(ArrayNode node, final String parentName) {
        for (JsonNode child : node) {
            visitNode(child, parentName);
        }
    }

    private void visitObject(ObjectNode parentNode, final String parentName) {
        // Both rewrites change the object before its fields are iterated below, so the map is
        // never modified during iteration.
        if (Objects.equals(parentName, "request") && parentNode.has("project")) {
            moveProjectToExt(parentNode.get("project"), parentNode);
            parentNode.remove("project");
            modified = true;
        } else if (Objects.equals(parentName, "pit") && parentNode.has("id")) {
            // The handler receives asText() of the id, so a non-text id is passed in its text form
            // and written back as text.
            rewritePitId(parentNode.get("id"), parentNode);
        }
        parentNode.fields().forEachRemaining(node -> visitNode(node.getValue(), node.getKey()));
    }

    private void markSearchAfter(String nodeName) {
        if (Objects.equals(nodeName, SearchSourceBuilder.SEARCH_AFTER.getPreferredName())) {
            hasSearchAfter = true;
        }
    }

    private void moveProjectToExt(final JsonNode node, final ObjectNode parent) {
        // An existing ext object and ext.project array are reused and created only when absent, so
        // moved entries are appended after existing ones.
        final ObjectNode ext = parent.with("ext");
        final ArrayNode project = ext.withArray("project");
        // Array elements are appended one by one and an object becomes one entry. A scalar project
        // adds nothing, yet the caller still removes it.
        if (node.isArray()) {
            for (JsonNode child : node) {
                project.add(child);
            }
        } else if (node.isObject()) {
            project.add(node);
        }
    }

    /**
     * The handler's IOException is wrapped unchecked because this runs inside the forEachRemaining
     * lambda, which cannot throw checked exceptions.
     */
    private void rewritePitId(JsonNode pitNode, ObjectNode parent) {
        try {
            pitId = Optional.of(pitHandler.apply(pitNode.asText()));
        } catch (IOException e) {
            throw new ElasticsearchException(e);
        }

        parent.put("id", pitId.get());
        modified = true;
    }
}
