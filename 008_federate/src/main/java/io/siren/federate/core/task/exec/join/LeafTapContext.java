package io.siren.federate.core.task.exec.join;

import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.task.collect.DocSet;
import io.siren.federate.core.task.exec.Tap;
import io.siren.federate.core.task.exec.docvalues.AbstractDocValuesReader;
import io.siren.federate.core.task.exec.docvalues.DocValuesReader;
import io.siren.federate.core.task.exec.docvalues.SingleValueHolderReader;
import io.siren.federate.core.task.exec.join.PipelineSchemas.SchemaField;
import io.siren.federate.core.task.exec.join.PipelineSchemas.TapSchema;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.LeafReaderContext;
import org.elasticsearch.ElasticsearchException;

/**
 * The tap of one segment, over the documents collected in it. The tap is chosen from the schema:
 * a single keyword field is scanned for its unique values, through its terms when they are indexed
 * or through its sorted set doc values; a keyword key with the three meta fields is scanned with
 * them; any other single field is read from its doc values; several fields give the cartesian
 * product of their values, a row a combination.
 */
public class LeafTapContext implements TapFactory {

    private static final Set<String> META_FIELDS = Set.of("_doc_id", "_segment_id", "_shard_id");
    private static final Set<String> SINGLE_VALUED_FIELDS = Set.of("_doc_id", "_segment_id", "_shard_id", "_score", "_id");

    private final LeafReaderContext leafReaderContext;
    private final DocSet hits;
    private final TapSchema schema;

    public LeafTapContext(LeafReaderContext leafReaderContext, DocSet hits, TapSchema schema) {
        this.leafReaderContext = leafReaderContext;
        this.hits = hits;
        this.schema = schema;
    }

    @Override
    public TapSchema getSchema() {
        return schema;
    }

    @Override
    public Tap createTap(TaskContext taskContext, BufferAllocator allocator) {
        final PipelineSchemas.TapField[] fields = schema.getFields();
        if (fields.length == 1) {
            if (isKeyword(0)) {
                final FieldInfo fieldInfo = fieldInfo(0);
                if (fieldInfo != null && fieldInfo.getIndexOptions() != IndexOptions.NONE && hasTerms(0)) {
                    return new KeywordFieldScanTap(taskContext, schema, allocator, leafReaderContext, hits);
                }
                if (fieldInfo != null && fieldInfo.getDocValuesType() == DocValuesType.SORTED_SET) {
                    return new KeywordFieldSortedSetScanTap(taskContext, schema, allocator, leafReaderContext, hits);
                }
            }
            return new DocValuesScanTap(taskContext, schema, allocator, hits, reader(0));
        }
        final int[] keyOffsets = schema.getKeyOffsets();
        if (fields.length == 4 && keyOffsets.length == 1 && isKeyword(keyOffsets[0]) && hasTerms(keyOffsets[0])
                && Arrays.stream(fields).filter(f -> META_FIELDS.contains(f.getFieldName())).count() == 3) {
            return new KeywordAndMetaFieldScanTap(taskContext, schema, allocator, leafReaderContext, hits, keyOffsets[0]);
        }
        final DocValuesReader[] readers = Arrays.stream(fields).map(f -> ((SchemaField) f).getReader()).toArray(DocValuesReader[]::new);
        // with single-valued fields besides the first one, the other columns are filled by replaying
        // the hits of each batch
        if (Arrays.stream(fields).skip(1).allMatch(f -> SINGLE_VALUED_FIELDS.contains(f.getFieldName()))) {
            return new SingletonCartesianProductTap(taskContext, schema, allocator, hits, readers);
        }
        final AbstractDocValuesReader[] producers = Arrays.stream(readers).map(SingleValueHolderReader::new)
                .toArray(AbstractDocValuesReader[]::new);
        return new CartesianProductTap(taskContext, schema, allocator, hits, producers);
    }

    private DocValuesReader reader(int index) {
        return ((SchemaField) schema.get(index)).getReader();
    }

    private boolean isKeyword(int index) {
        return VectorType.fromArrowType(schema.get(index).getField().getType()) == VectorType.BINARY
                && !"_id".equals(schema.get(index).getFieldName());
    }

    private FieldInfo fieldInfo(int index) {
        return leafReaderContext.reader().getFieldInfos().fieldInfo(schema.get(index).getFieldName());
    }

    private boolean hasTerms(int index) {
        try {
            return leafReaderContext.reader().terms(schema.get(index).getFieldName()) != null;
        } catch (IOException e) {
            throw new ElasticsearchException(e);
        }
    }
}
