/*
 * Snapshot of a job's progress, held in final fields: version, id, running and aborting flags,
 * message, completion percent, errors, start and end times, and state. A nested builder moves the
 * snapshot through its life cycle, and a nested enum lists the states. The builder takes values
 * from setters, from a map through fromMap, or from an existing status, and build yields a
 * snapshot. start sets RUNNING and a start time, abort sets ABORTING and fail sets ERROR with
 * messages; end picks a final state and sets the end time, after which start, end, abort, fail,
 * setInfos and setPercentCompletion throw. Snapshots serialize to the transport stream and to
 * XContent under the field names fromMap reads.
 */
package io.siren.federate.connector.jobs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.config.ConfigProperties;
import io.siren.federate.connector.search3.ValueConverters;

@SuppressWarnings("rawtypes") public abstract class JobStatus implements JobStatus2 {

    /**
     * The Resource binary version written into XContent.
     */
    public static final String VERSION = "version";
    /**
     * The Resource Id written into XContent.
     */
    public static final String ID = "id";
    /**
     * The Resource IS_RUNNING written into XContent.
     */
    public static final String IS_RUNNING = "is_running";
    /**
     * The Resource IS_ABORTING written into XContent.
     */
    public static final String IS_ABORTING = "is_aborting";
    /**
     * The Resource START_TIME written into XContent.
     */
    public static final String START_TIME = "start_time";
    /**
     * The Resource END_TIME written into XContent.
     */
    public static final String END_TIME = "end_time";
    /**
     * The Resource INFOS written into XContent.
     */
    public static final String INFOS = "infos";
    /**
     * The Resource ERROR written into XContent.
     */
    public static final String ERROR = "error";
    /**
     * The Resource PERCENT_COMPLETION written into XContent.
     */
    public static final String PERCENT_COMPLETION = "percent_completion";
    /**
     * The Resource STATE written into XContent.
     */
    public static final String STATE = "state";
    private final int version;
    private final String id;
    private final Boolean running;
    private final Boolean aborting;
    private final String infos;
    private final Integer percentCompletion;
    private final List<String> errors;
    private final TimeValue startTime;
    private final TimeValue endTime;
    private final JobState state;

    /**
     * Maps each state's lowercase name, for example running, to its constant so stream and map
     * input can be turned back into a JobState; a name that matches none, or null, gives null
     * rather than an error.
     */
    private static Map<String, JobState> statesByName = new HashMap<>();

    static {
        for (JobState state : JobState.getValues()) {
            statesByName.put(state.getName(), state);
        }
    }

    /**
     * Reads the fields in exactly the order writeTo writes them; changing one side without the
     * other breaks reading a written status.
     */
    public JobStatus(StreamInput in) throws IOException {
        this.version = in.readInt();
        this.id = in.readString();
        this.running = in.readOptionalBoolean();
        this.aborting = in.readOptionalBoolean();
        this.infos = in.readOptionalString();
        this.percentCompletion = in.readOptionalVInt();
        this.errors = ValueConverters.listOf(in.readOptionalStringArray());
        this.startTime = in.readOptionalTimeValue();
        this.endTime = in.readOptionalTimeValue();
        this.state = stateFromName(in.readOptionalString());
    }

    protected JobStatus(JobStatusBuilder<?, ?> builder) {
        this.version = builder.version;
        this.id = builder.id;
        this.running = builder.running;
        this.aborting = builder.aborting;
        this.infos = builder.infos;
        this.percentCompletion = builder.percentCompletion;
        // An empty error set becomes null, so hasErrors, toXContent and writeTo treat no errors
        // and absent errors alike; otherwise the set is copied into a read-only list, so later
        // builder changes cannot reach this snapshot.
        this.errors = builder.errors.isEmpty() ? null : Collections.unmodifiableList(new ArrayList<>(builder.errors));
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.state = builder.state;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeInt(version);
        out.writeString(id);
        out.writeOptionalBoolean(running);
        out.writeOptionalBoolean(aborting);
        out.writeOptionalString(infos);
        out.writeOptionalVInt(percentCompletion);
        // Converts the list to an array because the stream writes string arrays; null stays null,
        // so the reader sees the same absence.
        out.writeOptionalStringArray(errors == null ? null : errors.toArray(new String[]{}));
        out.writeOptionalTimeValue(startTime);
        out.writeOptionalTimeValue(endTime);
        // Writes the lowercase state name, which the stream constructor maps back through
        // stateFromName.
        out.writeOptionalString(state == null ? null : state.getName());
    }

