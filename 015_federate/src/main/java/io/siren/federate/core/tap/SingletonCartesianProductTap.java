/*
 * Turns the documents hit by a collector into rows with one column per doc value reader, one row
 * per hit document. Column 0 is written while the hits are iterated, and a hit whose first reader
 * has no value is skipped when that column is not required. When column 0 fills, or the hits run
 * out, buildBatch replays the hits recorded since the iterator's mark to fill every other column,
 * then seals the batch for emit. onBatch forwards non-empty batches, records completion in
 * stopped, and always closes the batch.
 */
package io.siren.federate.core.tap;

import io.siren.federate.core.action.task.TaskCancelledException;
import io.siren.federate.core.task.TransferInfo;
import io.siren.federate.core.task.pipeline.Batch;
import io.siren.federate.core.task.pipeline.PipelineException;
import io.siren.federate.core.execution.pipeline.reader.DocValueReader;
import io.siren.federate.core.io.record.RecordBatch;
import io.siren.federate.core.io.record.writer.ColumnWriter;
import io.siren.federate.core.io.record.writer.ColumnWriterFactory;
import io.siren.federate.core.execution.search.collector.LeafCollector2;
import io.siren.federate.core.execution.pipeline.tap.schema.TapSchema;
import io.siren.federate.core.task.pipeline.BatchImpl;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.ElasticsearchException;

public class SingletonCartesianProductTap extends AbstractTap {

    /**
     * Reader i feeds column i; the constructor asserts there are as many readers as schema
     * columns.
     */
    private final DocValueReader[] readers;
    private final LeafCollector2 hits;
    private final ColumnWriter[] writers;
    private RecordBatch outputBatch;
    private boolean stopped;
    /**
     * True when column 0 is not required; documents without a value in the first reader then
     * produce no row.
     */
    private final boolean skipNoValue;

    public SingletonCartesianProductTap(final TransferInfo context, final TapSchema tapSchema,
                                        final BufferAllocator allocator,
                                        final LeafCollector2 hits,
                                        final DocValueReader[] readers) {
        super(context, tapSchema, allocator);
        assert readers.length == tapSchema.size() : "DocValuesProducer and Schema should have the same number of elements";
        this.readers = readers;
        this.hits = hits;
        this.writers = new ColumnWriter[readers.length];
        this.skipNoValue = !isRequired(0);
    }

    @Override
    protected String getTapName() {
        return "singleton_cartesian_product_tap";
    }

    @Override
    protected void execute() {
        try {
            newOutputBatch();

            final LeafCollector2.HitIterator hitIterator = hits.iterator();
            while (hitIterator.hasNext()) {
                // advance doc id
                final int docId = hitIterator.next();
                readers[0].advance(docId);

                // skip the hit if the first reader has no value and the first column is not required
                if (!readers[0].hasValue() && skipNoValue) {
                    // The replay in fillColumns relies on hitsSinceMark matching the rows written
                    // to column 0, so skipped hits are reported to the iterator.
                    hitIterator.skip(docId);
                    continue;
                }

                try {
                    writers[0].write(readers[0]);
                } catch (final IOException e) {
                    throw new ElasticsearchException("Cannot read value from producer", e);
                }

                // emit a batch if reached its capacity
                if (writers[0].isFull()) {
                    // Column 0's capacity alone decides the batch boundary; the other columns are
                    // filled only while the batch is built.
                    emit(buildBatch(hitIterator));

                    if (stopped) {
                        return;
                    }

                    newOutputBatch();
                }
            }
            // Flushes the last partial batch, even an empty one, which onBatch then drops.
            emit(buildBatch(hitIterator));
        } catch (final Throwable t) {
            if (outputBatch != null) {
                outputBatch.close();
            }

            if (t instanceof TaskCancelledException) {
                throw (TaskCancelledException) t;
            }

            throw new PipelineException(t);
        }
    }

    private void fillColumns(final LeafCollector2.HitIterator hitIterator) {
        try {
            // With three readers and 4 rows since the mark, column 1 rewinds the iterator and
            // reads the same 4 documents, then column 2 does again, so every column ends with 4
            // values in hit order.
            int hitsFromMark = hitIterator.hitsSinceMark();

            // Stops filling further columns once the task is completed; onBatch then discards the
            // batch instead of forwarding it.
            for (int i = 1; i < readers.length && !context.isCompleted(); i++) {
                hitIterator.reset();
                for (int hit = 0; hit < hitsFromMark; hit++) {
                    assert hitIterator.hasNext(): "there should be a hit";
                    readers[i].advance(hitIterator.next());
                    writers[i].write(readers[i]);
                }
            }
            // Clears the mark only after every column has replayed these hits.
            hitIterator.unmark();
        } catch (final IOException e) {
            // free the output batch before failing
            if (outputBatch != null) {
                outputBatch.close();
            }
            throw new ElasticsearchException("Cannot read value from producer", e);
        }
    }

    private void newOutputBatch() {
        this.outputBatch = new RecordBatch(this.allocator, this.schema, this.batchSize);
        for(int i = 0; i < readers.length; i++) {
            this.writers[i] = ColumnWriterFactory.create(outputBatch.getVector(i));
        }
    }

    @Override
    protected void onBatch(final Batch batch) {
        try {
            if (this.context.isCompleted()) {
                stopped = true;
            } else if (outputBatch.getRowCount() == 0) {
                // avoid emitting if there was no output
            } else {
                consumer.accept(batch);
            }
        } finally {
            // Closed in every case; execute allocates a new batch if it continues.
            outputBatch.close();
        }
    }

    private Batch buildBatch(final LeafCollector2.HitIterator hitIterator) {
        fillColumns(hitIterator);
        for (int i = 0; i < readers.length; i++) {
            writers[i].reset();
        }
        outputBatch.seal();
        return new BatchImpl(outputBatch);
    }
}
