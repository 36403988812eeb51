/*
 * Rewrites a JSON search request body before it is forwarded. The body is parsed into a Jackson
 * tree and walked recursively, with each node visited together with the field name it sits under.
 * Under a "request" object, "project" is moved into "ext.project". Under a "pit" object, "id" is
 * swapped for the value the resolver returns. The state listener is then told whether this is a
 * first point-in-time request, a follow-up page or neither. The source bytes are re-serialized
 * only when the tree was changed; otherwise the original reference is returned.
 */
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

public class PitIdRewriter {
  private static final ObjectMapper objectMapper = new ObjectMapper();
  /**
   * Set by either rewrite, and decides whether rewriteSource re-serializes the tree or hands back
   * the input unchanged.
   */
  private boolean modified = false;
  /**
   * Set when any scalar is found under a "search_after" field, at any depth. It only matters if a
   * pit id was also replaced.
   */
  private boolean hasSearchAfter = false;
  /**
   * Holds the resolved id from the most recent "pit" object. Whether it is present picks between
   * NONE and the two pit states reported to the listener.
   */
  private Optional<String> newPitId = Optional.empty();
  private final BytesReference source;
  private final CheckedFunction<String, String, IOException> pitIdResolver;
  private final Consumer<PitExecutionContext.PitRequestState> stateListener;

  private PitIdRewriter(
      BytesReference ref,
      CheckedFunction<String, String, IOException> pitHandler,
      Consumer<PitExecutionContext.PitRequestState> pitRequestStateConsumer) {
    this.source = ref;
    this.pitIdResolver = pitHandler;
    this.stateListener = pitRequestStateConsumer;
  }

  public static String rewriteJson(String json) throws IOException {
    // The identity resolver and no-op listener keep the pit id as is, so only the project move can
    // change the output.
    PitIdRewriter adapter = new PitIdRewriter(new BytesArray(json.getBytes()), pit -> pit, ctx -> {});
    return adapter.rewriteSource().utf8ToString();
  }

  public static BytesReference rewrite(
      BytesReference jsonRef,
      CheckedFunction<String, String, IOException> pitHandler,
      Consumer<PitExecutionContext.PitRequestState> pitRequestStateConsumer) throws IOException {
    PitIdRewriter adapter = new PitIdRewriter(jsonRef, pitHandler, pitRequestStateConsumer);
    return adapter.rewriteSource();
  }

  private BytesReference rewriteSource() throws IOException {
    try (StreamInput streamInput = source.streamInput()) {
      JsonNode rootNode = objectMapper.readTree(streamInput);
      visitNode(rootNode, null);
      // Example: {"pit":{"id":"p1"},"search_after":[3]} resolves p1 and sees search_after, so
      // NEXT_PAGE is reported. Without search_after it would be FIRST_REQUEST, and without a pit
      // id it would be NONE.
      newPitId.ifPresentOrElse(
          id -> stateListener.accept(hasSearchAfter ? PitExecutionContext.PitRequestState.NEXT_PAGE : PitExecutionContext.PitRequestState.FIRST_REQUEST),
          () -> stateListener.accept(PitExecutionContext.PitRequestState.NONE));
      if (modified) {
        return new BytesArray(objectMapper.writeValueAsBytes(rootNode));
      }
      return source;
    }
  }

  private void visitNode(JsonNode node, String nodeName) {
    if (node.isArray()) {
      // Array elements inherit the array's field name, so the scalars inside a search_after array
      // are still matched by name.
      visitArray((ArrayNode) node, nodeName);
    } else if (node.isObject()) {
      visitObject((ObjectNode) node, nodeName);
    } else {
      markSearchAfter(nodeName);
    }
  }

  private void visitArray(ArrayNode node, String parentName) {
    for (JsonNode child : node) {
      visitNode(child, parentName);
    }
  }

  private void visitObject(ObjectNode parentNode,  String parentName) {
    if (Objects.equals(parentName, "request") && parentNode.has("project")) {
      moveProjectToExt(parentNode.get("project"), parentNode);
      // The field is removed before the children loop below, so the old "project" value is not
      // walked again under that name.
      parentNode.remove("project");
      modified = true;
    } else if (Objects.equals(parentName, "pit") && parentNode.has("id")) {
      replacePitId(parentNode.get("id"), parentNode);
    }
    // Children are visited after the rewrite, so a newly added "ext" is walked too.
    parentNode.fields().forEachRemaining(node ->  visitNode(node.getValue(), node.getKey()));
  }

  private void markSearchAfter(String nodeName) {
    if (Objects.equals(nodeName, SearchSourceBuilder.SEARCH_AFTER.getPreferredName())) {
      hasSearchAfter = true;
    }
  }

  private void moveProjectToExt(JsonNode node, ObjectNode parent) {
    ObjectNode ext = parent.with("ext");
    ArrayNode project = ext.withArray("project");
    // Array elements and a single object are appended to any existing ext.project array. A scalar
    // project is dropped, but it is still removed from the request.
    if (node.isArray()) {
      for (JsonNode child : node) {
        project.add(child);
      }
    } else if (node.isObject()) {
      project.add(node);
    }
  }

  private void replacePitId(JsonNode pitNode, ObjectNode parent) {
    try {
      newPitId = Optional.of(pitIdResolver.apply(pitNode.asText()));
    } catch (IOException e) {
      // A resolver failure is rethrown unchecked and aborts the whole rewrite before the listener
      // is notified.
      throw new ElasticsearchException(e);
    }
    parent.put("id", newPitId.get());
    modified = true;
  }
}
