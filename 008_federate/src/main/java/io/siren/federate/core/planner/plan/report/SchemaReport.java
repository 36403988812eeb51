/*
 * Stopwatches for the steps of schema registration, one per key constant, each made through
 * getOrCompute on its first call and reused afterwards. PlannerReport writes them inside its
 * "schema_registration" object, and only stopwatches already requested appear in that output.
 */
package io.siren.federate.core.planner.plan.report;

import io.siren.federate.core.util.Stopwatch;

public class SchemaReport extends ReportRegistry<Stopwatch> {
    public static final String SCHEMA_KEY = "schema";
    public static final String SCHEMA_INDEX_EXPANSION_KEY = "schema_index_expansion";
    public static final String SCHEMA_INDEX_PREFILTER_KEY = "schema_index_prefilter";
    public static final String SCHEMA_ALIAS_FILTER_EXPANSION_KEY = "schema_alias_filter_expansion";
    public static final String SCHEMA_INDEX_REGISTRY_KEY = "schema_index_registry";
    public static final String SCHEMA_FIELD_METADATA_KEY = "schema_field_metadata";
    public static final String SCHEMA_CALCITE_SCHEMA_CREATION_KEY = "schema_calcite_schema_creation";

    /**
     * The key is handed to the Stopwatch constructor; a second call returns the Stopwatch made by
     * the first rather than a new one, and the same holds for every accessor below.
     */
    public Stopwatch schema() {
        return getOrCompute(SCHEMA_KEY, k -> new Stopwatch(k));
    }

    public Stopwatch indexExpansion() {
        return getOrCompute(SCHEMA_INDEX_EXPANSION_KEY, k -> new Stopwatch(k));
    }

    public Stopwatch indexPrefilter() {
        return getOrCompute(SCHEMA_INDEX_PREFILTER_KEY, k -> new Stopwatch(k));
    }

    public Stopwatch aliasFilterExpansion() {
        return getOrCompute(SCHEMA_ALIAS_FILTER_EXPANSION_KEY, k -> new Stopwatch(k));
    }

    public Stopwatch indexRegistry() {
        return getOrCompute(SCHEMA_INDEX_REGISTRY_KEY, k -> new Stopwatch(k));
    }

    public Stopwatch fieldMetadata() {
        return getOrCompute(SCHEMA_FIELD_METADATA_KEY, k -> new Stopwatch(k));
    }

    public Stopwatch calciteSchemaCreation() {
        return getOrCompute(SCHEMA_CALCITE_SCHEMA_CREATION_KEY, k -> new Stopwatch(k));
    }

}
