/*
 * Holds the settings of one planner request and carries them between nodes: a job id, a debug
 * flag, an optional task timeout, an optional preference, the enabled feature flags and an
 * optional point-in-time execution context. fromRestRequest fills it from a REST call's parameters
 * and features header, and gives each call a fresh random job id. writeTo and the stream
 * constructor must write and read the six fields in the same order. Only names that match a
 * Feature constant survive parsing.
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

    /**
     * Read both as an HTTP header and as a URL parameter of the same name, and fromRestRequest
     * merges the two lists.
     */
    public static final String FEATURES_HEADER = "siren-federate-features";

    /**
     * Null means no timeout was supplied, and toString prints it as -1.
     */
    @Nullable
    private Long taskTimeout;
    private boolean debug;
    private String jobId;
    @Nullable
    private String preference;
    /**
     * Starts empty rather than null, so hasFeature and toString work on a context that was never
     * filled.
     */
    private EnumSet<Feature> features = EnumSet.noneOf(Feature.class);
    private PitExecutionContext pitExecutionContext;

    public RequestContext() {
    }

    /**
     * Field order must mirror writeTo exactly; reordering either side corrupts every field read
     * after the change.
     */
    public RequestContext(StreamInput in) throws IOException {
        jobId = in.readString();
        debug = in.readBoolean();
        taskTimeout = in.readOptionalLong();
        preference = in.readOptionalString();
        features = in.readEnumSet(Feature.class);
        pitExecutionContext = in.readOptionalWriteable(PitExecutionContext::new);
    }

    public void setDebug(boolean  debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void addFeature(Feature feature) {
        features.add(feature);
    }

    public boolean hasFeature(Feature feature) {
        return features.contains(feature);
    }

    private boolean containsAnyFeature(Set<Feature> featuresToCheck) {
        return features.stream()
            .anyMatch(featuresToCheck::contains); // Check if any feature is in featuresToCheck
    }

    /**
     * True only when none of the three AGG_PUSH flags is present: features {AQP} gives true, while
     * {AQP, AGG_PUSH_NONE} gives false.
     */
    public boolean isAggPushDisabled() {
        return !containsAnyFeature(Set.of(
            Feature.AGG_PUSH_NONE,
            Feature.AGG_PUSH_ANCESTORS,
            Feature.AGG_PUSH_QUERY
        ));
    }

    public void setFeatures(EnumSet features) {
        this.features = features;
    }
    /**
     * Returns the live set, so a caller that adds to it changes this context.
     */
    public EnumSet<Feature> getFeatures() {
        return features;
    }

    public Optional<PitExecutionContext> getPitExecutionContext() {
        return Optional.ofNullable(pitExecutionContext);
    }

    public void setPitExecutionContext(PitExecutionContext pitExecutionContext) {
        this.pitExecutionContext = pitExecutionContext;
    }

    /**
     * Null and -1 are both ignored and leave the previous value in place, so -1 cannot clear an
     * existing timeout.
     */
    public void setTaskTimeout(Long taskTimeout) {
        if (taskTimeout != null && taskTimeout != -1) {
            this.taskTimeout = taskTimeout;
        }
    }

    public Long getTaskTimeout() {
        return taskTimeout;
    }

    public void setPreference(String preference) {
        this.preference = preference;
    }

    public String getPreference() {
        return preference;
    }

    public void fromRestRequest(RestRequest request) {
        debug = request.paramAsBoolean("debug", false);
        // A missing task_timeout parameter defaults to -1, which setTaskTimeout ignores, so the
        // field stays null on a fresh context.
        setTaskTimeout(request.paramAsLong("task_timeout", -1));
        jobId = UUID.randomUUID().toString();
        preference = request.param("preference");

        Set<String> featuresInHeader = new HashSet<>();
        addFeaturesFromHeader(request.header(FEATURES_HEADER), featuresInHeader);
        addFeaturesFromHeader(request.param(FEATURES_HEADER, null), featuresInHeader);

        // Replaces any earlier features: a header of "aqp, agg_push_query, foo" yields {AQP,
        // AGG_PUSH_QUERY}, because unknown names are dropped and duplicates collapse.
        features = Arrays.stream(Feature.values())
            .filter(f -> featuresInHeader.contains(f.name().toUpperCase()))
            .collect(Collectors.toCollection(() -> EnumSet.noneOf(Feature.class)));
    }

    /**
     * Splits on commas, then trims and upper-cases each entry so matching against enum names
     * ignores case and surrounding spaces; a null header adds nothing.
     */
    private void addFeaturesFromHeader(String header, Set<String> featuresInHeader) {
        if (header != null) {
            featuresInHeader.addAll(Arrays.stream(header.split(","))
                .map(String::trim)
                .map(String::toUpperCase)
                .collect(Collectors.toSet()));
        }
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // jobId is written as a required string, so it must be set, by fromRestRequest or
        // setJobId, before serializing.
        out.writeString(jobId);
        out.writeBoolean(debug);
        out.writeOptionalLong(taskTimeout);
        out.writeOptionalString(preference);
        out.writeEnumSet(features);
        out.writeOptionalWriteable(pitExecutionContext);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RequestContext that)) return false;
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
        return String.format(
            "job_id=%s, task_timeout=%s, preference=%s, debug=%s, features=%s, pitExecutionContext=%s",
            jobId,
            taskTimeout == null ? "-1" : taskTimeout,
            preference == null ? "" : preference,
            debug,
            features.stream().map(f -> f.name()).collect(Collectors.joining(",")),
            pitExecutionContext
        );
    }

    public enum Feature {
        AQP,
        AGG_PUSH_QUERY,
        AGG_PUSH_NONE,
        AGG_PUSH_ANCESTORS,
    }
}
