package io.siren.federate.connector.job;

import io.siren.federate.connector.configdocument.ConfigProperties;

import java.util.List;
import java.util.Locale;

import org.elasticsearch.core.TimeValue;

/**
 * The status of a job, as kept in memory while it runs and as stored in the job log.
 */
public interface JobStatus extends ConfigProperties<JobStatus> {

    /**
     * The id of a state is its lower-case name, e.g. "running".
     */
    enum JobState {
        RUNNING,
        ABORTING,
        ABORTED,
        ERROR,
        SUCCESSFUL;

        public String getId() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static JobState[] all() {
            return values();
        }
    }

    int getVersion();

    String getId();

    JobType getType();

    Boolean getRunning();

    Boolean getAborting();

    String getInfos();

    List<String> getErrors();

    Integer getPercentCompletion();

    JobState getState();

    TimeValue getStartTime();

    TimeValue getEndTime();

    boolean isComplete();

    JobStatus merge(JobStatus values);

    /**
     * The status with its secured fields masked with the given value.
     */
    Object getMaskedField(String secretValue);

    /**
     * The status with its secured fields unmasked with the given value.
     */
    Object getUnmaskedField(String secretValue);

    @Override
    default JobStatus encrypt(final String secretKey) {
        return (JobStatus) getMaskedField(secretKey);
    }

    @Override
    default JobStatus decrypt(final String secretKey) {
        return (JobStatus) getUnmaskedField(secretKey);
    }

    /**
     * A status holds no secret of its own, so it is never stored encrypted.
     */
    @Override
    default boolean isEncrypted() {
        return false;
    }

    @Override
    default JobStatus mergeWith(final JobStatus existing) {
        return merge(existing);
    }
}
