/*
 * Lists the job types, each with a string ID and the code that reads a status from a stream,
 * builds one from a map and writes one as XContent. A lookup from ID to type is built once at
 * class load, failing if two types share an ID. fromId resolves an exact ID, while fromSourceKeys
 * picks the type whose ID appears among a document's keys, as JobService does when parsing stored
 * job logs.
 */
package io.siren.federate.connector.jobs;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.ingestion.IngestionJobStatus;

/**
 * The list of all the job types
 */
public enum JobType {
	
	/**
	 * Each operation delegates to IngestionJobStatus or to the status itself.
	 */
	INGESTION("ingestion") {

		@Override
		public JobStatus readStatus(StreamInput in) throws IOException {
			return new IngestionJobStatus(in);
		}
		
		@Override 
		public JobStatus parseStatus(Map<String, Object> properties){
			return IngestionJobStatus.builder().fromMap(properties).build();
		}

		@Override
		public XContentBuilder writeStatus(JobStatus status, XContentBuilder builder, ToXContent.Params params) throws IOException {
			return status.toXContent(builder, params);
		}
	};

	private final String id;

	private JobType(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}
	
	public static JobType[] allTypes() {
		return values().clone();
	}
	
	/**
	 * Matches the constant name, e.g. "INGESTION", not the ID "ingestion"; an unknown name throws
	 * IllegalArgumentException.
	 */
	public static JobType parse(String name) {
		return Enum.valueOf(JobType.class, name);
	}
	
	public abstract XContentBuilder writeStatus(JobStatus status,XContentBuilder builder,ToXContent.Params params) throws IOException;

	public abstract JobStatus parseStatus(Map<String, Object> properties);
	
	public abstract JobStatus readStatus(StreamInput in) throws IOException;
	
	private static final Map<String,JobType> BY_ID;
	static {
		Map<String,JobType> m = new HashMap<>();			
		for(JobType type: allTypes()) {
			if(m.putIfAbsent(type.id, type) != null) {
				throw new RuntimeException("Job types must have an unique ID: "+type.id);					
			}
		}
		BY_ID = Collections.unmodifiableMap(m);
	}
	
	/**
	 * Blank input returns null, while a non-blank unknown ID throws instead.
	 */
	public static JobType fromId(String sourceKey) {
		if(StringUtils.isBlank(sourceKey)) {
			return null;
		}
		JobType jobType =  BY_ID.get(sourceKey);
		if(jobType == null) {
			throw new IllegalArgumentException("Type not found: "+sourceKey);
		}
		return jobType;
	}
	
	/**
	 * Detects the Job type based on the map keys, or null if none matches
	 */
	public static JobType fromSourceKeys(Set<String> sourceKeys) {
		// Returns the first type in declaration order whose ID is among the keys; a null or empty
		// set gives null.
		if(sourceKeys != null && !sourceKeys.isEmpty()) {
			for(JobType type: allTypes()) {
				if(sourceKeys.contains(type.id)) {
					return type;
				}
			}
		}
		return null;
	}
}
