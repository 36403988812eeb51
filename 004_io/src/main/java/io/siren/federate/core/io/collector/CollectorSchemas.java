/*
 * Builds Arrow schemas for collected fields and answers lookups on them. createSchema maps each
 * planner field to an Arrow field whose type is a run-length or plain values vector, chosen by
 * collector manager class and field name, and stores the planner class name in the field metadata.
 * Checksums from planner fields and from a built schema use the same formula, so one can be
 * checked against the other. Vectors and type tags come from a field's FederateType.
 */
package io.siren.federate.core.io.collector;

import io.siren.federate.core.io.tuple.collector.partitioned.PartitionedCollectorManager;
import io.siren.federate.core.io.tuple.collector.plain.PlainCollectorManager;
import io.siren.federate.core.io.tuple.collector.segmented.SegmentedCollectorManager;
import io.siren.federate.core.io.vector.ArrowVector;
import io.siren.federate.core.io.vector.FederateType;
import io.siren.federate.core.io.vector.PlainValuesVector;
import io.siren.federate.core.io.vector.RunLengthValuesVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.planner.rel.FieldAccessor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;

/**
 * Helper class to build the arrow schema and vectors of the collected fields.
 * The arrow type of a field depends on the collector manager type and on the field name.
 */
public class CollectorSchemas {

	/**
	 * Metadata key under which each field records its planner class name.
	 */
	public static final String PLANNER_TYPE_META_KEY = "federate.planner_type";

	private CollectorSchemas() {
	}

	/**
	 * Classes are compared with ==, so a subclass of these managers matches no branch and throws.
	 * For example, a partitioned manager gets run-length for "_shard_id" only, while a segmented
	 * manager also gets it for "_segment_id".
	 */
	private static ArrowType createArrowType(Class<? extends TupleCollectorManager> clazz, String fieldName, VectorType vectorType) {
		// if collector manager's type is Partitioned Collector Manager
		if (clazz == PartitionedCollectorManager.class) {
			switch (fieldName) {
				case "_shard_id":
					return new RunLengthValuesVector(vectorType);
				default:
					return new PlainValuesVector(vectorType);
			}
		}
		//if Segmented Collector Manager
		if (clazz == SegmentedCollectorManager.class) {
			switch (fieldName) {
				case "_shard_id":
				case "_segment_id":
					return new RunLengthValuesVector(vectorType);
				default:
					return new PlainValuesVector(vectorType);
			}
		}
		//for plain
		if (clazz == PlainCollectorManager.class) {
			return new PlainValuesVector(vectorType);
		}
		throw new IllegalArgumentException(String.format("Unable to get ArrowType for %s collector and field %s", clazz, fieldName));
	}

	public static Schema createSchema(Class<? extends TupleCollectorManager> clazz, FieldAccessor... fields) {
		return new Schema(() -> Arrays.stream(fields)
			.map(field -> {
				ArrowType type = createArrowType(clazz, field.getName(), field.getVectorType());
				Map<String, String> meta = Collections.singletonMap(PLANNER_TYPE_META_KEY, field.getPlannerClass().getName());
				// Nullability comes from the planner field, and no dictionary encoding is set.
				FieldType fieldType = new FieldType(field.isNullable(), type, null, meta);
				return new Field(field.getName(), fieldType, null);
			})
			.iterator());
	}

	/**
	 * Linear scan that returns the first field with the name, or -1 if none has it.
	 */
	public static int indexOfField(Schema schema, String name) {
		List<Field> fields = schema.getFields();
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public static int indexOfPlannerField(FieldAccessor[] fields, String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * check field checksum valid
	 */
	public static boolean isChecksumValid(FieldAccessor[] fields, int checksum) {
		// Starts at 1 and folds in each field's name hash and vector type ordinal with multiplier
		// 31, so field order matters and overflow simply wraps; an empty array gives 1.
		int fieldsChecksum = 1;
		for (FieldAccessor field : fields) {
			fieldsChecksum = 31 * fieldsChecksum + field.getName().hashCode();
			fieldsChecksum = 31 * fieldsChecksum + field.getVectorType().ordinal();
		}
		return fieldsChecksum == checksum;
	}

	public static int computeSchemaChecksum(Schema schema) {
		int result = 1;
		for (Field field : schema.getFields()) {
			// Assumes every field type is a FederateType; any other type fails this cast with a
			// ClassCastException.
			VectorType type = ((FederateType)field.getType()).getVectorType();
			result = 31 * result + field.getName().hashCode();
			result = 31 * result + type.ordinal();
		}
		return result;
	}

	public static ArrowVector createVector(Field field, BufferAllocator allocator) {
		if(field.getType() instanceof FederateType) {
			FederateType baseType = (FederateType) field.getType();
			return baseType.createVector(field.getName(), field.getFieldType(), allocator);
		}
		else throw new IllegalArgumentException("Unknown field type: " + field);
	}

	/**
	 * get data type tag of a field
	 */
	public static int getFieldTypeTag(Field field) {
		// Returns 1 for non-nullable short, int or long fields, 2 for nullable ones and 3 for
		// binary; any other vector type or non-Federate type throws.
		if(field.getType() instanceof FederateType) {
			FederateType baseType = (FederateType) field.getType();
			switch (baseType.getVectorType()) {
				case SHORT:
				case INT:
				case LONG:
					return field.isNullable() ? 2 : 1;
				case BINARY:
					return 3;
				default:
					break;
			}
		}
		throw new IllegalArgumentException("Unknown field type: " + field);
	}
}
