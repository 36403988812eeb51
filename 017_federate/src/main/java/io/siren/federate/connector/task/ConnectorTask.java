package io.siren.federate.connector.task;

import io.siren.federate.connector.action.search.ConnectorResponse;
import io.siren.federate.connector.virtual.ExecutionContext;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.task.ActionTask;
import io.siren.federate.core.io.buffer.DataId;
import io.siren.federate.core.planner.indexing.schema.EsJavaTypeFactory;
import io.siren.federate.core.planner.physical.LabeledField;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.types.FieldType;
import io.siren.federate.core.task.BaseTask;
import io.siren.federate.core.task.DataTask;
import io.siren.federate.core.task.OutputMetrics;
import io.siren.federate.core.task.ReportingTask;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskRunner;
import io.siren.federate.core.task.TaskState;
import io.siren.federate.core.task.stats.PipelineStats;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Task holding a connector query (indices, query, projected fields) whose progress and result are
 * reported through ConnectorTaskState.
 */
public class ConnectorTask extends BaseTask<ConnectorTaskContext> {

    RequestContext requestContext;
    String[] indices;
    QueryBuilder query;
    // holds the fields after convertFieldTypes has been applied
    PhysicalField[] projectedFields;
    ExecutionContext executionContext;
    ActionTask actionTask;
    DataTask dataTask;
    BufferAllocator allocator;
    static final Logger logger = LogManager.getLogger(ConnectorTask.class);
    private static final EsJavaTypeFactory typeConverter = new EsJavaTypeFactory();

    public ConnectorTask(String jobId) {
        super(jobId);
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public void setIndices(String... indices) {
        this.indices = indices;
    }

    public void setQuery(QueryBuilder query) {
        this.query = query;
    }

    /**
     * Conversion reads getTarget(), so the target must be set before this call; when the target is
     * not virtual the given array itself is modified.
     */
    public void setProjectedFields(PhysicalField[] projectedFields) {
        this.projectedFields = convertFieldTypes(projectedFields);
    }

    // replaces fields of abstract planner types with fields of a concrete type;
    // fields are left untouched when the target is virtual
    private PhysicalField[] convertFieldTypes(final PhysicalField[] projectedFields) {
        final boolean targetVirtual = this.getTarget().isVirtual();
        if (targetVirtual) {
            return projectedFields;
        }

        // Each abstract-typed field is rebuilt with the same name and label, index 0 and a
        // concrete type created from its planner type.
        for (int index = 0; index < projectedFields.length; index++) {
            if (FieldType.isAbstract(projectedFields[index].getFieldType())) {
                final RelDataTypeField relDataTypeField = new RelDataTypeFieldImpl(
                        projectedFields[index].getName(), 0,
                        typeConverter.createType(FieldType.ConcreteType.class, projectedFields[index].getType()));
                // Only LabeledField is expected for abstract-typed fields; any other
                // implementation throws.
                if (!(projectedFields[index] instanceof LabeledField)) {
                    throw new IllegalArgumentException("Unexpected AbstractField implementation: "
                            + projectedFields[index].getClass().getName());
                }
                final PhysicalField abstractField = new LabeledField(relDataTypeField,
                        ((LabeledField) projectedFields[index]).getLabel());
                projectedFields[index] = abstractField;
            }
        }
        return projectedFields;
    }

    /**
     * Needs at least one data id; an empty array throws ArrayIndexOutOfBoundsException.
     */
    protected DataId getFirstBuffer() {
        return getDataIds()[0];
    }

    /**
     * writeTo and the stream constructor must keep the same field order: out count, out size,
     * truncated, response, pipeline.
     */
    public static class ConnectorTaskState extends TaskState {
        private int dataOutCount = 0;
        private long dataOutSize = 0;
        private boolean truncated = false;
        private ConnectorResponse response;
        final PipelineStats pipeline;

        public ConnectorTaskState() {
            this.pipeline = new PipelineStats();
        }

        public ConnectorTaskState(StreamInput in) throws IOException {
            super(in);
            this.dataOutCount = in.readInt();
            this.dataOutSize = in.readLong();
            this.truncated = in.readBoolean();
            // writeTo and toXContent dereference response, so one must be set before the state is
            // serialized or rendered.
            this.response = new ConnectorResponse(in);
            this.pipeline = new PipelineStats(in);
        }

        /**
         * Counter writes straight into this state; each call overwrites the previous value instead
         * of adding to it.
         */
        OutputMetrics createOutputCounter() {
            return new OutputMetrics() {
                @Override
                public void setDataOutCount(int dataOutCount) {
                    ConnectorTaskState.this.dataOutCount = dataOutCount;
                }

                @Override
                public void setDataOutSize(long dataOutSize) {
                    ConnectorTaskState.this.dataOutSize = dataOutSize;
                }
            };
        }

        public void setResponse(ConnectorResponse response) {
            this.response = response;
        }

        /**
         * Input counts are not tracked for this task; -1 is reported instead.
         */
        @Override
        public int getDataInCount() {
            return -1;
        }

        @Override
        public long getDataInSize() {
            return -1;
        }

        @Override
        public int getDataOutCount() {
            return dataOutCount;
        }

        @Override
        public long getDataOutSize() {
            return dataOutSize;
        }

        public boolean isTruncated() {
            return truncated;
        }

        public void setTruncated(boolean truncated) {
            this.truncated = truncated;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeInt(this.dataOutCount);
            out.writeLong(this.dataOutSize);
            out.writeBoolean(this.truncated);
            this.response.writeTo(out);
            this.pipeline.writeTo(out);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.toXContent(builder, params);
            builder.field("data_out", dataOutCount);
            builder.field("data_out_size_bytes", dataOutSize);
            builder.field("truncated", truncated);
            builder.field("pipeline", pipeline, params);
            builder.startObject("connector_response");
            response.toXContent(builder, params);
            builder.endObject();
            return builder;
        }

    }

    /**
     * Cast relies on createTaskState always producing a ConnectorTaskState.
     */
    public ConnectorTaskState getTaskState() {
        return (ConnectorTaskState) super.getState();
    }

    @Override
    public void initialize(final ConnectorTaskContext taskContext) {
        // Any failure is logged and rethrown unchanged; attach runs last, after allocator,
        // execution context and data task are set.
        try {
            super.initialize(taskContext);
            allocator = taskContext.memoryManager.getTaskMemory(getTaskId()).getAllocator();
            executionContext = taskContext.executionContext;
            final String sourceId = taskContext.clusterService.getNodeName();
            dataTask = new DataTask(getTaskId(), sourceId, getFirstBuffer(), getDestination());
            actionTask = (ActionTask) taskContext.task;
            actionTask.attach(this);
        } catch (final Throwable t) {
            logger.error("Error during task init", t);
            throw t;
        }

    }

    @Override
    protected BaseTask<ConnectorTaskContext>.Execution createExecution() {
        return new Execution(getTaskState(), getExecutor()) {
        };
    }

    @Override
    protected ReportingTask<ConnectorTaskContext>.ReportHandler createReportHandler(final TaskReport taskReport) {
        return new ReportHandler(taskReport) {
        };
    }

    @Override
    protected TaskState createTaskState() {
        return new ConnectorTaskState();
    }

    @Override
    public TaskState getState() {
        return getTaskState();
    }

    /**
     * Report and state are the same object type: a new report is a fresh state, and getReport
     * returns the live state.
     */
    @Override
    protected TaskReport newReport() {
        return createTaskState();
    }

    @Override
    protected TaskRunner createRunner() {
        return createExecution();
    }

    @Override
    public TaskReport getReport() {
        return getTaskState();
    }

}
