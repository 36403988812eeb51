/*
 * Defines an action that reads inputs from the source record and/or the record being built and
 * writes one output property, plus a factory that picks the implementation from a configuration.
 * The factory checks the function name and output, splits the inputs into source and target lists,
 * and records the source property names in the caller's managed set.
 */
package io.siren.federate.connector.ingestion.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

interface TransformAction {

    static TransformAction createAction(TransformConfiguration transformConfiguration, Set<String> managedSourceProperties) {
        Objects.requireNonNull(transformConfiguration, "The transform configuration is null.");
        List<InputPair> sourceList = new ArrayList<>();
        List<InputPair> targetList = new ArrayList<>();

        TransformFunction transformFunction = TransformFunction.forName(transformConfiguration.getFunctionName());
        if (transformFunction == null) {
            throw new IllegalArgumentException("Unknown function: " + transformConfiguration.getFunctionName());
        }
        String output = transformConfiguration.getOutput();
        if (StringUtils.isBlank(output)) {
            throw new IllegalArgumentException("The output parameter is missing.");
        }

        InputPair.partitionByType(transformConfiguration.getInputPairs(), sourceList, targetList);
        // Each source input name goes into the caller's set, which ManagedRecordTransform later
        // uses to leave that property out of the copied ones.
        sourceList.forEach(sourceProperty -> managedSourceProperties.add(sourceProperty.getValue()));

        int sourceListSize = sourceList.size();
        int targetListSize = targetList.size();
        // we must use the multi-value transform action
        if (sourceListSize + targetListSize > 1) {
            return new MultiInputTransform(sourceList, targetList, transformFunction, transformConfiguration.getOutput());
        }
        if (sourceListSize == 1) {
            return new ValueTransform.SourceValueTransform(sourceList.get(0), transformFunction, transformConfiguration.getOutput());
        }
        if (targetListSize == 1) {
            return new ValueTransform.TargetValueTransform(targetList.get(0), transformFunction, transformConfiguration.getOutput());
        }
        throw new IllegalArgumentException("The input list is empty.");
    }

    void apply(Map<String, Object> from, Map<String, Object> to);

    /**
     * True when the action reads from the record being built; CompositeTransformAction uses this
     * to run such actions last.
     */
    boolean hasTargets();

    /**
     * Holds the function and output key shared by the single-input and multi-input actions.
     */
    abstract class AbstractTransformAction implements TransformAction {
        final TransformFunction function;
        protected final String outputKey;

        AbstractTransformAction(TransformFunction transformFunction, String output) {
            this.function = transformFunction;
            this.outputKey = output;
        }
    }
}
