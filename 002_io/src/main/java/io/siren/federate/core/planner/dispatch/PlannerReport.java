/*
 * Records start and end times in milliseconds for each planning phase and for execution of one
 * request, plus optional join selection statistics. The planning actions fill it through its
 * setters as each phase finishes. It crosses the wire through writeTo and the StreamInput
 * constructor, which use one fixed field order. For explain output it renders one object per phase
 * with start, end and elapsed time.
 */
package io.siren.federate.core.planner.dispatch;

import io.siren.federate.core.planner.TimingStats;

import java.io.IOException;
import java.util.Locale;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class PlannerReport implements Writeable, ToXContent {

    /**
     * Every timestamp defaults to 0, so a phase never reached renders with start 0, end 0 and took
     * 0.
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
     * Optional; it stays null unless setVolcanoReport is called and is serialised behind a
     * presence flag.
     */
    private TimingStats volcanoReport;
    private long physicalPlanStart;
    private long physicalPlanEnd;
    private long rewritingStart;
    private long rewritingEnd;
    private long implementationStart;
    private long implementationEnd;
    private long dagPruningStart;
    private long dagPruningEnd;

    public static final String EXECUTION_KEY = "execution";
    public static final String PARSE_KEY = "parse";

    public static final String SCHEMA_KEY = "schema";

    public static final String LOGICAL_CREATION_KEY = "logical_tree_creation";
    public static final String LOGICAL_OPTIMIZATION_KEY = "logical_tree_optimization";

    public static final String JOIN_SELECTION_KEY = "join_selection";

    public static final String PHYSICAL_PLAN_KEY = "physical_plan";

    public static final String QUERY_REWRITING_KEY = "query_rewriting";

    public static final String IMPLEMENTATION_KEY = "implementation";

    public static final String DAG_PRUNING_KEY = "dag_pruning";


    /**
     * toString lowercases the constant name, so TOOK_IN_MILLIS becomes the key "took_in_millis".
     */
    public enum TimingField {
        TOOK,
        TOOK_IN_MILLIS,
        START_IN_MILLIS,
        END_IN_MILLIS;

        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Package-private, so only code in this package builds fresh reports; other code gets them
     * from a stream.
     */
    PlannerReport() {
    }

    /**
     * Reads fields in exactly the order writeTo writes them; a field added to one side must be
     * added at the same position on the other.
     */
    public PlannerReport(StreamInput in) throws IOException {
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
        // Reads the presence flag written by writeTo; false leaves the stats null.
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

        dagPruningStart = in.readLong();
        dagPruningEnd = in.readLong();

    }

    public void setVolcanoReport(TimingStats volcanoReport) {
        this.volcanoReport = volcanoReport;
    }

    void setExecutionStart(long executionStart) {
        this.executionStart = executionStart;
    }

    void setExecutionEnd(long executionEnd) {
        this.executionEnd = executionEnd;
    }

    void setParseTimes(long start, long end) {
        this.parseStart = start;
        this.parseEnd = end;
    }

    void setSchemaTimes(long start, long end) {
        this.schemaStart = start;
        this.schemaEnd = end;
    }

    void setLogicalCreationTimes(long start, long end) {
        this.logicalCreationStart = start;
        this.logicalCreationEnd = end;
    }

    void setLogicalOptimizationTimes(long start, long end) {
        this.logicalOptimizationStart = start;
        this.logicalOptimizationEnd = end;
    }

    void setJoinSelectionTimes(long start, long end) {
        this.joinSelectionStart = start;
        this.joinSelectionEnd = end;
    }


    void setPhysicalPlanTimes(long start, long end) {
        this.physicalPlanStart = start;
        this.physicalPlanEnd = end;

    }

    void setRewritingTimes(long start, long end) {
        this.rewritingStart = start;
        this.rewritingEnd = end;

    }

    void setImplementationTimes(long start, long end) {
        this.implementationStart = start;
        this.implementationEnd = end;
    }

    /**
     * Public, unlike the other phase setters apart from setVolcanoReport.
     */
    public void setDagPruningTimes(long start, long end) {
        this.dagPruningStart = start;
        this.dagPruningEnd = end;
    }

    /**
     * Writes start, end and the elapsed time end minus start. For start 1000 and end 1250,
     * took_in_millis is 250, and a human-readable builder also adds took as "250ms".
     */
    private void writeTimingObject(XContentBuilder builder, String fieldName, long start, long end) throws IOException {
        builder.startObject(fieldName);
        builder.field(TimingField.START_IN_MILLIS.toString(), start);
        builder.field(TimingField.END_IN_MILLIS.toString(), end);
        builder.humanReadableField(
                TimingField.TOOK_IN_MILLIS.toString(),
                TimingField.TOOK.toString(),
                new TimeValue(end - start)
        );
        builder.endObject();
    }

    /**
     * Returning true means toXContent writes bare fields, so the caller must open and close the
     * enclosing object.
     */
    public boolean isFragment() {
        return true;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {

        writeTimingObject(builder, EXECUTION_KEY, executionStart, executionEnd);
        writeTimingObject(builder, PARSE_KEY, parseStart, parseEnd);
        writeTimingObject(builder, SCHEMA_KEY, schemaStart, schemaEnd);
        writeTimingObject(builder, LOGICAL_CREATION_KEY, logicalCreationStart, logicalCreationEnd);
        writeTimingObject(builder, LOGICAL_OPTIMIZATION_KEY, logicalOptimizationStart, logicalOptimizationEnd);
        // Written inline instead of through writeTimingObject so the optional stats can go into
        // the same join_selection object before it is closed.
        builder.startObject(JOIN_SELECTION_KEY);
        builder.field(TimingField.START_IN_MILLIS.toString(), joinSelectionStart);
        builder.field(TimingField.END_IN_MILLIS.toString(), joinSelectionEnd);
        builder.humanReadableField(
                TimingField.TOOK_IN_MILLIS.toString(),
                TimingField.TOOK.toString(),
                new TimeValue(joinSelectionEnd - joinSelectionStart)
        );
        if (volcanoReport != null) {
            // Called with the same builder while join_selection is open, so its output lands
            // inside that object.
            volcanoReport.toXContent(builder, params);
        }
        builder.endObject();
        writeTimingObject(builder, PHYSICAL_PLAN_KEY, physicalPlanStart, physicalPlanEnd);
        writeTimingObject(builder, QUERY_REWRITING_KEY, rewritingStart, rewritingEnd);
        writeTimingObject(builder, IMPLEMENTATION_KEY, implementationStart, implementationEnd);
        writeTimingObject(builder, DAG_PRUNING_KEY, dagPruningStart, dagPruningEnd);

        return builder;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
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
        if (volcanoReport == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            volcanoReport.writeTo(out);
        }
        out.writeLong(physicalPlanStart);
        out.writeLong(physicalPlanEnd);

        out.writeLong(rewritingStart);
        out.writeLong(rewritingEnd);

        out.writeLong(implementationStart);
        out.writeLong(implementationEnd);

        out.writeLong(dagPruningStart);
        out.writeLong(dagPruningEnd);
    }
}
