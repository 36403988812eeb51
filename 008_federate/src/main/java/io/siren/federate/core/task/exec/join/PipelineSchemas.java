package io.siren.federate.core.task.exec.join;

import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.planner.physical.ProjectField;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.arrow.vector.types.pojo.Field;

/**
 * The schemas of the pipelines of a task.
 */
public final class PipelineSchemas {

    /**
     * The type id of the plain values vectors that the taps write.
     */
    private static final byte PLAIN_VALUES = 1;

    private PipelineSchemas() {
    }

    /**
     * The schema of the batches that a tap emits: one column a projected field, in the order of
     * the fields. The key columns are those of the fields marked as keys.
     */
    public static final class TapSchema {

        private final TapField[] fields;
        private final Schema outputSchema;

        private TapSchema(TapField[] fields) {
            this.fields = fields;
            this.outputSchema = new Schema(() -> Arrays.stream(fields).map(TapField::getField).iterator());
        }

        public static TapSchema of(ProjectField[] fields) {
            return new TapSchema(Arrays.stream(fields).map(TapField::new).toArray(TapField[]::new));
        }

        public Schema getOutputSchema() {
            return outputSchema;
        }

        public TapField[] getFields() {
            return fields;
        }

        public TapField get(int index) {
            return fields[index];
        }

        public int size() {
            return fields.length;
        }

        public int[] getKeyOffsets() {
            return IntStream.range(0, fields.length).filter(i -> fields[i].getSourceField().getSettings().isKey()).toArray();
        }
    }

    /**
     * A column of a tap: the projected field it holds and the Arrow field of its vector.
     */
    public static final class TapField {

        private final ProjectField sourceField;
        private final Field field;

        TapField(ProjectField sourceField) {
            this.sourceField = sourceField;
            this.field = sourceField.toArrowField(PLAIN_VALUES);
        }

        public ProjectField getSourceField() {
            return sourceField;
        }

        public Field getField() {
            return field;
        }

        /**
         * The name of the field in the index.
         */
        public String getFieldName() {
            return sourceField.getOriginalName();
        }
    }
}
