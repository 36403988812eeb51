package io.siren.federate.connector.ingestion.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Transform function definition.
 * The built-in transform functions are stateless.
 */
public interface TransformFunction {

    /**
     * Built-in transform functions definition.
     */
    enum BuiltInTransformFunction implements TransformFunction {

        /**
         * Copies the value from the source to the target.
         */
        DEFAULT_COPY(null) {
            @Override
            public Object applyToInputs(LinkedHashMap<String, Object> inputMap) {
                throw new IllegalArgumentException("The default copy function does not support multiple inputs.");
            }

            /**
             * For a copy, the output value is the same object as the input.
             */
            @Override
            public Object applyToValue(Object input) {
                return input;
            }
        },
        /**
         * Joins the two input values, parsed as doubles, into a comma-separated string.
         */
        GEO_POINT("geo_point") {
            @Override
            public Object applyToInputs(final LinkedHashMap<String, Object> inputMap) {
                Objects.requireNonNull(inputMap, "The input is missing.");
                // Exactly two entries are required. Null inputs are dropped before this call, so a
                // document missing either field fails here.
                if (inputMap.size() != 2) {
                    throw new IllegalArgumentException("The input should contains two source fields. "
                            + inputMap.size() + " source(s) fields has been provided.");
                }
                // Values are taken in map insertion order, which is declaration order: the first
                // becomes the part before the comma.
                final Iterator<Object> iterator = inputMap.values().iterator();
                final StringBuilder sb = new StringBuilder();
                // Each value is reparsed and printed as a double, so inputs "45" and "-7.5" give
                // "45.0,-7.5". A non-numeric value throws NumberFormatException.
                sb.append(Double.parseDouble(iterator.next().toString()));
                sb.append(',');
                sb.append(Double.parseDouble(iterator.next().toString()));
                return sb.toString();
            }

            @Override
            public Object applyToValue(final Object input) {
                throw new IllegalArgumentException("The geo_point function requires two input fields.");
            }
        },
        /**
         * Splits a value on commas; a value with a single token is returned unchanged.
         */
        SPLIT("split") {
            @Override
            public Object applyToInputs(final LinkedHashMap<String, Object> inputMap) {
                throw new IllegalArgumentException("The split function does not support multiple inputs.");
            }

            @Override
            public Object applyToValue(final Object input) {
                // Adjacent commas count as one separator and empty tokens are dropped: "a,,b"
                // gives [a, b], and "" gives an empty list.
                final String[] tokens = StringUtils.split(input.toString(), ',');
                if (tokens.length == 1) {
                    // A single token returns the original object rather than its string form.
                    return input;
                }
                final List<String> list = new ArrayList<>();
                Collections.addAll(list, tokens);
                return list;
            }
        };

        /**
         * Map that holds all transform fuctions.
         */
        private static final Map<String, TransformFunction> FUNCTIONS_BY_LABEL;

        static {
            // Labels are lowercased with Locale.US here and in TransformFunction.forName, so
            // lookup ignores case whatever the default locale. DEFAULT_COPY has a null label and
            // is left out.
            final Map<String, TransformFunction> map = new HashMap<>();
            for (final BuiltInTransformFunction function : BuiltInTransformFunction.allFunctions()) {
                if (function.label != null) {
                    map.put(function.label.toLowerCase(Locale.US), function);
                }
            }
            FUNCTIONS_BY_LABEL = map;
        }

        /**
         * @return the list of the built-in function.
         */
        @SuppressWarnings("PMD.MethodReturnsInternalArray")
        public static BuiltInTransformFunction[] allFunctions() {
            return BuiltInTransformFunction.values().clone();
        }

        /**
         * Retreives the function by its name.
         *
         * @param name the name.
         * @return the built in function.
         */
        public static BuiltInTransformFunction forName(final String name) {
            // This matches the enum constant name, such as "GEO_POINT", and not the label. An
            // unknown name throws IllegalArgumentException.
            return Enum.valueOf(BuiltInTransformFunction.class, name);
        }

        private final String label;

        BuiltInTransformFunction(final String label) {
            this.label = label;
        }

        /**
         * @return the label name of the function.
         */
        public String getLabel() {
            return this.label;
        }

    }

    /**
     * Applies the transform function to multiple inputs.
     *
     * @param inputMap the map of inputs, with their names and their values.
     * @return the result of the function.
     */
    Object applyToInputs(LinkedHashMap<String, Object> inputMap);

    /**
     * Applies the transform function to single input value.
     *
     * @param input the imput value.
     * @return the transformed value.
     */
    Object applyToValue(Object input);


    /**
     * Resolves the function instance by its name.
     *
     * @param functionName the function name.
     * @return the transform function instance.
     */
    static TransformFunction forName(final String functionName) {
        // A null or empty name selects DEFAULT_COPY. That is the only way to reach it, because its
        // label is not in the map.
        if (StringUtils.isEmpty(functionName)) {
            return BuiltInTransformFunction.DEFAULT_COPY;
        }
        // An unknown label returns null and not an exception, so callers must check for it.
        return BuiltInTransformFunction.FUNCTIONS_BY_LABEL.get(functionName.toLowerCase(Locale.US));
    }

}
