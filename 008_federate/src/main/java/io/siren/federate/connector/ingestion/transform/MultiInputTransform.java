/*
 * Applies one function to several inputs, taken partly from the source record and partly from the
 * record being built, and writes the result under the output key. The inputs are gathered into an
 * ordered map, source inputs first and then target ones, and that map is handed to the function.
 */
package io.siren.federate.connector.ingestion.transform;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MultiInputTransform extends TransformAction.AbstractTransformAction {
    private final List<InputPair> sourceInputs;
    private final List<InputPair> targetInputs;

    MultiInputTransform(List<InputPair> sourceList, List<InputPair> targetList, TransformFunction transformFunction, String output) {
        super(transformFunction, output);
        this.targetInputs = targetList;
        this.sourceInputs = sourceList;
    }

    /**
     * Copies only the named properties that are present with a non-null value, so missing inputs
     * are absent from the map rather than null. A target input with the same name as a source
     * input overwrites it.
     */
    private static void copyInputs(List<InputPair> inputPairList, Map<String, Object> input, Map<String, Object> inputValues) {
        inputPairList
            .forEach(inputPair -> {
                    Object inputValue = input.get(inputPair.getValue());
                    if (inputValue != null) {
                        inputValues.put(inputPair.getValue(), inputValue);
                    }
            });
    }

    @Override
    public void apply(Map<String, Object> from, Map<String, Object> to) {
        LinkedHashMap<String, Object> inputValues = new LinkedHashMap<>();
        copyInputs(sourceInputs, from, inputValues);
        copyInputs(targetInputs, to, inputValues);

        Object outputValue = function.applyToInputs(inputValues);
        // A null result leaves any existing value under the output key untouched.
        if (outputValue != null) {
            to.put(this.outputKey, outputValue);
        }
    }

    @Override
    public boolean hasTargets() {
        return !targetInputs.isEmpty();
    }

}
