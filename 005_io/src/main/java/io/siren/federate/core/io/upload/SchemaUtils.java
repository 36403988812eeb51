/*
 * Builds Arrow schemas for collector managers and looks fields up in them. buildSchema turns
 * projected fields into Arrow fields whose extension type depends on the manager class and the
 * field name. It also records each field's planner type name in the field metadata. getFieldCode
 * later maps such a field back to a small integer code from its vector type and nullability.
 */
package io.siren.federate.core.io.upload;

import io.siren.federate.core.io.collector.broadcast.BroadcastTupleCollectorManager;
import io.siren.federate.core.io.collector.hash.HashPartitionerTupleCollectorManager;
import io.siren.federate.core.io.partition.HashPartitioner;
import io.siren.federate.core.io.rowset.VectorFactory;
import io.siren.federate.core.io.vector.IdValuesType;
import io.siren.federate.core.io.vector.PlainValuesType;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorExtensionType;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.planner.types.PlannerType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;

public class SchemaUtils {

    public static final String PLANNER_TYPE_KEY = "federate.planner_type";

    private SchemaUtils() {
    }

    private static ArrowType toArrowType(Class<? extends TupleCollectorManager> managerClass,
                                         String fieldName,
                                         VectorType vectorType) {
        // Classes are compared with ==, so a subclass of one of these managers matches no branch
        // and ends in the IllegalArgumentException. For example, the hash collector manager gives
        // "_shard_id" an IdValuesType, while every other name, including "_segment_id", gets a
        // PlainValuesType.
        if (managerClass == HashPartitionerTupleCollectorManager.class) {
            switch (fieldName) {
                case "_shard_id":
                    return new IdValuesType(vectorType);
                default:
                    return new PlainValuesType(vectorType);
            }
        } else if (managerClass == HashPartitioner.class) {
            switch (fieldName) {
                case "_shard_id":
                case "_segment_id":
                    return new IdValuesType(vectorType);
                default:
                    return new PlainValuesType(vectorType);
            }
        } else if (managerClass == BroadcastTupleCollectorManager.class) {
            return new PlainValuesType(vectorType);
        }
        throw new IllegalArgumentException(String.format("Unable to get ArrowType for %s collector and field %s",
                managerClass, fieldName));
    }

    public static Schema buildSchema(final Class<? extends TupleCollectorManager> managerClass,
                                     ProjectField... fields) {

        // The schema gets an Iterable that streams the fields and maps each one in array order;
        // the name comes from getName2 and nullability from isNullable2.
        return new Schema(() -> Arrays.stream(fields)
                .map(field -> {

                    ArrowType type = SchemaUtils.toArrowType(managerClass, field.getName2(), PlannerType.toVectorType(field.getPlannerType()));

                    // Stores the planner type name under PLANNER_TYPE_KEY, so the planner type is
                    // carried in the Arrow field metadata.
                    Map<String, String> meta = Collections.singletonMap(PLANNER_TYPE_KEY, field.getPlannerType().getName());

                    // The null arguments mean no dictionary encoding here and no child fields
                    // below.
                    FieldType fieldType = new FieldType(field.isNullable2(), type, null, meta);
                    return new Field(field.getName2(), fieldType, null);
                })
                .iterator());
    }

    /**
     * Linear scan that returns the first field with that name, so duplicates resolve to the lowest
     * index, and -1 when none matches. For names [a, b, a], "a" gives 0 and "c" gives -1.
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

    public static int indexOfField(ProjectField[] fields, String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName2().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public static ValueVector createVector(Field field, BufferAllocator allocator) {
        return VectorFactory.create(field, allocator);
    }

    /**
     * Only VectorExtensionType fields have a code. Non-nullable SHORT, INT or LONG give 1,
     * nullable ones give 2, and BINARY gives 3 whatever its nullability. Any other vector type
     * leaves the switch and throws, like a non-extension type.
     */
    public static int getFieldCode(Field field) {
        if(field.getType() instanceof VectorExtensionType) {
            VectorExtensionType baseType = (VectorExtensionType) field.getType();
            switch (baseType.getVectorType()) {
                case SHORT:
                case INT:
                case LONG:
                    if (field.isNullable()) {
                        return 2;
                    } else {
                        return 1;
                    }
                case BINARY:
                    return 3;
            }
        }
        throw new IllegalArgumentException("Unknown field type: " + field);
    }
}
