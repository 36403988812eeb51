/*
 * Describes one output column of a physical relation: its name, the planner type class taken from
 * the Calcite field type, nullability, the source field name and FieldSettings. Fields are sent
 * between nodes by writing the concrete class name first. readProjectField consumes that name and
 * picks the subclass, whose StreamInput constructor then reads the remaining values in the order
 * writeTo wrote them. toArrowField turns the description into an Arrow field carrying the planner
 * type name as metadata.
 */
package io.siren.federate.core.planner.physical;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import io.siren.federate.core.io.vector.ArrowFieldType;
import io.siren.federate.core.planner.types.PlannerTypes;

import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

public abstract class ProjectField implements Writeable {

	protected final String fieldName;
	private final Class<? extends PlannerTypes> plannerType;
	private final boolean nullable;
	private final String originalFieldName;
	private final FieldSettings settings;
	
	public ProjectField(RelDataTypeField field){
		// Without an explicit source name, the output name is used as the original name.
		this(field,field.getName());
	}
	
	public ProjectField(RelDataTypeField field,String originalFieldname){
		this.fieldName = Objects.requireNonNull(field).getName();
		// The field type must be a Calcite JavaType whose class is a PlannerTypes tag; any other
		// type fails on this cast.
		RelDataTypeFactoryImpl.JavaType type = (RelDataTypeFactoryImpl.JavaType) field.getType();
		this.plannerType = type.getJavaClass();
		this.nullable = field.getType().isNullable();
		this.originalFieldName = Objects.requireNonNull(originalFieldname); 
		// Settings always start at defaults; callers change them through getSettings, which hands
		// out this same mutable instance.
		this.settings = new FieldSettings();
	}
	
	/**
	 * Expects the class name to have been consumed already by readProjectField before this
	 * constructor runs.
	 */
	protected ProjectField(StreamInput input) throws IOException {
		this.fieldName = input.readString();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends PlannerTypes> c = (Class<? extends PlannerTypes>) Class.forName(input.readString());
			this.plannerType = c;
		}catch (Exception e) {
			// Any failure to load or cast the class name read from the stream surfaces as this
			// exception.
			throw new ElasticsearchException("Unable to load planner type");
		}
		this.nullable = input.readBoolean();
		this.originalFieldName = input.readString();
		this.settings = new FieldSettings(input);
	}
	
	public Field toArrowField(byte arrowType) {
		// The vector kind comes from PlannerTypes.vectorTypeOf, so for example a FloatType field
		// is built on the INT vector kind.
		ArrowFieldType baseType = ArrowFieldType.fromArrowType(arrowType,PlannerTypes.vectorTypeOf(plannerType));
		//Provide the planner type
		Map<String, String> meta = Collections.singletonMap("federate.planner_type", plannerType.getName());
		//nullable, type, no dictionary encoding, metadata map
		FieldType fieldType = new FieldType(isNullable(), baseType,null,meta);
		return new Field(getName(), fieldType,null);
	}
	
	public boolean isNullable() {
		return nullable;
	}
	
	public boolean isKeyField() {
		// Fields of this base class never report as keys; subclasses may override.
		return false;
	}
	
	public static ProjectField readProjectField(StreamInput input) throws IOException {
		//XXX if we add new implementation we need to match the right one
		String clazz = input.readString();
		// Only PhysicalColumn is recognized; any other class name written by writeTo fails here.
		if(PhysicalColumn.class.getName().equals(clazz)) {
			return new PhysicalColumn(input);
		}
		throw new IllegalArgumentException("Unexpected ProjectField implementation: "+clazz);
	}
	
	@Override
	public void writeTo(StreamOutput out) throws IOException {
		//XXX this is a dispatch mechanism to create the proper implementation
		//from the stream
		out.writeString(getClass().getName());
		out.writeString(fieldName);
		out.writeString(plannerType.getName());
		out.writeBoolean(nullable);
		out.writeString(originalFieldName);
		settings.writeTo(out);
	}

	public String getName() {
		return fieldName;
	}
	
	public String getOriginalName() {
		return originalFieldName;
	}
	
	public FieldSettings getSettings() {
		return settings;
	}

	public Class<? extends PlannerTypes> getPlannerType() {
		return plannerType;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing concrete classes keeps fields of different subclasses unequal even with
		// identical values.
		if (o == null || getClass() != o.getClass()) return false;
		ProjectField field = (ProjectField) o;
		return Objects.equals(fieldName, field.fieldName)
				&& Objects.equals(plannerType, field.plannerType)
				&& Objects.equals(nullable, field.nullable)
				&& Objects.equals(originalFieldName, field.originalFieldName)
				&& Objects.equals(settings, field.settings);
	}
	
	@Override
	public int hashCode() {
		int hashcode = getClass().getName().hashCode();
		hashcode = 31 * hashcode + Objects.hash(fieldName,plannerType,nullable,originalFieldName,settings);
		return hashcode;
	}
	
	@Override
	public String toString() {
		return String.format("%s:%s:%s:%s:%s",fieldName,plannerType,nullable,originalFieldName,settings);
	}
}
