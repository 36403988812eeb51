/*
 * Rewrites a JSON body: an object found under a "request" key has its "project" value moved into
 * an "ext.project" array, and an object under a "pit" key has its "id" replaced by the handler's
 * result. The tree is walked depth first, with each node tagged by the key it sits under. It is
 * serialized again only if a rewrite happened; otherwise the source bytes are returned unchanged.
 */
package io.siren.federate.core.pit.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.core.CheckedFunction;

public class PitJsonRewriter {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private boolean modified = false;

    private final BytesReference source;
    private final CheckedFunction<String, String, IOException> pitHandler;

    private PitJsonRewriter(BytesReference ref, CheckedFunction<String, String, IOException> pitHandler) {
        this.source = ref;
        this.pitHandler = pitHandler;
    }

    public static String rewrite(String json) throws IOException {
        // The identity handler keeps each pit id's text, but the id is still written back as a
        // JSON string and the body is serialized again.
        PitJsonRewriter adapter = new PitJsonRewriter(new BytesArray(json.getBytes(StandardCharsets.UTF_8)), pit -> pit);
        return adapter.process().utf8ToString();
    }

    public static BytesReference rewrite(BytesReference jsonRef,
                                         CheckedFunction<String, String, IOException> pitHandler) throws IOException {
        PitJsonRewriter adapter = new PitJsonRewriter(jsonRef, pitHandler);
        return adapter.process();
    }

    private BytesReference process() throws IOException {
        try (StreamInput streamInput = source.streamInput()) {
            JsonNode rootNode = MAPPER.readTree(streamInput);
            processNode(rootNode, null);
            if (modified) {
                return new BytesArray(MAPPER.writeValueAsBytes(rootNode));
            }
        }
        return source;
    }

    private void processNode(JsonNode node, String nodeName) {
        if (node.isArray()) {
            processArray((ArrayNode) node, nodeName);
        } else if (node.isObject()) {
            processObject((ObjectNode) node, nodeName);
        }
    }

    /**
     * Elements take the array's own key, so "request": [{"project": ...}] is handled like a single
     * request object.
     */
    private void processArray(ArrayNode node, String parentName) {
        for (JsonNode child : node) {
            processNode(child, parentName);
        }
    }

    private void processObject(ObjectNode parentNode, String parentName) {
        // Example: {"request":{"project":{"a":1}}} becomes
        // {"request":{"ext":{"project":[{"a":1}]}}}. A scalar project is removed without being
        // copied, and the flag is set all the same.
        if (Objects.equals(parentName, "request") && parentNode.has("project")) {
            addProjectToExt(parentNode.get("project"), parentNode);
            parentNode.remove("project");
            modified = true;
        } else if (Objects.equals(parentName, "pit") && parentNode.has("id")) {
            rewritePitId(parentNode.get("id"), parentNode);
            modified = true;
        }

        // Children are visited after the rewrite, so the new ext object is walked too. The moved
        // project now sits under "ext" rather than "request" and is not matched again.
        parentNode.fields().forEachRemaining(entry -> processNode(entry.getValue(), entry.getKey()));
    }

    private void addProjectToExt(JsonNode node, ObjectNode parent) {
        // An existing ext object and project array are reused, so moved values are appended after
        // any already there.
        ObjectNode ext = parent.with("ext");
        ArrayNode project = ext.withArray("project");

        if (node.isArray()) {
            for (JsonNode child : node) {
                project.add(child);
            }
        } else if (node.isObject()) {
            project.add(node);
        }
    }

    private void rewritePitId(JsonNode pitNode, ObjectNode parent) {
        String pitId;
        try {
            pitId = pitHandler.apply(pitNode.asText());
        } catch (IOException e) {
            throw new ElasticsearchException(e);
        }
        parent.put("id", pitId);
    }
}
