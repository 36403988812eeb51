/*
 * Registry of schema-phase timers. Each timer is fetched by a named accessor that creates it on
 * first use, with the matching key as its name. PlannerReport nests these timers under one object,
 * and only timers that have been accessed appear in that output. Every accessor returns the same
 * timer on later calls, so a stage can be started and ended through separate calls.
 */
package io.siren.federate.core.planner.job.report;

public class SchemaReport extends ReportRegistry<StageTimer> {

    /**
     * These keys become the JSON object names of the timers when written out.
     */
    public static final String SCHEMA_KEY = "schema";
    public static final String INDEX_EXPANSION_KEY = "schema_index_expansion";
    public static final String INDEX_PREFILTER_KEY = "schema_index_prefilter";
    public static final String ALIAS_FILTER_EXPANSION_KEY = "schema_alias_filter_expansion";
    public static final String INDEX_REGISTRY_KEY = "schema_index_registry";
    public static final String FIELD_METADATA_KEY = "schema_field_metadata";
    public static final String CALCITE_SCHEMA_CREATION_KEY = "schema_calcite_schema_creation";

    public SchemaReport() {}

    public StageTimer schema() {
        return getOrCreate(SCHEMA_KEY, StageTimer::new);
    }

    public StageTimer indexExpansion() {
        return getOrCreate(INDEX_EXPANSION_KEY, StageTimer::new);
    }

    public StageTimer indexPrefilter() {
        return getOrCreate(INDEX_PREFILTER_KEY, StageTimer::new);
    }

    public StageTimer aliasFilterExpansion() {
        return getOrCreate(ALIAS_FILTER_EXPANSION_KEY, StageTimer::new);
    }

    public StageTimer indexRegistry() {
        return getOrCreate(INDEX_REGISTRY_KEY, StageTimer::new);
    }

    public StageTimer fieldMetadata() {
        return getOrCreate(FIELD_METADATA_KEY, StageTimer::new);
    }

    public StageTimer calciteSchemaCreation() {
        return getOrCreate(CALCITE_SCHEMA_CREATION_KEY, StageTimer::new);
    }

}
