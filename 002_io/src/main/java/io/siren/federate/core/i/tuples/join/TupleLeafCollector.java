/*
 * Turns the matching documents of one index segment into tuples. collect reads the schema, checks
 * for optional meta-fields, and builds one TermStream per remaining field. Then, for each hit
 * until the task is cancelled, it seeks the streams to that document and emits every combination
 * of its field values through CartesianProduct into the tuple collector. A single Tuple is
 * overwritten for all output: shard and segment values are set once per segment, and the document
 * id once per hit. The work is bracketed by report start and finish.
 */
package io.siren.federate.core.i.tuples.join;

import io.siren.federate.core.data.tuples.Tuple;
import io.siren.federate.core.data.tuples.TupleSchema;
import io.siren.federate.core.data.tuples.collect.TupleCollector;
import io.siren.federate.core.vector.read.VectorMetadata;
import io.siren.federate.core.task2.Job;
import io.siren.federate.core.execution.tuples.TupleReport;
import io.siren.federate.core.execution.tuples.docsource.Leaf;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.search.internal.SearchContext;

public class TupleLeafCollector implements LeafCollector {
    private final LeafReaderContext readerContext;
    private final TupleCollector collector;
    private final SearchContext searchContext;
    private final TupleReport.Tracker report;
    private final Job.TaskStatus taskStatus;

    public TupleLeafCollector(final LeafReaderContext leafReaderContext, final TupleCollector collector,
            final SearchContext searchContext, final TupleReport.Tracker report, final Job.TaskStatus taskStatus) {
        this.readerContext = leafReaderContext;
        this.collector = collector;
        this.searchContext = searchContext;
        this.report = report;
        this.taskStatus = taskStatus;
    }

    @Override
    public void collect(final Leaf leafCollector) throws IOException {
        this.report.start();

        final TupleSchema tupleSchema = this.collector.getSchema();

        // Optimization: find meta-fields and remove them
        final boolean hasMetaFields = validateMetaFields(tupleSchema);
        // Each index is -1 when absent; they are used only when hasMetaFields is true, which
        // guarantees that all three exist.
        final int shardIndex = tupleSchema.indexOf("_shard_id");
        final int segmentIndex = tupleSchema.indexOf("_segment_id");
        final int docIndex = tupleSchema.indexOf("_doc_id");

        // Initialize reusable tuple
        final Tuple reusableTuple = new Tuple(tupleSchema.getSize());
        if (hasMetaFields) {
            // The segment value is the leaf's ordinal in the reader; both meta-values stay fixed
            // for every hit in this segment.
            reusableTuple.set(segmentIndex, this.readerContext.ord);
            reusableTuple.set(shardIndex, ((org.elasticsearch.action.search.i) this.searchContext.getQueryShardContext()).a_4());
        }

        // Project away the three trailing meta-fields
        final VectorMetadata[] projectedFields = hasMetaFields ?
                Arrays.copyOfRange(tupleSchema.getFields(), 0, tupleSchema.getFields().length - 3) :
                tupleSchema.getFields();

        // Build list of source fields
        final Map<String, IndexFieldData> indexFieldDataMap = buildFieldDataMap(projectedFields, this.searchContext);

        // Random seeking cursor(s) for all source fields
        final TermStream[] termStreams = buildTermStreams(projectedFields, indexFieldDataMap, this.readerContext);

        // Utility to enumerate and run collection
        final CartesianProduct cartesianProduct = new CartesianProduct(this.collector, termStreams, reusableTuple);

        // Cursor on matching document ids
        final Leaf.HitIterator hitIterator = leafCollector.getHits();

        // For each match
        while (!this.taskStatus.isCancelled() && hitIterator.hasNext()) {
            // doc id
            final int docId = hitIterator.nextDoc();

            // automatically include meta-fields
            if (hasMetaFields) {
                // The same id goes into the tuple and to advance, so the tuple records the
                // segment-relative document whose values were read.
                reusableTuple.set(docIndex, docId);
            }

            // If any field has no value for this document, advance marks the product exhausted and
            // run emits nothing.
            cartesianProduct.advance(docId);

            // Collect tuples from this doc id
            cartesianProduct.run();
        }

        // Also reached when the loop stops on cancellation; an exception skips it.
        this.report.finish();
    }

    /**
     * Returns false when none of the three meta-fields is present, returns true when all three are
     * the last fields in the order shard, segment, doc, and throws otherwise. For example, with
     * schema size 5 only indexes 2, 3, 4 pass, while a missing meta-field or indexes 1, 2, 4 fail.
     */
    private boolean validateMetaFields(final TupleSchema tupleSchema) {
        final int shardIndex = tupleSchema.indexOf("_shard_id");
        final int segmentIndex = tupleSchema.indexOf("_segment_id");
        final int docIndex = tupleSchema.indexOf("_doc_id");

        if (shardIndex == -1 && segmentIndex == -1 && docIndex == -1) {
            // Early exit if we don't have meta-fields at all
            return false;
        } else if (shardIndex == -1 || segmentIndex == -1 || docIndex == -1) {
            throw new IllegalArgumentException("Error during projection phase: invalid meta-fields specification");
        }

        // Check that the 3 meta-fields are the last fields, in order: shard_id, segment_id, doc_id
        boolean isValid = true;
        isValid &= shardIndex == segmentIndex - 1;  // shard_id -> segment_id
        isValid &= segmentIndex == docIndex - 1;    // segment_id -> doc_id
        isValid &= docIndex == tupleSchema.getSize() - 1;

        if (isValid) {
            return true;
        } else {
            throw new IllegalArgumentException("Error during projection phase: invalid meta-fields specification");
        }
    }

    private Map<String, IndexFieldData> buildFieldDataMap(final VectorMetadata[] projectedFields, final SearchContext searchContext) {
        final Map<String, IndexFieldData> indexFieldDataMap = new HashMap<>();

        for (final VectorMetadata projectedField : projectedFields) {
            // A label with no mapped field type gets a null entry, which becomes an
            // EmptyTermStream and so drops every document of this segment; repeated labels share
            // one entry.
            final MappedFieldType fieldType = searchContext.smartNameFieldType(projectedField.label);

            indexFieldDataMap.put(projectedField.label, fieldType == null ? null : searchContext.getForField(fieldType));
        }

        return indexFieldDataMap;
    }

    private TermStream[] buildTermStreams(final VectorMetadata[] projectedFields,
            final Map<String, IndexFieldData> indexFieldDataMap, final LeafReaderContext leafReaderContext) {
        final TermStream[] termStreams = new TermStream[projectedFields.length];

        // Streams follow schema order, so stream i fills tuple position i during enumeration.
        for (int i = 0; i < projectedFields.length; i++) {
            termStreams[i] = TermStream.create(leafReaderContext, indexFieldDataMap.get(projectedFields[i].label));
        }

        return termStreams;
    }
}
