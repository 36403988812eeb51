package io.siren.federate.connector.jobs;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.config.ConfigProperties;

public interface JobStatus extends ConfigProperties<JobStatus> {

    int getVersion();

    String getJobId();
    JobType getJobType();
    String getDescription();
    List<String> getTaskIds();

    /**
     * Null unless an implementation reports an error code.
     */
    default Integer getErrorCode() {
        return null;
    }

    TimeValue getTimeout();
    TimeValue getRunTime();

    Boolean isCancellable();
    Boolean isFinished();

    JobState getState();

    @Override
    XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException;

    enum JobState {
        RUNNING,
        ABORTING,
        ABORTED,
        ERROR,
        SUCCESSFUL;

        private final String stateName;

        /**
         * The state name is the lowercase constant name, e.g. RUNNING gives "running".
         */
        JobState() {
            this.stateName = this.name().toLowerCase();
        }

        private static final Map<String, JobState> statesByName;

        static {
            Map<String, JobState> m = new HashMap<>();
            for (JobState state: getValues()) {
                // Fails class initialisation if two constants lowercase to the same name.
                if(m.putIfAbsent(state.stateName, state) != null) {
                    throw new RuntimeException("States must have an unique ID: " + state.stateName);
                }
            }
            statesByName = Collections.unmodifiableMap(m);
        }

        public static JobState[] getValues() {
            return values().clone();
        }
        /**
         * Takes the constant name ("RUNNING"), unlike fromSourceKey, which takes the lowercase
         * name ("running").
         */
        public static JobState fromName(String name) {
            return Enum.valueOf(JobState.class, name);
        }
        public String getName() {
            return stateName;
        }

        /**
         * A blank key gives null. A non-blank unknown key throws IllegalArgumentException.
         */
        public static JobState fromSourceKey(String sourceKey) {
            if (StringUtils.isBlank(sourceKey)) {
                return null;
            }
            JobState state = statesByName.get(sourceKey);
            if (state == null) {
                throw new IllegalArgumentException("This is not a valid state: " + sourceKey);
            }
            return state;
        }
    }
}
