/*
 * Holds an immutable snapshot of a job's status and the builder that produces those snapshots. The
 * builder collects changes through lifecycle calls (start, abort, fail, end) or through a
 * key/value source map, and a subclass's build() turns it into a status. Once end() has set the
 * end time, the lifecycle, info and completion calls throw. A status travels between nodes through
 * writeTo and the StreamInput constructor, which must handle fields in the same order. It renders
 * as a JSON fragment whose keys are the field constants that setField also uses to read such maps
 * back. Job states are resolved from their string ids through one static map.
 */
package io.siren.federate.connector.job;

import io.siren.federate.connector.util.PropertyConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * An abstract way to define the status of any job.
 */
public abstract class AbstractJobStatus implements JobStatus {

  // JSON field
  public static final String VERSION_FIELD = "version";
  public static final String ID_FIELD = "id";
  public static final String IS_RUNNING_FIELD = "is_running";
  public static final String IS_ABORTING_FIELD = "is_aborting";
  public static final String START_TIME_FIELD = "start_time";
  public static final String END_TIME_FIELD = "end_time";
  public static final String INFOS_FIELD = "infos";
  public static final String ERROR_FIELD = "error";
  public static final String PERCENT_COMPLETION_FIELD = "percent_completion";
  public static final String STATE_FIELD = "state";

  /**
   * Every field except version and id may be null, meaning unset, and toXContent then leaves that
   * key out.
   */
  private final int version;
  private final String jobId;

  private final Boolean running;
  private final Boolean aborting;
  private final String infos;
  private final Integer percentCompletion;
  /**
   * A status built from a builder stores null here rather than an empty list, because the builder
   * constructor maps an empty set to null.
   */
  private final List<String> errors;
  private final TimeValue startTime;
  private final TimeValue endTime;
  private final JobState state;

  /**
   * Filled once by the static block from JobState.all(), keyed by each state's id.
   */
  private static Map<String, JobState> STATES_BY_ID = new HashMap<>();

  static {
    for (final JobState state : JobState.all()) {
      STATES_BY_ID.put(state.getId(), state);
    }
  }

  /**
   * Reads fields in exactly the order writeTo writes them; a change to one must be mirrored in the
   * other, or every later field is misread.
   */
  public AbstractJobStatus(final StreamInput in) throws IOException {
    this.version = in.readInt();
    this.jobId = in.readString();
    this.running = in.readOptionalBoolean();
    this.aborting = in.readOptionalBoolean();
    this.infos = in.readOptionalString();
    this.percentCompletion = in.readOptionalVInt();
    this.errors = PropertyConverter.toList(in.readOptionalStringArray());
    this.startTime = in.readOptionalTimeValue();
    this.endTime = in.readOptionalTimeValue();
    // The state crosses the wire as its id string, and an id that matches no entry in the map
    // comes back as a null state.
    this.state = stateForId(in.readOptionalString());
  }

