/*
 * Reads the tuples of a task's first input data id from the staging store, hands each to a
 * subclass through processTuple, and sends results through a tuple collector bound to the first
 * output data id. initialize builds that collector after the base initialize, taking the output
 * schema from the staged output entry and the settings given to setCollectorSettings, so those
 * settings must be set first. The processor counts tuples in, finishes and closes the inner
 * collector, then finishes the outer one and copies its output counts into the report. release
 * closes the collector before the base buffer manager.
 */
package io.siren.federate.core.task2;

import io.siren.federate.core.action.task.CollectorSettings;
import io.siren.federate.core.executor.BoundedExecutor;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.data.tuples.Tuple;
import io.siren.federate.core.data.tuples.TupleFactory;
import io.siren.federate.core.data.tuples.TupleSchema;
import io.siren.federate.core.data.tuples.collector.TupleCollector;
import io.siren.federate.core.data.tuples.collector.TupleCollector2;
import io.siren.federate.core.data.tuples.collector.TupleCollectorFactory;
import io.siren.federate.core.tuples.input.TupleInput;
import io.siren.federate.core.tuples.input.TupleInput2;

import java.io.IOException;
import java.util.Collections;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TupleCollectingTask extends FederateTask {

    /**
     * Held here rather than in the base class field, and read by createTupleCollector during
     * initialize.
     */
    private CollectorSettings collectorSettings2;
    private TupleCollector2 tupleCollector;
    protected Logger logger3;

    public TupleCollectingTask(String jobId) {
        super(jobId);
    }

    /** Sets the collector settings for the task. */
    @Override
    public void setCollectorSettings(CollectorSettings collectorSettings) {
        this.collectorSettings2 = collectorSettings;
    }

    protected TupleCollector2 getTupleCollector() {
        return tupleCollector;
    }

    /**
     * Uses only the first id; an empty array, the default from the base constructor, throws
     * ArrayIndexOutOfBoundsException.
     */
    protected DataId getInputDataId() {
        return getInputDataIds()[0];
    }

    protected DataId getOutputDataId() {
        return getOutputDataIds()[0];
    }

    @Override
    public void initialize(TaskContext taskContext) {
        // The base initialize runs first because createTupleCollector needs the staging service,
        // listener and buffer manager it sets up.
        super.initialize(taskContext);
        this.logger3 = LoggerFactory.getLogger(this.getClass());
        this.tupleCollector = createTupleCollector(taskContext);
    }

    @Override
    public void release() {
        try {
            if (this.tupleCollector != null) {
                this.tupleCollector.close();
            }
        } finally {
            // The finally block closes the base buffer manager even when closing the collector
            // throws.
            super.release();
        }
    }

    private TupleCollector2 createTupleCollector(TaskContext taskContext) {
        try {
            TupleFactory tuplesFactory = new TupleFactory(getDataStagingService().getDataStore());
            // The output schema is read from the staged entry of the output data id, so that entry
            // must exist before initialize.
            TupleSchema outputSchema = tuplesFactory.createInput(getJobId(), getOutputDataId(), Collections.emptyList()).getSchema();

            // The node name becomes the source id of every packet this collector emits.
            String sourceId = taskContext.clusterService.getNodeName();
            TupleCollectorFactory tupleCollectorFactory = new TupleCollectorFactory(taskContext,
                    this.getListener());

            return tupleCollectorFactory.create(this.collectorSettings2, outputSchema, getJobId(), getOutputDataId(), sourceId,
                    this.getBufferAllocation());
        } catch (Exception e) {
            // Any failure here is wrapped with job and task name, so initialize fails with a
            // TaskException.
            throw new TaskException(getJobId(), getTaskName(), e);
        }
    }
    
    
    @Override
	protected abstract TupleProcessor createExecutor();

    public abstract class TupleProcessor<R extends TupleTaskReport> extends Task2<TupleTaskReport> {

        public TupleProcessor(R report, BoundedExecutor workerExecutor) {
                super(report, workerExecutor);
            }

            /** Invoked to process each input tuple */
            public abstract void processTuple(Tuple tuple, TupleCollector tupleCollector);
        	
        	@Override
        	protected final void process() {
        	    try {
        	        TupleFactory tuplesFactory = new TupleFactory(getDataStagingService().getDataStore());
        	        TupleInput2 tuplePartitionsInput = tuplesFactory.createInput(getJobId(),
        	                getInputDataId(), Collections.emptyList());
        	        
        	        if (tuplePartitionsInput.isEmpty()) {
        	            // An empty input skips both finish calls and the report updates, leaving
        	            // tuplesOut and tuplesOutSize at zero.
        	            return;
        	        }

        	        TupleCollector collector = tupleCollector.getCollector();
        	        Throwable primaryFailure = null;
        	        try {
        	            TupleInput2.TupleIterator tupleCollectionIterator = tuplePartitionsInput.createIterator();
        	            
        	            while (tupleCollectionIterator.hasNext()) {
        	            	TupleInput tupleCollectionInput = tupleCollectionIterator.nextInput();
        	            	
        	            	TupleInput.TupleIterator tupleIterator = tupleCollectionInput.createIterator();
        	            	while (tupleIterator.hasNext()) {
        	            		
        	            		// Counted before processing, so a tuple whose processing throws is
        	            		// still included in tuplesIn.
        	            		report.incrementTuplesIn();
        	            		processTuple(tupleIterator.nextTuple(), collector);
        	            	}        	                
        	            }

        	            // Reached only when every tuple was processed without error.
        	            collector.finish();

        	        } catch (Throwable t) {
        	            primaryFailure = t;
        	            throw t;
        	            
        	        } finally {
        	            if (collector != null) {
        	                // On failure a close error is attached as suppressed so the original
        	                // error is what propagates; on success a close error propagates
        	                // itself.
        	                if (primaryFailure != null) {
        	                    try {
        	                        collector.close();
        	                    } catch (Throwable suppressed) {
        	                        primaryFailure.addSuppressed(suppressed);
        	                    }
        	                } else {
        	                    collector.close();
        	                }
        	            }
        	        }

        	        // Runs only after the inner collector closed cleanly, then copies the
        	        // collector's totals into the report.
        	        tupleCollector.finish();
        	        report.setTuplesOut(tupleCollector.getTuplesOut());
        	        report.setTuplesOutSize(tupleCollector.getTuplesOutSize());
        	        
        	    } catch (IOException e) {
        	        // Only IOException is wrapped here; other throwables leave process unchanged.
        	        logger3.error("[Job: {}][Task: {}] Error while iterating over the tuples", getJobId(), getTaskName());
        	        
        	        throw new TaskException(getJobId(), getTaskName(), "Error while iterating over the tuples", e);
        	    }
        	}
    }
    

    public static abstract class TupleTaskReport extends TaskReport {

        /**
         * Counts are ints written as VInts, while the output size is a long written in full.
         */
        private int tuplesIn;
        private int tuplesOut;
        private long tuplesOutSize;

        public TupleTaskReport() {
            super();

            this.tuplesIn = 0;
            this.tuplesOut = 0;
            this.tuplesOutSize = 0;
        }

        public TupleTaskReport(StreamInput in) throws IOException {
            super(in);

            // Read in the same order writeTo writes them: tuples in, tuples out, then output size.
            this.tuplesIn = in.readVInt();
            this.tuplesOut = in.readVInt();
            this.tuplesOutSize = in.readLong();
        }

        void incrementTuplesIn() {
            this.tuplesIn++;
        }

        public void setTuplesOutSize(long tuplesOutSize) {
            this.tuplesOutSize = tuplesOutSize;
        }

        void setTuplesOut(int tuplesOut) {
            this.tuplesOut = tuplesOut;
        }

        @Override
        public long getDuration() {
            return this.tuplesOutSize;
        }

        @Override
        public int getTupleCount() {
            return this.tuplesOut;
        }

        @Override
        public int getNodeCount() {
            return this.tuplesIn;
        }

        @Override
        public long getDataSize() {
            return -1L;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeVInt(tuplesIn);
            out.writeVInt(tuplesOut);
            out.writeLong(tuplesOutSize);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            super.toXContent(builder, params);
            // These three keys follow the base report's fields in the XContent output.
            builder.field("tuples_in_count", tuplesIn);
            builder.field("tuples_out_count", tuplesOut);
            builder.field("tuples_out_size", tuplesOutSize);
            return builder;
        }
    }
}
