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

/**
 * Defines the basic statuses of a job.
 */
public interface JobStatus extends ConfigProperties<JobStatus> {
	
	/**
	 * Each state's value is its lower-case name, e.g. RUNNING gives "running".
	 */
	public static enum State {
		RUNNING,
		ABORTING,
		ABORTED,
		ERROR,
		SUCCESSFUL;
		
		private final String value;		
		private State() {
			this.value = this.name().toLowerCase();
		}
		
		public static State[] allStates() {
			return values().clone();
		}
		
		/**
		 * Takes the constant name ("RUNNING"), not the value. Enum.valueOf throws on unknown names
		 * and on null.
		 */
		public static State parse(String name) {
			return Enum.valueOf(State.class, name);
		}
				
		public String getValue() {
			return this.value;
		}
			
		/**
		 * Returns the State object based on a <strong>value</strong> property.
		 * @param sourceKey a valid state value
		 * @return the {@link State} object having sourceKey as value, or null if sourceKey is blank
		 * @throws IllegalArgumentException if sourceKey is not a known state value
		 */
		public static State fromValue(String sourceKey) {
			// Blank input gives null. Any other string must be an exact lower-case value.
			if(StringUtils.isBlank(sourceKey)) {
				return null;
			}
			final State state = BY_VALUE.get(sourceKey);
			if(state == null) {
				throw new IllegalArgumentException("This is not a valid state: "+sourceKey);
			}
			return state;			
		}
		
		private static final Map<String,State> BY_VALUE;
		
		static {
			// Runs after every constant is built. A duplicate value makes class initialisation
			// fail.
			Map<String,State> m = new HashMap<>();			
			for(State state: allStates()) {
				if(m.putIfAbsent(state.value, state) != null) {
					throw new RuntimeException("States must have an unique ID: "+state.value);					
				}
			}
			BY_VALUE = Collections.unmodifiableMap(m);
		}	
	}
	/**
	 * @return the job completion progress
	 */
	int getProgress();
	/**
	 * @return the unique identifier of this job
	 */
	String getJobId();
	
	JobType getJobType();
	
	String getSummary();
	
	List<String> getErrors();
	
	/**
	 * Null means this status reports no retry count.
	 */
	default Integer getRetryCount(){
		return null;
	}
	
	TimeValue getTimeout();
	
	TimeValue getRuntime();
	
	Boolean isRunnable();
	
	Boolean isTerminal();
	
	JobStatus.State getState();
	
	@Override
	public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException;
	
}
