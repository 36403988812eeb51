/*
 * Keeps, for one plan request, the start and end of each phase as the long values passed in, which
 * PlannerService takes from System.nanoTime. It can also hold Volcano timing stats. The planner
 * fills it through the set and record methods, and the getters turn each pair into a duration in
 * nanoseconds. toXContent renders every phase as an object with its start, end and took in
 * milliseconds. writeTo and readFrom move the same values over a transport stream in one fixed
 * order.
 */
package io.siren.federate.core.planner;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Locale;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class PlanningReport
        implements Writeable, ToXContent {

    /**
     * Every pair defaults to 0, so a phase that was never recorded reports a duration of 0 and a
     * start and end of 0.
     */
    private long executionStart;
    private long executionEnd;

    private long parseStart;
    private long parseEnd;

    private long schemaStart;
    private long schemaEnd;

    private long logicalCreationStart;
    private long logicalCreationEnd;

    private long logicalOptimizationStart;
    private long logicalOptimizationEnd;

    private long joinSelectionStart;
    private long joinSelectionEnd;

    /**
     * Null unless setVolcanoReport was called. It is serialized and rendered only when present.
     */
    private TimingStats volcanoReport;

    private long physicalPlanStart;
    private long physicalPlanEnd;

    private long rewritingStart;
    private long rewritingEnd;

    private long implementationStart;
    private long implementationEnd;

    /**
     * Object names under which toXContent writes each phase.
     */
    public static final String EXECUTION = "execution";
    public static final String PARSE = "parse";
    public static final String SCHEMA = "schema";
    public static final String LOGICAL_TREE_CREATION = "logical_tree_creation";
    public static final String LOGICAL_TREE_OPTIMIZATION = "logical_tree_optimization";
    public static final String JOIN_SELECTION = "join_selection";
    public static final String PHYSICAL_PLAN = "physical_plan";
    public static final String QUERY_REWRITING = "query_rewriting";
    public static final String IMPLEMENTATION = "implementation";

    /**
     * toString gives lower-case names such as "took_in_millis". fromName upper-cases the name
     * before looking up the constant.
     */
    public static enum ReportField {
        TOOK,
        TOOK_IN_MILLIS,
        START_IN_MILLIS,
        END_IN_MILLIS;

        /**
         * Returns a copy of the constants, so a caller can change the array without affecting
         * other callers.
         */
        public static ReportField[] copyValues() {
            return values().clone();
        }

        /**
         * Accepts names in any case, so "took_in_millis" gives TOOK_IN_MILLIS. An unknown name
         * makes Enum.valueOf throw IllegalArgumentException.
         */
        public static ReportField fromName(String name) {
            return Enum.valueOf(ReportField.class, name.toUpperCase(Locale.ROOT));
        }

        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.ROOT);
        }
    }

    public PlanningReport() {
    }

    /**
     * Rebuilds a report from the form that writeTo produces.
     */
    public PlanningReport(StreamInput input)
            throws IOException {
        readFrom(input);
    }

    @VisibleForTesting
    public TimingStats getVolcanoReport() {
        return volcanoReport;
    }


    public void setVolcanoReport(TimingStats volcanoReport) {
        this.volcanoReport = volcanoReport;
    }

    /**
     * Each getter returns a duration in nanoseconds. For example, parseStart 1_000_000 and
     * parseEnd 3_500_000 give 2_500_000.
     */
    public long getExecutionTime() { return executionEnd - executionStart; }
    public long getParseTime() { return parseEnd - parseStart; }
    public long getSchemaTime() { return schemaEnd - schemaStart; }
    public long getLogicalCreationTime() { return logicalCreationEnd - logicalCreationStart; }
    public long getLogicalOptimizationTime() { return logicalOptimizationEnd - logicalOptimizationStart; }
    public long getJoinSelectionTime() { return joinSelectionEnd - joinSelectionStart; }
    public long getPhysicalPlanTime() { return physicalPlanEnd - physicalPlanStart; }
    public long getQueryRewritingTime() { return rewritingEnd - rewritingStart; }
    public long getImplementationTime() { return implementationEnd - implementationStart; }

    public void setExecutionStart(long executionStart) {
        this.executionStart = executionStart;
    }

    public void setExecutionEnd(long executionEnd) {
        this.executionEnd = executionEnd;
    }

    public void recordParse(long start, long end) {
        parseStart = start;
        parseEnd = end;
    }

    public void recordSchema(long start, long end) {
        schemaStart = start;
        schemaEnd = end;
    }

    public void recordLogicalCreation(long start, long end) {
        logicalCreationStart = start;
        logicalCreationEnd = end;
    }

    public void recordLogicalOptimization(long start, long end) {
        logicalOptimizationStart = start;
        logicalOptimizationEnd = end;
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
        rewritingStart = start;
        rewritingEnd = end;
    }

    public void recordImplementation(long start, long end) {
        implementationStart = start;
        implementationEnd = end;
    }

    /**
     * Converts to milliseconds by integer division. took is computed from the nanosecond
     * difference before dividing, so it can differ from the printed end minus start. For example,
     * start 1_900_000 and end 3_100_000 print start 1, end 3 and took 1. humanReadableField always
     * writes took_in_millis and adds the formatted took only for human-readable output.
     */
    private void writeTimings(XContentBuilder builder, String fieldName, long start, long end) throws IOException{
        builder.startObject(fieldName);
        builder.field(ReportField.START_IN_MILLIS.toString(), start / TimeValue.NSEC_PER_MSEC);
        builder.field(ReportField.END_IN_MILLIS.toString(), end / TimeValue.NSEC_PER_MSEC);
        builder.humanReadableField(ReportField.TOOK_IN_MILLIS.toString(), ReportField.TOOK.toString(), TimeValue.timeValueMillis((end - start) / TimeValue.NSEC_PER_MSEC));
        builder.endObject();
    }

    /**
     * The phases are written as fields with no enclosing object, so the caller must open and close
     * an object around toXContent.
     */
    @Override
    public boolean isFragment() {
        return true;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Write entries with their start/end times
        writeTimings(builder, EXECUTION, executionStart, executionEnd);
        writeTimings(builder, PARSE, parseStart, parseEnd);
        writeTimings(builder, SCHEMA, schemaStart, schemaEnd);
        writeTimings(builder, LOGICAL_TREE_CREATION, logicalCreationStart, logicalCreationEnd);
        writeTimings(builder, LOGICAL_TREE_OPTIMIZATION, logicalOptimizationStart, logicalOptimizationEnd);

        // Written by hand instead of with writeTimings so the Volcano stats can be placed inside
        // the join_selection object before it is closed.
        builder.startObject(JOIN_SELECTION);
        builder.field(ReportField.START_IN_MILLIS.toString(), joinSelectionStart / TimeValue.NSEC_PER_MSEC);
        builder.field(ReportField.END_IN_MILLIS.toString(), joinSelectionEnd / TimeValue.NSEC_PER_MSEC);
        builder.humanReadableField(ReportField.TOOK_IN_MILLIS.toString(), ReportField.TOOK.toString(), TimeValue.timeValueMillis((joinSelectionEnd - joinSelectionStart) / TimeValue.NSEC_PER_MSEC));

        if (volcanoReport != null) {
            volcanoReport.toXContent(builder, params);
        }

        builder.endObject();
        writeTimings(builder, PHYSICAL_PLAN, physicalPlanStart, physicalPlanEnd);
        writeTimings(builder, QUERY_REWRITING, rewritingStart, rewritingEnd);
        writeTimings(builder, IMPLEMENTATION, implementationStart, implementationEnd);

        return builder;
    }

    /**
     * Must read in exactly the order writeTo writes. volcanoReport is reset first, so a reused
     * report does not keep stats from an earlier read when the presence flag is false.
     */
    public void readFrom(StreamInput in)
            throws IOException {
        executionStart = in.readLong();
        executionEnd = in.readLong();
        parseStart = in.readLong();
        parseEnd = in.readLong();
        schemaStart = in.readLong();
        schemaEnd = in.readLong();
        logicalCreationStart = in.readLong();
        logicalCreationEnd = in.readLong();
        logicalOptimizationStart = in.readLong();
        logicalOptimizationEnd = in.readLong();
        joinSelectionStart = in.readLong();
        joinSelectionEnd = in.readLong();
        volcanoReport = null;

        if (in.readBoolean()) {
            volcanoReport = new TimingStats(in);
        }

        physicalPlanStart = in.readLong();
        physicalPlanEnd = in.readLong();
        rewritingStart = in.readLong();
        rewritingEnd = in.readLong();
        implementationStart = in.readLong();
        implementationEnd = in.readLong();
    }

    @Override
    public void writeTo(StreamOutput out)
            throws IOException {
        out.writeLong(executionStart);
        out.writeLong(executionEnd);
        out.writeLong(parseStart);
        out.writeLong(parseEnd);
        out.writeLong(schemaStart);
        out.writeLong(schemaEnd);
        out.writeLong(logicalCreationStart);
        out.writeLong(logicalCreationEnd);
        out.writeLong(logicalOptimizationStart);
        out.writeLong(logicalOptimizationEnd);
        out.writeLong(joinSelectionStart);
        out.writeLong(joinSelectionEnd);

        // A presence flag is written before the optional stats, so readFrom knows whether
        // TimingStats follow.
        if (volcanoReport == null) {
            out.writeBoolean(false);
        }
        else {
            out.writeBoolean(true);
            volcanoReport.writeTo(out);
        }

        out.writeLong(physicalPlanStart);
        out.writeLong(physicalPlanEnd);
        out.writeLong(rewritingStart);
        out.writeLong(rewritingEnd);
        out.writeLong(implementationStart);
        out.writeLong(implementationEnd);
    }
}
