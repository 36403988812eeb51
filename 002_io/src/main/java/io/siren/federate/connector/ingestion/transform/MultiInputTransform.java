package io.siren.federate.connector.ingestion.transform;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Transfor function with mulitple inputs.
 */
final class MultiInputTransform extends Transforms.Transform {

    private final List<InputPair> sourceFields;
    private final List<InputPair> targetFields;

    /**
     * Constructs a new instance of a function with multiple source inputs and one output.
     *
     * @param sourceList the list of input in the source document.
     * @param targetList the list of input in the output document (first document).
     * @param transformFunction the function to apply to the inputs. The inputs are first collected in the same order
     *      as they has been declared in the transform function configuration.
     * @param output the field where to stored the resulting value.
     */
    MultiInputTransform(final List<InputPair> sourceList, final List<InputPair> targetList,
                        final TransformFunction transformFunction, final String output) {
        super(transformFunction, output);
        this.targetFields = targetList;
        this.sourceFields = sourceList;
    }

    /**
     * Inputs whose value is null or absent are skipped, so the map can end up with fewer entries
     * than declared inputs. Entries are keyed by field name, so a name listed twice keeps only one
     * entry.
     */
    private static void copyInputs(final List<InputPair> inputPairList,
                                   Map<String, Object> input, final Map<String, Object> inputValues) {
        inputPairList.forEach(inputPair -> {
            final Object inputValue = input.get(inputPair.getField());
            if (inputValue != null) {
                inputValues.put(inputPair.getField(), inputValue);
            }
        });
    }

    @Override
    public void transform(final Map<String, Object> source, final Map<String, Object> target) {
        // Extract all inputs in a specific order.
        final LinkedHashMap<String, Object> inputValues = new LinkedHashMap<>();

        // Make sure that the inputs are bing collected in the order of their declaratin in the mapping
        // definition.
        // e.g. "geoPoint": { "input": ["df1.lat", "df2.lon"], "transform": "geo_point", "output": "geoPoint" }
        // will produce lat,lng".
        copyInputs(sourceFields, source, inputValues);
        // Target inputs go in after source inputs. If a target field has the same name as a source
        // field, its value replaces the source value but keeps the first position.
        copyInputs(targetFields, target, inputValues);
        // A null result leaves the target unchanged, and any earlier value under the output field
        // stays.
        final Object outputValue = this.transformFunction.applyToInputs(inputValues);
        if (outputValue != null) {
            target.put(output, outputValue);
        }
    }

    @Override
    public boolean isInPlace() {
        // The transform counts as in place as soon as any input is read from the target document.
        return !targetFields.isEmpty();
    }
}
