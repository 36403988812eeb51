/*
 * Times the steps of schema registration, each under a fixed key such as schema_index_expansion.
 * Each getter creates its timer on the first call and returns that same timer afterwards.
 * PlannerReport writes these timers inside its schema_registration object.
 */
package io.siren.federate.core.planner.aqp.report;

import io.siren.federate.core.support.TimeReport;

public class SchemaReport extends ReportRegistry<TimeReport> {

    public static final String SCHEMA = "schema";
    public static final String SCHEMA_INDEX_EXPANSION = "schema_index_expansion";
    public static final String SCHEMA_INDEX_PREFILTER = "schema_index_prefilter";
    public static final String SCHEMA_ALIAS_FILTER_EXPANSION = "schema_alias_filter_expansion";
    public static final String SCHEMA_INDEX_REGISTRY = "schema_index_registry";
    public static final String SCHEMA_FIELD_METADATA = "schema_field_metadata";
    public static final String SCHEMA_CALCITE_SCHEMA_CREATION = "schema_calcite_schema_creation";

    public TimeReport getSchema() {
        // Repeated calls return the same TimeReport, so every caller records into one timer per
        // step.
        return getOrCreate(SCHEMA, TimeReport::new);
    }

    public TimeReport getIndexExpansion() {
        return getOrCreate(SCHEMA_INDEX_EXPANSION, TimeReport::new);
    }

    public TimeReport getIndexPrefilter() {
        return getOrCreate(SCHEMA_INDEX_PREFILTER, TimeReport::new);
    }

    public TimeReport getAliasFilterExpansion() {
        return getOrCreate(SCHEMA_ALIAS_FILTER_EXPANSION, TimeReport::new);
    }

    public TimeReport getIndexRegistry() {
        return getOrCreate(SCHEMA_INDEX_REGISTRY, TimeReport::new);
    }

    public TimeReport getFieldMetadata() {
        return getOrCreate(SCHEMA_FIELD_METADATA, TimeReport::new);
    }

    public TimeReport getCalciteSchemaCreation() {
        return getOrCreate(SCHEMA_CALCITE_SCHEMA_CREATION, TimeReport::new);
    }

}
