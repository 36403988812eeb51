/*
 * Carries the per-request settings of a federate query (job id, debug flag, optional task timeout,
 * optional preference, enabled features, optional point-in-time execution context) and moves them
 * between nodes as a Writeable. fromRestRequest fills the context from an incoming REST call, and
 * the setters fill it otherwise. writeTo and the StreamInput constructor must keep the same field
 * order, or a receiving node misreads every field after the first mismatch. equals and hashCode
 * cover all six fields, and toString prints them as one line.
 */
package io.siren.federate.core.action.planner.aqp;

import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.rest.RestRequest;

public class RequestContext implements Writeable {

  public enum Feature {
    AQP
  }

  public static final String FEATURES_HEADER = "siren-federate-features";

  /**
   * Null stands for no timeout; setTaskTimeout never stores -1.
   */
  @Nullable private Long taskTimeout;
  private boolean debug;
  private String jobId;
  /**
   * Starts empty, so hasFeature returns false until a feature is added or fromRestRequest runs.
   */
  private EnumSet<Feature> features = EnumSet.noneOf(Feature.class);
  @Nullable private String preference;
  private PitExecutionContext pitExecutionContext;

  public RequestContext() {}

  /**
   * Reads in the exact order writeTo writes: jobId, debug, taskTimeout, preference, features,
   * pitExecutionContext. A new field has to be added at the same position in both methods. jobId
   * uses the non-optional string form, so a context must have its job id set before it is written.
   */
  public RequestContext(StreamInput in) throws IOException {
    jobId = in.readString();
    debug = in.readBoolean();
    taskTimeout = in.readOptionalLong();
    preference = in.readOptionalString();
    features = in.readEnumSet(Feature.class);
    pitExecutionContext = in.readOptionalWriteable(PitExecutionContext::new);
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public boolean isDebug() {
    return this.debug;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getJobId() {
    return this.jobId;
  }

  public void addFeature(Feature feat) {
    this.features.add(feat);
  }

  public boolean hasFeature(Feature feat) {
    return this.features.contains(feat);
  }

  public void setFeatures(EnumSet features) {
    this.features = features;
  }

  public EnumSet<Feature> getFeatures() {
    return features;
  }

  /**
   * Wraps the nullable field, so callers test presence instead of checking for null.
   */
  public Optional<PitExecutionContext> getPitExecutionContext() {
    return Optional.ofNullable(pitExecutionContext);
  }

  public void setPitExecutionContext(PitExecutionContext pitExecutionContext) {
    this.pitExecutionContext = pitExecutionContext;
  }

  /**
   * A null or -1 argument leaves the current value as it is rather than clearing it. On a fresh
   * context, setTaskTimeout(-1L) keeps the timeout null, while setTaskTimeout(5000L) stores 5000.
   */
  public void setTaskTimeout(Long taskTimeout) {
    // If task timeout not defined or equals to -1, it means that no timeout.
    if (taskTimeout != null && taskTimeout != -1L) {
      this.taskTimeout = taskTimeout;
    }
  }

  public Long getTaskTimeout() {
    return this.taskTimeout;
  }

  public void setPreference(String preference) {
    this.preference = preference;
  }

  public String getPreference() {
    return this.preference;
  }

  /**
   * Overwrites debug, jobId, preference and features on each call. task_timeout defaults to -1, so
   * an absent parameter leaves the timeout null. Each call draws a new random UUID, so two calls
   * on one request give two different job ids.
   */
  public void fromRestRequest(final RestRequest restRequest) {
    this.debug = restRequest.paramAsBoolean("debug", false);
    this.setTaskTimeout(restRequest.paramAsLong("task_timeout", -1L));
    this.jobId = UUID.randomUUID().toString(); // Job id is set here when the query is received.
    this.preference = restRequest.param("preference");

    // Extract features requested in the header or in the request params.
    final Set<String> featuresInHeader = new HashSet<>();
    addFeaturesFromHeader(restRequest.header(FEATURES_HEADER), featuresInHeader);
    // The parameter is read with a null default, so an absent parameter adds nothing. The header
    // and the parameter share one name, and their values are merged as a union.
    addFeaturesFromHeader(restRequest.param(FEATURES_HEADER, null), featuresInHeader);

    // Map to feature enum, by ignoring unknown features.
    this.features =
        Arrays.stream(Feature.values())
            .filter(f -> featuresInHeader.contains(f.name().toUpperCase()))
            .collect(Collectors.toCollection(() -> EnumSet.noneOf(Feature.class)));
  }

  /**
   * Splits a comma-separated list, trims each entry and upper-cases it. For example, "aqp, foo"
   * adds "AQP" and "FOO". Only AQP maps to a Feature, and the other name is dropped later. A null
   * header adds nothing.
   */
  private void addFeaturesFromHeader(final String header, final Set<String> featuresInHeader) {
    if (header != null) {
      featuresInHeader.addAll(
          Arrays.stream(header.split(","))
              .map(String::trim)
              .map(String::toUpperCase)
              .collect(Collectors.toSet()));
    }
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    out.writeString(this.jobId);
    out.writeBoolean(this.debug);
    out.writeOptionalLong(this.taskTimeout);
    out.writeOptionalString(this.preference);
    // Needs a non-null set. The constructor reads it back with readEnumSet against the same enum.
    out.writeEnumSet(this.features);
    out.writeOptionalWriteable(pitExecutionContext);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RequestContext)) {
      return false;
    }
    final RequestContext that = (RequestContext) o;
    return Objects.equals(jobId, that.jobId)
        && Objects.equals(debug, that.debug)
        && Objects.equals(taskTimeout, that.taskTimeout)
        && Objects.equals(preference, that.preference)
        && Objects.equals(features, that.features)
        && Objects.equals(pitExecutionContext, that.pitExecutionContext);
  }

  @Override
  public int hashCode() {
    return Objects.hash(jobId, debug, taskTimeout, preference, features, pitExecutionContext);
  }

  @Override
  public String toString() {
    // A missing timeout prints as -1 and a missing preference as empty text. Features are joined
    // by commas, giving for example "task_timeout=-1, preference=, debug=false, features=AQP".
    return String.format(
        "job_id=%s, task_timeout=%s, preference=%s, debug=%s, features=%s, pitExecutionContext=%s",
        jobId,
        taskTimeout == null ? "-1" : taskTimeout,
        preference == null ? "" : preference,
        debug,
        features.stream().map(Feature::name).collect(Collectors.joining(",")),
        pitExecutionContext);
  }
}
