/*
 * Records wall-clock millisecond start and end pairs for each planning and execution stage. The
 * record methods are filled in by the planner actions, and the pairs travel over the transport
 * stream and into XContent. Unrecorded stages keep 0 for both ends, so their durations come out as
 * 0. An optional Volcano TookStats travels behind a presence flag and is rendered inside the join
 * selection object. readFrom and writeTo must read and write the fields in the same order, since
 * the stream has no field names.
 */
package io.siren.federate.core.planner.execution;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.planner.TookStats;

import java.io.IOException;
import java.util.Locale;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * isFragment returns true, so toXContent writes its stage objects into whatever object the caller
 * has already opened.
 */
public class PlannerReport implements Writeable, ToXContent {

    /**
     * All times are System.currentTimeMillis values set by the planner actions; 0 means the stage
     * was never recorded.
     */
    private long executionStart;
    private long executionEnd;
    private long plannerStart;
    private long plannerEnd;
    private long parseStart;
    private long parseEnd;
    private long schemaStart;
    private long schemaEnd;
    private long schemaIndexExpansionStart;
    private long schemaIndexExpansionEnd;
    private long schemaIndexRegistryStart;
    private long schemaIndexRegistryEnd;
    private long schemaFieldMappingStart;
    private long schemaFieldMappingEnd;
    private long schemaCalciteStart;
    private long schemaCalciteEnd;
    private long logicalTreeCreationStart;
    private long logicalTreeCreationEnd;
    private long logicalTreeOptimizationStart;
    private long logicalTreeOptimizationEnd;
    private long joinSelectionStart;
    private long joinSelectionEnd;
    /**
     * Null unless setVolcanoReport is called, and then omitted from both the stream payload and
     * the XContent.
     */
    private TookStats volcanoReport;
    private long physicalPlanStart;
    private long physicalPlanEnd;
    private long queryRewritingStart;
    private long queryRewritingEnd;
    private long implementationStart;
    private long implementationEnd;

    /**
     * Supplies the key names inside each stage object. toString lowercases them, so
     * START_IN_MILLIS is written as "start_in_millis".
     */
    public enum TimeField {
        TOOK, TOOK_IN_MILLIS, START_IN_MILLIS, END_IN_MILLIS;

        /**
         * Returns a clone of the constants array, so changes to it do not reach other callers.
         */
        public static TimeField[] copyValues() {
            return values().clone();
        }

        /**
         * Expects the constant's declared upper-case name, not the lowercase toString form. "TOOK"
         * resolves, while "took" makes Enum.valueOf throw IllegalArgumentException.
         */
        public static TimeField fromName(String name) {
            return Enum.valueOf(TimeField.class, name);
        }

        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Object keys used by toXContent, one per stage.
     */
    public static final String EXECUTION_FIELD = "execution";
    public static final String PLANNER_FIELD = "planner";
    public static final String PARSE_FIELD = "parse";
    public static final String SCHEMA_FIELD = "schema";
    public static final String SCHEMA_INDEX_EXPANSION_FIELD = "schema_index_expansion";
    public static final String SCHEMA_FIELD_MAPPING_FIELD = "schema_field_mapping";
    public static final String SCHEMA_INDEX_REGISTRY_FIELD = "schema_index_registry";
    public static final String SCHEMA_CALCITE_SCHEMA_CREATION_FIELD = "schema_calcite_schema_creation";
    public static final String LOGICAL_TREE_CREATION_FIELD = "logical_tree_creation";
    public static final String LOGICAL_TREE_OPTIMIZATION_FIELD = "logical_tree_optimization";
    public static final String JOIN_SELECTION_FIELD = "join_selection";
    public static final String PHYSICAL_PLAN_FIELD = "physical_plan";
    public static final String QUERY_REWRITING_FIELD = "query_rewriting";
    public static final String IMPLEMENTATION_FIELD = "implementation";

    /**
     * All timestamps start at 0 and volcanoReport starts as null.
     */
    public PlannerReport() {

    }

    /**
     * Fills the fields from a stream written by writeTo.
     */
    public PlannerReport(StreamInput input) throws IOException {
        this.readFrom(input);
    }

    @VisibleForTesting
    public TookStats getVolcanoReport() {
        return volcanoReport;
    }

    public void setVolcanoReport(TookStats volcanoReport) {
        this.volcanoReport = volcanoReport;
    }

    /**
     * End minus start; for example, start 1000 and end 1250 give 250. With neither side recorded
     * the result is 0.
     */
    public long getExecutionTime() {
        return executionEnd - executionStart;
    }

    public long getParseTime() {
        return parseEnd - parseStart;
    }

    public long getSchemaTime() {
        return schemaEnd - schemaStart;
    }

    public long getLogicalTreeCreationTime() {
        return logicalTreeCreationEnd - logicalTreeCreationStart;
    }

