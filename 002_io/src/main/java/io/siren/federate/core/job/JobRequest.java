/*
 * Defines a nodes-level request that carries a job id and a data id to a set of nodes, and a
 * nested per-node request that carries the same two values. Callers set both values with the
 * chained setters. validate reports each one that is missing. Serialization adds the job id and
 * the data id after the base nodes-request fields, and readFrom must read them back in exactly the
 * order writeTo emitted them.
 */
package io.siren.federate.core.job;

import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.action.support.nodes.BaseJobNodeRequest;
import io.siren.federate.core.data.DataId;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.tasks.TaskId;

/**
 * Self-referencing type parameter, so the chained setters return the concrete subclass and not
 * JobRequest.
 */
public abstract class JobRequest<Request extends JobRequest<Request>>
  extends BaseNodesRequest<Request> implements JobIdBuilder<Request> {

  private String jobId;
  private DataId dataId;

  public JobRequest() {
    // Uses the node-filter form role:true, so by default the request targets the nodes that have
    // the data role.
    super(DiscoveryNodeRole.DATA_ROLE.roleName() + ":true");
  }

  public JobRequest(String... nodesIds) {
    // Starts from an empty id array and replaces it only when ids are given, so a null or empty
    // argument leaves the array empty.
    super(new String[0]);
    if (nodesIds != null && nodesIds.length > 0) {
      nodesIds(nodesIds);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public Request setJobId(String jobId) {
    this.jobId = jobId;
    // The unchecked cast holds only when the subclass declares itself as Request.
    return (Request)this;
  }

  @Override
  public String getJobId() {
    return jobId;
  }

  public Request setDataId(DataId dataId) {
    this.dataId = dataId;
    return (Request)this;
  }

  public DataId getDataId() {
    return dataId;
  }

  @Override
  public ActionRequestValidationException validate() {
    // Collects both errors rather than stopping at the first, so a request missing both ids
    // reports two messages.
    ActionRequestValidationException validationException = null;
    if (jobId == null) {
      validationException = ValidateActions.addValidationError("Job id is missing", validationException);
    }
    if (dataId == null) {
      validationException = ValidateActions.addValidationError("Data id is missing", validationException);
    }
    return validationException;
  }

  /**
   * Reads the base fields one by one, then jobId and dataId; this order has to match what writeTo
   * produces.
   */
  public void readFrom(StreamInput in) throws IOException {
    setParentTask(TaskId.readFromStream(in));
    nodesIds(in.readStringArray());
    setConcreteNodes(in.readOptionalArray(DiscoveryNode::new, DiscoveryNode[]::new));
    timeout(in.readOptionalTimeValue());
    jobId = in.readString();
    dataId = DataId.readDataId(in);
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    // writeString expects a value, so jobId must be set (validate checks this) before the request
    // is sent.
    out.writeString(jobId);
    DataId.writeDataId(out, dataId);
  }

  /**
   * Per-node copy of the job id and data id; its fields go after the base node-request fields on
   * the wire.
   */
  public static abstract class JobNodeRequest extends BaseJobNodeRequest {

    private String jobId;
    private DataId dataId;

    /**
     * Empty instance that readFrom fills in on the receiving node.
     */
    public JobNodeRequest() {
    }

    public JobNodeRequest(String jobId, DataId dataId) {
      this.jobId = jobId;
      this.dataId = dataId;
    }

    public String getJobId() {
      return jobId;
    }

    public DataId getDataId() {
      return dataId;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
      super.readFrom(in);
      jobId = in.readString();
      dataId = DataId.readDataId(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      super.writeTo(out);
      out.writeString(jobId);
      DataId.writeDataId(out, dataId);
    }
  }

}
