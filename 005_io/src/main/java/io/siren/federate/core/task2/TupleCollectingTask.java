/*
 * Runs a task that reads its single input partition and hands each value from the packet cursors
 * to the subclass's collectTuple, which writes into a TupleCollector feeding the output.
 * setCollectorSettings must be called before initialize. initialize sets up the logger and builds
 * the TupleCollectorManager from the output partition's fields, this node's name and the task
 * listener. The runner's doWork iterates the input, finishes and closes the collector, then copies
 * the manager's partition count and uploaded bytes into a TupleTaskReport. close releases the
 * manager before the base close.
 */
package io.siren.federate.core.task2;

import io.siren.federate.core.io.batch.Packet;
import io.siren.federate.core.io.batch.PacketGroup;
import io.siren.federate.core.io.tuple.DataService;
import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.upload.TupleCollector;
import io.siren.federate.core.io.upload.TupleCollectorManager;
import io.siren.federate.core.io.upload.TupleCollectorManagerFactory;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.task.CollectorSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TupleCollectingTask extends FederateTask {

    /**
     * Read only in createTupleCollector during initialize, so it has to be set before initialize.
     */
    private CollectorSettings collectorSettings;
    /**
     * Null until initialize runs. close checks for null, so closing a task that was never
     * initialised still reaches super.close.
     */
    private TupleCollectorManager tupleCollector;

    /**
     * Named after the concrete subclass. It is null until initialize, so doWork's error logging
     * needs initialize to have run.
     */
    protected Logger logger;
    
    public TupleCollectingTask(String jobId) {
        super(jobId);
    }
        
    @Override
    public void setCollectorSettings(CollectorSettings collectorSettings) { 
        this.collectorSettings = collectorSettings;
    }

    protected TupleCollectorManager getTupleCollector() {
        return tupleCollector;
    }
    
    
    /**
     * Uses only the first input. An empty inputs array throws ArrayIndexOutOfBoundsException here.
     */
    protected DataId getInput() {
        return getInputs()[0];
    }
    
    protected DataId getOutput() {
        return getOutputs()[0];
    }
    
    @Override
    public void initialize(TaskContext taskContext) {
        // Base initialisation runs first because createTupleCollector reads settings through
        // getTaskContext() rather than through its argument.
        super.initialize(taskContext);
        
        logger = LoggerFactory.getLogger(getClass());

        tupleCollector = createTupleCollector(taskContext);
    }
        
    @Override
    public void close() {
        // The finally block makes sure the base close runs even if closing the collector manager
        // throws.
        try {
            if (tupleCollector != null) {
                tupleCollector.close();
            }
        } finally {
           super.close();
        }
    }
        
    /**
     * Opens the output partition only to read its field list, then builds a manager for that
     * schema with this node's name as the source id. Any failure is rethrown as a TaskException
     * carrying the job id and task type.
     */
    private TupleCollectorManager createTupleCollector(TaskContext taskContext) {
        try { 
            DataService tuplesFactory = new DataService(getTaskContext().settings);
            ProjectField[] fields = tuplesFactory.openPartition(getJobId(), getOutput(), Collections.emptyList()).getFields();
            
            String sourceId = taskContext.clusterService.getNodeName();
            
            TupleCollectorManagerFactory tupleCollectorFactory = new TupleCollectorManagerFactory(taskContext, getWorkerExecutor());
            
            return tupleCollectorFactory
                    .createCollectorManager(collectorSettings, fields, getJobId(), getOutput(), sourceId, getTaskListener());
            
        } catch (Exception e) { 
            throw new TaskException(getJobId(), getTaskType(), e);
        }
    }

    @Override
    protected abstract TupleCollectingRunner newRunner();
    
    /**
     * The report is typed as TupleTaskReport in the base, so doWork can use the tuple counters
     * whatever R is.
     */
    public abstract class TupleCollectingRunner<R extends TupleTaskReport> extends TaskRunner<TupleTaskReport> {


        public TupleCollectingRunner(R report, ExecutorService workerExecutor) {
            super(report, workerExecutor);
        }
        
        @Override
        protected final void doWork() {
            try { 
                    
                DataService tuplesFactory = new DataService(getTaskContext().settings);
                
                // An empty input returns early. The tuple counts stay at 0, the collector manager
                // is neither used nor cancelled, and the output figures are not set.
                PacketGroup tuplePartitionsInput = tuplesFactory.openPartition(getJobId(), getInput(), Collections.emptyList());
                
                if (tuplePartitionsInput.isEmpty()) {
                    return;
                }

                // try-with-resources closes the collector on both the normal and the exception
                // path, but finish is called only after every packet has been read.
                try (TupleCollector collector = tupleCollector.getTupleCollector()) {
                    for (Packet tupleCollectionInput : tuplePartitionsInput) {
                        Packet.PacketCursor tupleIterator = tupleCollectionInput.cursor();
                        
                        while (tupleIterator.hasNext()) {
                            // The in-count rises once per nextBatch call, not once per row inside
                            // whatever that call returns.
                            report.incrementTuplesIn();
                            collectTuple(tupleIterator.nextBatch(), collector);
                        }
                    }

                    collector.finish();
                }
                
                // Runs only on the success path: after the collector has been finished and closed,
                // and before the output figures are read from the manager.
                tupleCollector.cancel();

                report.setTuplesOutCount(tupleCollector.getPartitionCount());
                report.setTuplesOutSize(tupleCollector.getBytesUploaded());
                
            } catch (IOException e) { 
                logger.error("[Job: {}][Task: {}] Error while iterating over the tuples", getJobId(), getTaskType());
                throw new TaskException(getJobId(), getTaskType(), "Error while iterating over the tuples", e);
            }
        }
        
        /**
         * The collector stays owned by doWork, which finishes and closes it after the last call.
         */
        public abstract void collectTuple(Tuple tuple, TupleCollector collector);
    }
    
    /**
     * Adds input and output tuple counters to TaskReport. getDataSize always returns -1.
     */
    public static abstract class TupleTaskReport extends TaskReport {
        private int tuplesInCount = 0;
        private int tuplesOutCount = 0;
        private long tuplesOutSize = 0;

        public TupleTaskReport() {
        }
        
        public TupleTaskReport(StreamInput in) throws IOException {
            super(in);
            
            // Two VInts and a fixed long, the same sequence writeTo emits after the base fields.
            tuplesInCount = in.readVInt();
            tuplesOutCount = in.readVInt();
            tuplesOutSize = in.readLong();         
        }

        
        void incrementTuplesIn() {
            this.tuplesInCount++;
        }
        
        public void setTuplesOutSize(long tuplesOutSize) {
            this.tuplesOutSize = tuplesOutSize;
        }
        
        void setTuplesOutCount(int tuplesOutCount) {
            this.tuplesOutCount = tuplesOutCount;
        }
        
        @Override
        public long getTuplesOutSize() { 
            return tuplesOutSize;
        }
        
        @Override
        public int getTuplesOutCount() { 
            return tuplesOutCount;
        }

        @Override
        public int getTuplesInCount() { 
            return tuplesInCount;
        }
        
        @Override
        public long getDataSize() {
            // Always -1 for this report type.
            return -1;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            
            out.writeVInt(tuplesInCount);
            out.writeVInt(tuplesOutCount);
            out.writeLong(tuplesOutSize);
        }
        
        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException { 
            super.toXContent(builder, params);

            builder.field("tuples_in_count", tuplesInCount);
            builder.field("tuples_out_count", tuplesOutCount);
            builder.field("tuples_out_size", tuplesOutSize);

            return builder;
        }
    }
}
