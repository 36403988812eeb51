/*
 * Wraps an Elasticsearch SearchRequest together with a list of target index names and an optional
 * FederateContext, for searches on virtual indices. Indices, indices options, validation and the
 * source all come from the wrapped request. The separate indexNames list is kept in step by the
 * constructors and by indices(String...). writeTo writes the parent fields, then the search
 * request, then the optional context. The stream constructor reads them back in that same order
 * and rebuilds indexNames from the decoded indices.
 */
package io.siren.federate.connector.search;

import io.siren.federate.connector.virtualindex.IndexNames;

import io.siren.federate.core.action.context.FederateContext;
import io.siren.federate.core.task.CancellableShardTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

public class VirtualIndexSearchRequest extends ActionRequest implements IndicesRequest.Replaceable {

  private final SearchRequest searchRequest;
  /**
   * Never serialized: the stream constructor rebuilds it with IndexNames.toList, and
   * indices(String...) replaces it directly.
   */
  private List<String> indexNames;
  /**
   * Null until setFederateContext is called; writeTo then sends it with an absent marker.
   */
  private FederateContext federateContext;

  public VirtualIndexSearchRequest() {
    this.searchRequest = new SearchRequest();
  }

  /**
   * The read order must match writeTo exactly: ActionRequest fields, then SearchRequest, then the
   * optional context.
   */
  public VirtualIndexSearchRequest(final StreamInput in) throws IOException {
    super(in);
    this.searchRequest = new SearchRequest(in);
    this.federateContext = in.readOptionalWriteable(FederateContext::new);
    this.indexNames = IndexNames.toList(this.searchRequest.indices());
  }

  /**
   * The context stays null here; builders set it afterwards through setFederateContext.
   */
  public VirtualIndexSearchRequest(final SearchRequest innerRequest) {
    this.searchRequest = new SearchRequest(innerRequest);
    this.indexNames = IndexNames.toList(innerRequest.indices());
  }

  public List<String> getIndexNames() {
    return this.indexNames;
  }

  public FederateContext getFederateContext() {
    return this.federateContext;
  }

  public void setFederateContext(final FederateContext federateContext) {
    this.federateContext = federateContext;
  }

  public SearchRequest getSearchRequest() {
    return this.searchRequest;
  }

  @Override
  public Task createTask(
      final long id,
      final String type,
      final String action,
      final TaskId parentTaskId,
      final Map<String, String> headers) {
    // The task description is this request's toString, so it includes the whole wrapped search
    // request.
    return new CancellableShardTask(id, type, action, this.toString(), parentTaskId, headers);
  }

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    super.writeTo(out);
    this.searchRequest.writeTo(out);
    out.writeOptionalWriteable(this.federateContext);
  }

  @Override
  public ActionRequestValidationException validate() {
    return this.searchRequest.validate();
  }

  @Override
  public String[] indices() {
    return this.searchRequest.indices();
  }

  @Override
  public IndicesRequest indices(final String... indices) {
    // Unlike the constructors, the list is an Arrays.asList view over the passed array, a
    // fixed-size list, and a null argument sets it to null.
    this.indexNames = (indices == null) ? null : Arrays.asList(indices);
    return this.searchRequest.indices(indices);
  }

  @Override
  public IndicesOptions indicesOptions() {
    return this.searchRequest.indicesOptions();
  }

  public SearchSourceBuilder getSource() {
    return this.searchRequest.source();
  }

  public SearchRequest setRequestCache(final Boolean requestCache) {
    return this.searchRequest.requestCache(requestCache);
  }

  @Override
  public String toString() {
    return String.format("VirtualIndexSearchRequest{%s}", this.searchRequest);
  }

}