  @SuppressWarnings("unchecked")
  protected AbstractJobStatus(final JobStatusBuilder<?, ?> builder) {
    this.version = builder.version;
    this.jobId = builder.jobId;
    this.running = builder.running;
    this.aborting = builder.aborting;
    this.infos = builder.infos;
    this.percentCompletion = builder.percentCompletion;
    // Copies the builder's set into an unmodifiable list, keeping its insertion order, so later
    // builder changes do not reach this snapshot.
    this.errors = builder.errors.isEmpty() ? null : Collections.unmodifiableList(new ArrayList<>(builder.errors));
    this.startTime = builder.startTime;
    this.endTime = builder.endTime;
    this.state = builder.state;
  }

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    out.writeInt(this.version);
    out.writeString(this.jobId);
    out.writeOptionalBoolean(this.running);
    out.writeOptionalBoolean(this.aborting);
    out.writeOptionalString(this.infos);
    out.writeOptionalVInt(this.percentCompletion);
    out.writeOptionalStringArray(this.errors == null ? null : this.errors.toArray(new String[0]));
    out.writeOptionalTimeValue(this.startTime);
    out.writeOptionalTimeValue(this.endTime);
    out.writeOptionalString(this.state == null ? null : this.state.getId());
  }

  @Override
  public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
    builder.field(VERSION_FIELD, this.version);
    builder.field(ID_FIELD, this.jobId);
    if (this.running != null)
      builder.field(IS_RUNNING_FIELD, this.running);
    if (this.aborting != null)
      builder.field(IS_ABORTING_FIELD, this.aborting);
    if (this.startTime != null)
      builder.field(START_TIME_FIELD, this.startTime.millis());
    if (this.endTime != null)
      builder.field(END_TIME_FIELD, this.endTime.millis());
    if (this.infos != null)
      builder.field(INFOS_FIELD, this.infos);
    if (this.errors != null)
      builder.field(ERROR_FIELD, this.errors);
    if (this.percentCompletion != null)
      builder.field(PERCENT_COMPLETION_FIELD, this.percentCompletion);
    if (this.state != null)
      builder.field(STATE_FIELD, this.state.getId());
    return builder;
  }

  @Override
  public boolean isFragment() {
    return true;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other)
      return true;

    if (!(other instanceof AbstractJobStatus))
      return false;
    final AbstractJobStatus o = (AbstractJobStatus) other;
    // The type comes from the subclass's getType, so two statuses with equal fields but different
    // job types are unequal; hashCode hashes the same fields to stay consistent with this.
    return this.version == o.version
        && Objects.equals(this.jobId, o.jobId)
        && Objects.equals(this.getType(), o.getType())
        && Objects.equals(this.running, o.running)
        && Objects.equals(this.aborting, o.aborting)
        && Objects.equals(this.infos, o.infos)
        && Objects.equals(this.percentCompletion, o.percentCompletion)
        && Objects.equals(this.errors, o.errors)
        && Objects.equals(this.startTime, o.startTime)
        && Objects.equals(this.endTime, o.endTime)
        && Objects.equals(this.state, o.state);
  }

  @Override
  public String toString() {
    return "Version: " + this.version
        + ", Id: " + this.jobId
        + ", Type:" + this.getType()
        + ", Running: " + this.running
        + ", Aborting: " + this.aborting
        + ", Info: " + this.infos
        + ", Completion: " + this.percentCompletion
        + ", Error: " + this.errors
        + ", Start: " + this.startTime
        + ", End: " + this.endTime
        + ", State: " + this.state;
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.version, this.jobId, this.getType(), this.running, this.aborting, this.infos, this.percentCompletion, this.errors, this.startTime, this.endTime,
        this.state);
  }

  @Override
  public int getVersion() {
    return version;
  }

  @Override
  public String getId() {
    return jobId;
  }

  @Override
  public abstract JobType getType();

  @Override
  public Boolean getRunning() {
    return this.running;
  }

  @Override
  public Boolean getAborting() {
    return this.aborting;
  }

  @Override
  public String getInfos() {
    return this.infos;
  }

  @Override
  public List<String> getErrors() {
    return this.errors;
  }

  /**
   * Checks both null and empty, since either one means there are no errors.
   */
  public boolean hasErrors() {
    return this.errors != null && !this.errors.isEmpty();
  }

  @Override
  public Integer getPercentCompletion() {
    return this.percentCompletion;
  }

  @Override
  public JobState getState() {
    return this.state;
  }

  @Override
  public TimeValue getStartTime() {
    return this.startTime;
  }

  @Override
  public TimeValue getEndTime() {
    return this.endTime;
  }

  /**
   * Base statuses never report completion; the method is not final, so a subclass can override it.
   */
  @Override
  public boolean isComplete() {
    return false;
  }

  /**
   * Masks the secured fields of this status. This base implementation returns the status itself.
   * 
   * @param newSecredValue The new secure value.
   * @return The masked status.
   */
  public JobStatus mask(final String newSecredValue) {
    return this;
  }

  /**
   * Unmasks the secured fields of this status. This base implementation returns the status itself.
   * 
   * @return The unmasked status.
   */
  public JobStatus unmask(final String oldSecretvalue) {
    return this;
  }

  /**
   * Merge the provided value into this status. This base implementation returns the status itself.
   * 
   * @param values The value to merge
   * @return The new merged status
   */
  @Override
  public JobStatus merge(final JobStatus values) {
    return this;
  }

  /**
   * Returns null when the id matches no entry in the map.
   */
  private static JobState stateForId(final String id) {
    return STATES_BY_ID.get(id);
  }

  /**
   * Delegates to mask, so with the base mask this returns the whole status itself.
   */
  @Override
  public Object getMaskedField(final String secretValue) {
    return mask(secretValue);
  }

  @Override
  public Object getUnmaskedField(final String secretValue) {
    return unmask(secretValue);
  }

  @ThreadSafe
  public static abstract class JobStatusBuilder<BUILDER extends JobStatusBuilder, STATUS extends JobStatus> {

    private int version;
    private String jobId;

    private Boolean running;
    private Boolean aborting;
    private String infos;
    private Set<String> errors;
    private Integer percentCompletion;
    private JobState state;
    private TimeValue startTime;
    private TimeValue endTime;

    protected JobStatusBuilder() {
      this.errors = new LinkedHashSet<>();
    }

    @SuppressWarnings("unchecked")
    protected JobStatusBuilder(final AbstractJobStatus jobStatus) {
      this.version = jobStatus.getVersion();
      this.jobId = jobStatus.getId();
      this.running = jobStatus.getRunning();
      this.aborting = jobStatus.getAborting();
      this.infos = jobStatus.getInfos();
      this.errors = new LinkedHashSet<>();
      if (jobStatus.getErrors() != null)
        this.errors.addAll(jobStatus.getErrors());
      this.percentCompletion = jobStatus.getPercentCompletion();
      this.state = jobStatus.getState();
      this.startTime = jobStatus.getStartTime();
      this.endTime = jobStatus.getEndTime();
    }

    protected abstract BUILDER self();

    /**
     * Entries with null values are skipped. An unknown key throws, but keys that came before it in
     * the map's iteration order have already been applied. The assert only guards against an ended
     * builder when assertions are enabled.
     */
    public final synchronized BUILDER applySource(final Map<String, Object> source) {
      assert endTime == null;
      source.forEach((key, value) -> {
        if (value != null && !setField(key, value)) {
          throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", key));
        }
      });
      return this.self();
    }

    /**
     * Returns false for an unrecognised key so that applySource can reject it; an override can
     * handle extra keys and pass the rest on to this method.
     */
    protected synchronized boolean setField(final String key, final Object value) {
      switch (key) {
      case VERSION_FIELD:
        this.version = PropertyConverter.asInteger(value);
        return true;
      case ID_FIELD:
        this.jobId = PropertyConverter.asString(value);
        return true;
      case IS_RUNNING_FIELD:
        this.running = PropertyConverter.asBoolean(value);
        return true;
      case IS_ABORTING_FIELD:
        this.aborting = PropertyConverter.asBoolean(value);
        return true;
      case START_TIME_FIELD:
        this.startTime = PropertyConverter.asTimeValue(value);
        return true;
      case END_TIME_FIELD:
        this.endTime = PropertyConverter.asTimeValue(value);
        return true;
      case INFOS_FIELD:
        this.infos = PropertyConverter.asString(value);
        return true;
      case ERROR_FIELD:
        // Replaces the errors with an unmodifiable set that is deduplicated and keeps its order; a
        // value the converter turns into null gives an empty set.
        this.errors = Collections
            .<String>unmodifiableSet(
                new LinkedHashSet<>(Optional.ofNullable(PropertyConverter.asStringList(value)).orElse(Collections.emptyList())));
        return true;
      case PERCENT_COMPLETION_FIELD:
        this.percentCompletion = PropertyConverter.asInteger(value);
        return true;
      case STATE_FIELD:
        this.state = stateForId(PropertyConverter.asString(value));
        return true;
      default:
        return false;
      }
    }

    public synchronized BUILDER withVersion(final int version) {
      assert endTime == null;
      this.version = version;
      return this.self();
    }

    public synchronized BUILDER withJobId(final String id) {
      assert endTime == null;
      this.jobId = id;
      return this.self();
    }

    /**
     * Marks the job running and stamps the start with the current wall-clock milliseconds. It may
     * be called again before end, which resets the start time and sets the state back to RUNNING,
     * replacing ABORTING or ERROR.
     */
    public synchronized BUILDER start() {
      if (this.endTime != null)
        throw new ElasticsearchException("Illegal start request, the job already ended.");
      this.running = true;
      this.state = JobState.RUNNING;
      this.startTime = new TimeValue(System.currentTimeMillis());
      this.infos = "The job is running.";
      return this.self();
    }

    /**
     * Finishes the status from its current state: RUNNING becomes SUCCESSFUL, ERROR stays ERROR,
     * ABORTING becomes ABORTED, and any other state keeps its state and infos. Setting endTime
     * last makes every later call to start, end, abort, fail, withInfos or withCompletion throw.
     */
    public synchronized BUILDER end() {
      if (this.endTime != null)
        throw new ElasticsearchException("Illegal end request, the job already ended.");
      this.running = false;

      // A job ended without start() is treated as running, so it ends as SUCCESSFUL.
      if (this.state == null)
        this.state = JobState.RUNNING;

      switch (this.state) {
      case ERROR:
        this.infos = "The job has failed.";
        break;
      case RUNNING:
        this.infos = "The job is done.";
        this.state = JobState.SUCCESSFUL;
        break;
      case ABORTING:
        this.state = JobState.ABORTED;
        this.infos = "The job has been aborted.";
        break;
      default:
        break;
      }

      this.endTime = new TimeValue(System.currentTimeMillis());

      return this.self();
    }

    /**
     * Sets ABORTING whatever the flag's value, so a later end() yields ABORTED unless fail() has
     * set ERROR in between.
     */
    public synchronized BUILDER abort(final Boolean aborting) {
      if (this.endTime != null)
        throw new ElasticsearchException("Illegal aborting request, the job already ended.");
      this.aborting = aborting;
      this.state = JobState.ABORTING;
      this.infos = "The job is aborting.";
      return this.self();
    }

    /**
     * Replaces any earlier errors with one entry per throwable in the exception's cause chain,
     * outermost first, and uses the class name when a message is null; equal messages collapse
     * into one entry. It neither ends the job nor sets infos; end() later reports the failure.
     */
    public synchronized BUILDER fail(final Exception e) {
      if (this.endTime != null)
        throw new ElasticsearchException("Illegal error request, the job already ended.");
      this.errors = new LinkedHashSet<>();
      for (final Throwable t : ExceptionUtils.getThrowableList(e)) {
        this.errors.add(Optional.ofNullable(t.getMessage()).orElse(t.getClass().toGenericString()));
      }
      this.state = JobState.ERROR;
      return this.self();
    }

    public synchronized BUILDER withInfos(final String infos) {
      if (this.endTime != null)
        throw new ElasticsearchException("Illegal info request, the job already ended.");
      this.infos = infos;
      return this.self();
    }

    public synchronized BUILDER withCompletion(final int current, final int max) {
      if (this.endTime != null)
        throw new ElasticsearchException("Illegal completion request, the job already ended.");
      // The result is null when current is 0, 0 when max is 0, and capped at 100, otherwise
      // truncated by integer division. For example, 3 of 8 gives 300 / 8 = 37, 10 of 8 gives 100,
      // and 5 of 0 gives 0.
      this.percentCompletion = current == 0 ? null : max == 0 ? 0 : current >= max ? 100 : current * 100 / max;
      return this.self();
    }

    /**
     * Subclasses return the concrete status here; AbstractJob calls this after every update to
     * publish a fresh snapshot.
     */
    public abstract STATUS build();
  }
}