    /**
     * Version and id are always written, and any other field only when it is set; times go out as
     * milliseconds and the state as its lowercase name, under the same keys setAttribute matches.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.field(VERSION, version);
        builder.field(ID, id);
        if (running != null) {
            builder.field(IS_RUNNING, running);
        }
        if (aborting != null) {
            builder.field(IS_ABORTING, aborting);
        }
        if (startTime != null) {
            builder.field(START_TIME, startTime.millis());
        }
        if (endTime != null) {
            builder.field(END_TIME, endTime.millis());
        }
        if (infos != null) {
            builder.field(INFOS, infos);
        }
        if (errors != null) {
            builder.field(ERROR, errors);
        }
        if (percentCompletion != null) {
            builder.field(PERCENT_COMPLETION, percentCompletion);
        }
        if (state != null) {
            builder.field(STATE, state.getName());
        }
        return builder;
    }

    /**
     * Returning true marks the output as bare fields with no enclosing object, so the caller must
     * open and close one, as JobStatusDocument does.
     */
    public boolean isFragment() {
        return true;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JobStatus)) {
            return false;
        }
        JobStatus o = (JobStatus) other;
        // Compares the job type through the abstract getJobType, so two statuses with equal fields
        // but different job types are not equal; hashCode hashes the same fields to stay
        // consistent.
        return (version == o.version)
                && Objects.equals(id, o.id)
                && Objects.equals(getJobType(), o.getJobType())
                && Objects.equals(running, o.running)
                && Objects.equals(aborting, o.aborting)
                && Objects.equals(infos, o.infos)
                && Objects.equals(percentCompletion, o.percentCompletion)
                && Objects.equals(errors, o.errors)
                && Objects.equals(startTime, o.startTime)
                && Objects.equals(endTime, o.endTime)
                && Objects.equals(state, o.state);
    }

    @Override
    public String toString() {
        return "Version: " + version
                + ", Id: " + id
                + ", Type:" + getJobType()
                + ", Running: " + running
                + ", Aborting: " + aborting
                + ", Info: " + infos
                + ", Completion: " + percentCompletion
                + ", Error: " + errors
                + ", Start: " + startTime
                + ", End: " + endTime
                + ", State: " + state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, id, getJobType(), running, aborting, infos, percentCompletion, errors, startTime, endTime, state);
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getJobId() {
        return id;
    }

    @Override
    public abstract JobType getJobType();

    /**
     * Returns the running flag.
     *
     * @return the running flag, null if not set.
     */
    @Override
    public Boolean isCancellable() {
        return running;
    }

    /**
     * Returns the aborting flag.
     *
     * @return the aborting flag, null if not set.
     */
    @Override
    public Boolean isFinished() {
        return aborting;
    }

    /**
     * Returns this job description.
     *
     * @return this job description.
     */
    @Override
    public String getDescription() {
        return infos;
    }

    /**
     * Returns the error messages.
     *
     * @return the error messages, null if there are none.
     */
    @Override
    public List<String> getTaskIds() {
        return errors;
    }

    /**
     * Returns true if the status has errors.
     *
     * @return true if the status has errors, false otherwise.
     */
    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    /**
     * Returns the completion value.
     *
     * @return the completion status of this status, null if not applicable.
     */
    @Override
    public Integer getErrorCode() {
        return percentCompletion;
    }

    /**
     * Returns the job state.
     *
     * @return the job status
     */
    @Override
    public JobState getState() {
        return state;
    }

    /**
     * Returns the start time.
     *
     * @return the start time.
     */
    @Override
    public TimeValue getTimeout() {
        return startTime;
    }

    /**
     * Returns the end time.
     *
     * @return the end time, null if the job has not ended.
     */
    @Override
    public TimeValue getRunTime() {
        return endTime;
    }

    /**
     * Returns this unchanged; encrypt delegates here, so a subclass that overrides it changes what
     * encrypt returns.
     */
    public JobStatus2 filterSecretKey(String secretKey) {
        return this;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    /**
     * Returns this unchanged; decrypt delegates here, so overriding it changes what decrypt
     * returns.
     */
    public JobStatus2 maskSecretKey(String secretKey) {
        return this;
    }

    /**
     * Ignores existingValues and keeps this status as it is.
     */
    @Override
    public JobStatus2 mergeWith(JobStatus2 existingValues) {
        return this;
    }

    private static JobState stateFromName(String id) {
        return statesByName.get(id);
    }

    @Override
    public JobStatus2 decrypt(String userName) {
        return maskSecretKey(userName);
    }

    @Override
    public JobStatus2 encrypt(String userName) {
        return filterSecretKey(userName);
    }

    /**
     * Mutable accumulator for status fields, guarded by its own lock; each setter returns self()
     * so calls chain, and subclasses supply self and build. Errors sit in an insertion-ordered
     * set, so a repeated message appears once, in first-seen order.
     */
    @ThreadSafe
    public static abstract class JobStatusBuilder<BUILDER extends JobStatusBuilder, STATUS extends JobStatus2> {

        private int version;
        private String id;
        private Boolean running;
        private Boolean aborting;
        private String infos;
        private Set<String> errors;
        private Integer percentCompletion;
        private JobState state;
        private TimeValue startTime;
        private TimeValue endTime;

        /**
         * Default constructor.
         */
        protected JobStatusBuilder() {
            // Starts with an empty, writable error set; fail and setAttribute later replace it.
            errors = new LinkedHashSet<>();
        }

        /**
         * Copy internals from the source job status.
         *
         * @param jobStatus the source job status.
         */
        protected JobStatusBuilder(JobStatus jobStatus) {
            // Copies through the status getters, whose names differ from the fields they return:
            // isCancellable yields running, isFinished aborting, getDescription infos, getTaskIds
            // errors, getErrorCode the completion percent, getTimeout the start time and
            // getRunTime the end time.
            this.version = jobStatus.getVersion();
            this.id = jobStatus.getJobId();
            this.running = jobStatus.isCancellable();
            this.aborting = jobStatus.isFinished();
            this.infos = jobStatus.getDescription();
            // The errors are copied into a new set, so editing this builder never touches the
            // source status's read-only list.
            this.errors = new LinkedHashSet<>();
            if (jobStatus.getTaskIds() != null) {
                errors.addAll(jobStatus.getTaskIds());
            }
            this.percentCompletion = jobStatus.getErrorCode();
            this.state = jobStatus.getState();
            this.startTime = jobStatus.getTimeout();
            this.endTime = jobStatus.getRunTime();
        }

        @SuppressWarnings({"unchecked"}) protected abstract BUILDER self();

        /**
         * Set the Job Status from a map.
         *
         * @param source the source.
         * @return The Job Status Builder.
         */
        public final synchronized BUILDER fromMap(Map<String, Object> source) {
            // The end time is checked only by this assert, so with assertions disabled an ended
            // builder still accepts a map. Null values are skipped, leaving their fields
            // unchanged. An unknown key throws IllegalArgumentException, but keys iterated before
            // it stay applied; for example, id then bogus sets id and then fails.
            assert (endTime == null);
            source.forEach((sourceKey, sourceValue) -> {
                if ((sourceValue != null) && !setAttribute(sourceKey, sourceValue)) {
                    throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", sourceKey));
                }
            });
            return self();
        }

        /**
         * Sets a specific attribute with the given value.
         *
         * @param key   the key.
         * @param value the value.
         * @return true if the key is known, false otherwise.
         */
        protected synchronized boolean setAttribute(String key, Object value) {
            // Switches on the same key constants toXContent writes, so each written field lands
            // back in its own field; any other key returns false so fromMap can report it.
            switch (key) {
                case VERSION:
                    version = ValueConverters.asInteger(value);
                    return true;
                case ID:
                    id = ValueConverters.asString(value);
                    return true;
                case IS_RUNNING:
                    running = ValueConverters.asBoolean(value);
                    return true;
                case IS_ABORTING:
                    aborting = ValueConverters.asBoolean(value);
                    return true;
                case START_TIME:
                    startTime = ValueConverters.asTimeValue(value);
                    return true;
                case END_TIME:
                    endTime = ValueConverters.asTimeValue(value);
                    return true;
                case INFOS:
                    infos = ValueConverters.asString(value);
                    return true;
                case ERROR:
                    // A null list from the converter becomes an empty set; the set is read-only,
                    // so later changes replace errors rather than add to them.
                    errors = Collections.unmodifiableSet(new LinkedHashSet<>((Collection) Optional.ofNullable(
                            ValueConverters.asList(value)).orElse(Collections.emptyList())));
                    return true;
                case PERCENT_COMPLETION:
                    percentCompletion = ValueConverters.asInteger(value);
                    return true;
                case STATE:
                    // An unknown state name sets state to null instead of throwing, unlike
                    // JobState.fromSourceKey.
                    state = stateFromName(ValueConverters.asString(value));
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Set the job status version.
         *
         * @param version the job status version.
         * @return the resource builder.
         */
        public synchronized BUILDER setVersion(int version) {
            // Like setId, checks the end time only by assert, so with assertions disabled it still
            // changes an ended builder.
            assert (endTime == null);
            this.version = version;
            return self();
        }

        /**
         * Set the job id.
         *
         * @param id the job id.
         * @return the resource builder.
         */
        public synchronized BUILDER setId(String id) {
            assert (endTime == null);
            this.id = id;
            return self();
        }

        /**
         * Starts the Job.
         */
        public synchronized BUILDER start() {
            // Once end has set the end time, the builder cannot start again.
            if (endTime != null) {
                throw new ElasticsearchException("Illegal start request, the job already ended.");
            }

            running = true;
            state = JobState.RUNNING;
            // The start time holds wall-clock milliseconds since the epoch, wrapped in a
            // TimeValue.
            startTime = new TimeValue(System.currentTimeMillis());
            // Overwrites any earlier message, including one set through setInfos.
            infos = "The job is running.";
            return self();
        }

        /**
         * Ends the Job.
         */
        public synchronized BUILDER end() {
            if (endTime != null) {
                throw new ElasticsearchException("Illegal end request, the job already ended.");
            }

            this.running = false;
            // A builder that was never started, aborted or failed has no state and is treated as a
            // normal run, so it ends SUCCESSFUL.
            if (state == null) {
                state = JobState.RUNNING;
            }
            // Trace: RUNNING becomes SUCCESSFUL with the done message; ERROR keeps its state and
            // gets the failed message; ABORTING becomes ABORTED; a state already ABORTED or
            // SUCCESSFUL keeps both its state and its message.
            switch (state) {
                case ERROR:
                    infos = "The job has failed.";
                    break;
                case RUNNING:
                    infos = "The job is done.";
                    state = JobState.SUCCESSFUL;
                    break;
                case ABORTING:
                    state = JobState.ABORTED;
                    infos = "The job has been aborted.";
                    break;
                default:
                    break;
            }
            // Setting the end time closes the builder: start, end, abort, fail, setInfos and
            // setPercentCompletion all throw from here on.
            endTime = new TimeValue(System.currentTimeMillis());
            return self();
        }

        /**
         * Sets the aborting flag and moves the job to the ABORTING state.
         */
        public synchronized BUILDER abort(Boolean aborting) {
            if (endTime != null) {
                throw new ElasticsearchException("Illegal aborting request, the job already ended.");
            }

            // Stores the given flag as passed, even false, while the state moves to ABORTING
            // either way; a later end turns that into ABORTED.
            this.aborting = aborting;
            state = JobState.ABORTING;
            infos = "The job is aborting.";
            return self();
        }

        /**
         * Sets the job to ERROR and adds the errors to the status.
         */
        public synchronized BUILDER fail(Exception exception) {
            if (endTime != null) {
                throw new ElasticsearchException("Illegal error request, the job already ended.");
            }
            // Replaces any earlier errors instead of adding to them. getThrowableList lists the
            // exception and then its causes, one message each, or the class's generic name when a
            // message is null; for example, a RuntimeException "copy failed" caused by an
            // IOException "disk full" gives [copy failed, disk full].
            errors = new LinkedHashSet<>();
            for (Throwable e : ExceptionUtils.getThrowableList(exception)) {
                errors.add(Optional.ofNullable(e.getMessage()).orElse(e.getClass().toGenericString()));
            }
            // The message is left as it is here; end sets the failure message once the state is
            // ERROR.
            state = JobState.ERROR;
            return self();
        }

        /**
         * Sets the infos.
         *
         * @param infosMessage the infos.
         */
        public synchronized BUILDER setInfos(String infosMessage) {
            if (endTime != null) {
                throw new ElasticsearchException("Illegal info request, the job already ended.");
            }
            this.infos = infosMessage;
            return self();
        }

        /**
         * Update the completion percentage.
         *
         * @param current the current entry number.
         * @param max     the number of entries.
         */
        public synchronized BUILDER setPercentCompletion(int current, int max) {
            if (endTime != null) {
                throw new ElasticsearchException("Illegal completion request, the job already ended.");
            }
            // Worked values: current 0 gives null whatever max is; current 5 with max 0 gives 0;
            // current 12 with max 10 gives 100; current 3 with max 8 computes 300 / 8 = 37,
            // rounding down. Multiplying by 100L keeps the product in long, so a current near
            // Integer.MAX_VALUE does not overflow.
            percentCompletion = current == 0 ? null : max == 0 ? 0 : (current >= max ? 100 : (int) ((current * 100L) / max));
            return self();
        }

        /**
         * Builds the Job Status.
         *
         * @return the Job Status.
         */
        public abstract STATUS build();
    }
}

/**
 * The status of a job as its callers see it; {@link JobStatus} implements it.
 */
interface JobStatus2 extends ConfigProperties<JobStatus2> {

    int getVersion();

    String getJobId();
    JobType getJobType();
    String getDescription();
    List<String> getTaskIds();

    /**
     * Defaults to null; JobStatus overrides it to return the completion percent.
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

    /**
     * The builder sets RUNNING and ABORTING while a job runs, end maps them to SUCCESSFUL and
     * ABORTED, and fail sets ERROR.
     */
    enum JobState {
        RUNNING,
        ABORTING,
        ABORTED,
        ERROR,
        SUCCESSFUL;

        private final String stateName;

        JobState() {
            // Each state's name is its constant in lowercase, for example ABORTING gives aborting;
            // this is the form written to streams and XContent.
            this.stateName = this.name().toLowerCase();
        }

        private static final Map<String, JobState> statesByName;

        static {
            Map<String, JobState> m = new HashMap<>();
            for (JobState state: getValues()) {
                // putIfAbsent returns the earlier entry on a clash, so two constants with the same
                // lowercase name would fail class initialization.
                if(m.putIfAbsent(state.stateName, state) != null) {
                    throw new RuntimeException("States must have an unique ID: " + state.stateName);
                }
            }
            statesByName = Collections.unmodifiableMap(m);
        }

        public static JobState[] getValues() {
            // Returns a new array on each call, so callers cannot change the enum's own.
            return values().clone();
        }
        public static JobState fromName(String name) {
            // Matches the constant name, so RUNNING works but lowercase running throws
            // IllegalArgumentException; fromSourceKey handles the lowercase form.
            return Enum.valueOf(JobState.class, name);
        }
        public String getName() {
            return stateName;
        }

        public static JobState fromSourceKey(String sourceKey) {
            // Null, empty or whitespace-only input gives null; any other unmatched name throws
            // IllegalArgumentException, for example Running, since the lookup is case-sensitive.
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