    public long getLogicalTreeOptimizationTime() {
        return logicalTreeOptimizationEnd - logicalTreeOptimizationStart;
    }

    public long getJoinSelectionTime() {
        return joinSelectionEnd - joinSelectionStart;
    }

    public long getPhysicalPlanTime() {
        return physicalPlanEnd - physicalPlanStart;
    }

    public long getQueryRewritingTime() {
        return queryRewritingEnd - queryRewritingStart;
    }

    public long getImplementationTime() {
        return implementationEnd - implementationStart;
    }

    public void setExecutionStart(long executionStart) {
        this.executionStart = executionStart;
    }

    public void setExecutionEnd(long executionEnd) {
        this.executionEnd = executionEnd;
    }

    /**
     * Covers the whole planSearch span in AbstractPlannerAction. Unlike most record methods it is
     * package-private.
     */
    void recordPlanner(long start, long end) {
        plannerStart = start;
        plannerEnd = end;
    }

    void recordParse(long start, long end) {
        parseStart = start;
        parseEnd = end;
    }

    void recordSchemaIndexExpansion(long start, long end) {
        schemaIndexExpansionStart = start;
        schemaIndexExpansionEnd = end;
    }

    void recordSchemaIndexRegistry(long start, long end) {
        schemaIndexRegistryStart = start;
        schemaIndexRegistryEnd = end;
    }

    void recordSchemaFieldMapping(long start, long end) {
        schemaFieldMappingStart = start;
        schemaFieldMappingEnd = end;
    }

    void recordSchemaCalciteCreation(long start, long end) {
        schemaCalciteStart = start;
        schemaCalciteEnd = end;
    }

    /**
     * The overall schema span, which contains the expansion, registry, field mapping and Calcite
     * sub-spans recorded above.
     */
    public void recordSchema(long start, long end) {
        schemaStart = start;
        schemaEnd = end;
    }

    public void recordLogicalTreeCreation(long start, long end) {
        logicalTreeCreationStart = start;
        logicalTreeCreationEnd = end;
    }

    public void recordLogicalTreeOptimization(long start, long end) {
        logicalTreeOptimizationStart = start;
        logicalTreeOptimizationEnd = end;
    }

    public void recordJoinSelection(long start, long end) {
        joinSelectionStart = start;
        joinSelectionEnd = end;
    }

    public void recordPhysicalPlan(long start, long end) {
        physicalPlanStart = start;
        physicalPlanEnd = end;
    }

    public void recordQueryRewriting(long start, long end) {
        queryRewritingStart = start;
        queryRewritingEnd = end;
    }

    public void recordImplementation(long start, long end) {
        implementationStart = start;
        implementationEnd = end;
    }

    /**
     * Writes one stage object with raw start and end plus took_in_millis. humanReadableField also
     * adds a "took" string when the builder is in human-readable mode. For example, start 1000 and
     * end 1250 give took_in_millis 250 and took "250ms".
     */
    private void writeTimeObject(XContentBuilder builder, String fieldName, long start, long end) throws IOException {
        builder.startObject(fieldName);
        builder.field(TimeField.START_IN_MILLIS.toString(), start);
        builder.field(TimeField.END_IN_MILLIS.toString(), end);
        builder.humanReadableField(TimeField.TOOK_IN_MILLIS.toString(), TimeField.TOOK.toString(),
                new TimeValue(end - start));
        builder.endObject();
    }

    @Override
    public boolean isFragment() {
        return true;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Stages are written in pipeline order: schema sub-stages come before the overall schema
        // object, and execution comes first.
        writeTimeObject(builder, EXECUTION_FIELD, executionStart, executionEnd);
        writeTimeObject(builder, PLANNER_FIELD, plannerStart, plannerEnd);
        writeTimeObject(builder, PARSE_FIELD, parseStart, parseEnd);
        writeTimeObject(builder, SCHEMA_INDEX_EXPANSION_FIELD, schemaIndexExpansionStart,
                schemaIndexExpansionEnd);
        writeTimeObject(builder, SCHEMA_FIELD_MAPPING_FIELD, schemaFieldMappingStart, schemaFieldMappingEnd);
        writeTimeObject(builder, SCHEMA_INDEX_REGISTRY_FIELD, schemaIndexRegistryStart,
                schemaIndexRegistryEnd);
        writeTimeObject(builder, SCHEMA_CALCITE_SCHEMA_CREATION_FIELD, schemaCalciteStart,
                schemaCalciteEnd);
        writeTimeObject(builder, SCHEMA_FIELD, schemaStart, schemaEnd);
        writeTimeObject(builder, LOGICAL_TREE_CREATION_FIELD, logicalTreeCreationStart,
                logicalTreeCreationEnd);
        writeTimeObject(builder, LOGICAL_TREE_OPTIMIZATION_FIELD, logicalTreeOptimizationStart,
                logicalTreeOptimizationEnd);
        // Written inline instead of through writeTimeObject, so the Volcano stats can go inside
        // the join selection object before it is closed.
        builder.startObject(JOIN_SELECTION_FIELD);
        builder.field(TimeField.START_IN_MILLIS.toString(), joinSelectionStart);
        builder.field(TimeField.END_IN_MILLIS.toString(), joinSelectionEnd);
        builder.humanReadableField(TimeField.TOOK_IN_MILLIS.toString(), TimeField.TOOK.toString(),
                new TimeValue(joinSelectionEnd - joinSelectionStart));
        if (volcanoReport != null) {
            // The TookStats fields land inside join_selection, next to its start, end and took
            // entries.
            volcanoReport.toXContent(builder, params);
        }
        builder.endObject();
        writeTimeObject(builder, PHYSICAL_PLAN_FIELD, physicalPlanStart, physicalPlanEnd);
        writeTimeObject(builder, QUERY_REWRITING_FIELD, queryRewritingStart, queryRewritingEnd);
        writeTimeObject(builder, IMPLEMENTATION_FIELD, implementationStart, implementationEnd);
        return builder;
    }

