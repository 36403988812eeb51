/*
 * Per-field flags that travel with a projected column: whether it is a key and an optional id
 * encoding mode. Both values are written and read in the same order, boolean then optional enum,
 * and equality and hashing cover both.
 */
package io.siren.federate.core.planner.physical;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

public class FieldSettings implements Writeable {

	public enum IdFieldEncoding {
		ENCODE,DECODE,NONE;
	}
	

	private boolean key = false;

	/**
	 * Null means no encoding was chosen; getIdEncoding exposes that as an empty Optional and
	 * writeTo sends it as an absent optional enum.
	 */
	private IdFieldEncoding idEncoding = null; 
	
	public FieldSettings() {}
	
	public FieldSettings(StreamInput in) throws IOException {
		this.key =  in.readBoolean();
		this.idEncoding = in.readOptionalEnum(IdFieldEncoding.class);
	}
	
	public boolean isKey() {
		return key;
	}
	
	public Optional<IdFieldEncoding> getIdEncoding(){
		return Optional.ofNullable(idEncoding);
	}
	
	public void setIdEncoding(IdFieldEncoding idFieldEncoding) {
		idEncoding = idFieldEncoding;
	}
	
	public void setKey(boolean isKey) {
		this.key = isKey;
	}
	
	@Override
	public void writeTo(StreamOutput out) throws IOException {
		out.writeBoolean(key);	
		out.writeOptionalEnum(idEncoding);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FieldSettings fieldSettings = (FieldSettings) o;
		return Objects.equals(key, fieldSettings.key)
				&& Objects.equals(idEncoding, fieldSettings.idEncoding);
	}
	
	@Override
	public int hashCode() {
		// Seeded with the class name and then the two fields, matching the getClass check in
		// equals.
		int hashcode = getClass().getName().hashCode();
		hashcode = 31 * hashcode + Objects.hash(key,idEncoding);
		return hashcode;
	}
	
	@Override
	public String toString() {
		// An unset encoding prints as null, for example "false:null".
		return String.format("%s:%s",key,idEncoding);
	}

}