    /**
     * Must read in exactly the order writeTo writes, including the index registry and field
     * mapping pair and the Volcano flag between join selection and physical plan. Any mismatch
     * shifts every later value.
     */
    public void readFrom(StreamInput in) throws IOException {
        this.executionStart = in.readLong();
        this.executionEnd = in.readLong();
        this.plannerStart = in.readLong();
        this.plannerEnd = in.readLong();
        this.parseStart = in.readLong();
        this.parseEnd = in.readLong();
        this.schemaStart = in.readLong();
        this.schemaEnd = in.readLong();
        this.schemaIndexExpansionStart = in.readLong();
        this.schemaIndexExpansionEnd = in.readLong();
        this.schemaFieldMappingStart = in.readLong();
        this.schemaFieldMappingEnd = in.readLong();
        this.schemaIndexRegistryStart = in.readLong();
        this.schemaIndexRegistryEnd = in.readLong();
        this.schemaCalciteStart = in.readLong();
        this.schemaCalciteEnd = in.readLong();
        this.logicalTreeCreationStart = in.readLong();
        this.logicalTreeCreationEnd = in.readLong();
        this.logicalTreeOptimizationStart = in.readLong();
        this.logicalTreeOptimizationEnd = in.readLong();
        this.joinSelectionStart = in.readLong();
        this.joinSelectionEnd = in.readLong();
        // Cleared first so that an instance read twice does not keep a stale Volcano report when
        // the incoming flag is false.
        volcanoReport = null;
        if (in.readBoolean()) {
            volcanoReport = new TookStats(in);
        }
        this.physicalPlanStart = in.readLong();
        this.physicalPlanEnd = in.readLong();
        this.queryRewritingStart = in.readLong();
        this.queryRewritingEnd = in.readLong();
        this.implementationStart = in.readLong();
        this.implementationEnd = in.readLong();

    }

    /**
     * Same order as readFrom. Every value is written as a raw long, with no version check.
     */
    @Override
    public void writeTo(StreamOutput out) throws IOException {

        out.writeLong(this.executionStart);
        out.writeLong(this.executionEnd);
        out.writeLong(this.plannerStart);
        out.writeLong(this.plannerEnd);
        out.writeLong(this.parseStart);
        out.writeLong(this.parseEnd);
        out.writeLong(this.schemaStart);
        out.writeLong(this.schemaEnd);
        out.writeLong(this.schemaIndexExpansionStart);
        out.writeLong(this.schemaIndexExpansionEnd);
        out.writeLong(this.schemaFieldMappingStart);
        out.writeLong(this.schemaFieldMappingEnd);
        out.writeLong(this.schemaIndexRegistryStart);
        out.writeLong(this.schemaIndexRegistryEnd);
        out.writeLong(this.schemaCalciteStart);
        out.writeLong(this.schemaCalciteEnd);
        out.writeLong(this.logicalTreeCreationStart);
        out.writeLong(this.logicalTreeCreationEnd);
        out.writeLong(this.logicalTreeOptimizationStart);
        out.writeLong(this.logicalTreeOptimizationEnd);
        out.writeLong(this.joinSelectionStart);
        out.writeLong(this.joinSelectionEnd);
        // The boolean tells readFrom whether TookStats bytes follow.
        if (volcanoReport == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            volcanoReport.writeTo(out);
        }
        out.writeLong(this.physicalPlanStart);
        out.writeLong(this.physicalPlanEnd);
        out.writeLong(this.queryRewritingStart);
        out.writeLong(this.queryRewritingEnd);
        out.writeLong(this.implementationStart);
        out.writeLong(this.implementationEnd);

    }

}
