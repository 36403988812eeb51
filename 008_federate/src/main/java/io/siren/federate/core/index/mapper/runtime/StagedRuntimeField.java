/*
 * Base of runtime fields whose values come from rows a join staged in the DataStore, keyed by
 * job_id and a serialized DataId. At mapping-parse time createRuntimeField asks the subclass for
 * its field types. Building those types decodes data_id through script(), so a missing job_id or
 * data_id fails the mapping right away. At search time loadValues reads the partition for the
 * segment's shard and ordinal and groups the column's values by the document id in _doc_id.
 * Subclass scripts then look up their current document with valuesOf. The parsed parameters,
 * job_id and data_id first, are both the mapping's state and what toXContent writes back.
 */
package io.siren.federate.core.index.mapper.runtime;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.io.tuple.DataStoreReader;
import io.siren.federate.core.io.vector.BytesRefHolder;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.NamedWriteableAwareStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.MappingParserContext;
import org.elasticsearch.index.mapper.OnScriptError;
import org.elasticsearch.index.mapper.RuntimeField;
import org.elasticsearch.index.shard.ShardUtils;
import org.elasticsearch.script.CompositeFieldScript;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.lookup.SearchLookup;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Base of the runtime fields over the data a join staged for a job (job_id, data_id): the rows
 * staged under [shard id, segment] hold, in the _doc_id column, the ids of the documents of that
 * segment, and in the column named after the field, their values. A document gets every value of
 * its rows.
 */
public abstract class StagedRuntimeField extends RuntimeField.Builder {

    /**
     * Every staged batch must carry this column; each of its rows gives the segment-local document
     * id that the same row of the value column belongs to.
     */
    static final String DOC_ID_COLUMN = "_doc_id";

    /**
     * Mapping type name written back as "type" by toXContent and used in error messages and script
     * ids.
     */
    private final String type;
    private final String fieldName;
    private final DataStore dataStore;
    private final NamedWriteableRegistry namedWriteableRegistry;

    /**
     * Defaults to null, so an unset job_id is left out of toXContent; ObjectRuntimeField uses null
     * to pick source-backed members.
     */
    protected final FieldMapper.Parameter<String> jobId =
            FieldMapper.Parameter.stringParam("job_id", false, RuntimeField.initializerNotSupported(), null);
    /**
     * The named writeable bytes of the DataId: bytes when the mapping comes with the request, base64
     * when it comes as JSON.
     */
    protected final FieldMapper.Parameter<Object> dataId = new FieldMapper.Parameter<>("data_id", false, () -> null,
            (n, c, o) -> o, RuntimeField.initializerNotSupported(), XContentBuilder::field, Objects::toString);

    /**
     * Subclasses pass their own TYPE; name is both the runtime field name and the default column
     * name.
     */
    protected StagedRuntimeField(String type, DataStore dataStore, NamedWriteableRegistry namedWriteableRegistry, String name) {
        super(name);
        this.type = type;
        this.fieldName = name;
        this.dataStore = dataStore;
        this.namedWriteableRegistry = namedWriteableRegistry;
    }

    @Override
    protected List<FieldMapper.Parameter<?>> getParameters() {
        // Copied into a mutable list so that subclasses can add their own parameters to what this
        // returns.
        final List<FieldMapper.Parameter<?>> parameters = new ArrayList<>(super.getParameters());
        parameters.add(jobId);
        parameters.add(dataId);
        return parameters;
    }

    /**
     * The field types this runtime field exposes: its own, and for objects those of its members.
     */
    protected abstract Stream<MappedFieldType> createFieldTypes(String name);

    @Override
    protected RuntimeField createRuntimeField(MappingParserContext parserContext) {
        // The field types are built once here and reused by every search that uses this mapping.
        final List<MappedFieldType> fieldTypes = createFieldTypes(fieldName).toList();
        final List<FieldMapper.Parameter<?>> parameters = getParameters();
        return new RuntimeField() {
            @Override
            public String name() {
                return fieldName;
            }

            @Override
            public Stream<MappedFieldType> asMappedFieldTypes() {
                return fieldTypes.stream();
            }

            @Override
            public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
                // Writes the field back as {name: {type, parameters...}}; parameters whose value
                // is null are skipped.
                builder.startObject(fieldName);
                builder.field("type", type);
                for (FieldMapper.Parameter<?> parameter : parameters) {
                    if (parameter.getValue() != null) {
                        builder.field(parameter.name, parameter.getValue());
                    }
                }
                return builder.endObject();
            }
        };
    }

    @Override
    protected RuntimeField createChildRuntimeField(MappingParserContext parserContext, String parentName,
                                                   Function<SearchLookup, CompositeFieldScript.LeafFactory> parentScriptFactory,
                                                   OnScriptError onScriptError) {
        // Rejected because staged values are keyed by the field's own column and cannot come from
        // a parent composite script.
        throw new IllegalArgumentException("runtime field [" + fieldName + "] of type [" + type + "] cannot be part of a composite field");
    }

    /**
     * Stands for the staged values in the queries on the field, so that two fields over different
     * data never make equal queries.
     */
    protected Script script(String column) {
        // Example: type _siren_keyword, job "j1" and column "price" give "_siren_keyword:j1:<data
        // id identifier>:price", so the same column of different jobs or data differs.
        return new Script(type + ":" + jobId.getValue() + ":" + decodeDataId().getIdentifier() + ":" + column);
    }

    private DataId decodeDataId() {
        final Object value = dataId.getValue();
        // Both parameters are required here, even though the mapping accepts each one without the
        // other.
        if (jobId.getValue() == null || value == null) {
            throw new IllegalArgumentException("runtime field [" + fieldName + "] of type [" + type + "] needs [job_id] and [data_id]");
        }
        // A BytesReference is read as is, a byte[] is wrapped, and any other value is read as a
        // base64 string from JSON.
        final BytesReference bytes = value instanceof BytesReference reference ? reference
                : value instanceof byte[] array ? new BytesArray(array)
                : new BytesArray(Base64.getDecoder().decode(value.toString()));
        // The registry is needed because DataId is read as a named writeable, so its concrete
        // class comes from the stream.
        try (StreamInput in = new NamedWriteableAwareStreamInput(bytes.streamInput(), namedWriteableRegistry)) {
            return in.readNamedWriteable(DataId.class);
        } catch (IOException e) {
            // Bytes that do not deserialize into a DataId are reported as a mapping error and not
            // as an I/O failure.
            throw new IllegalArgumentException("runtime field [" + fieldName + "] has an invalid [data_id]", e);
        }
    }

    /**
     * The values of the column staged for the documents of the segment, by document id: Longs for a
     * numeric column, BytesRefs for a binary one.
     */
    protected Map<Integer, List<Object>> loadValues(LeafReaderContext context, String column, boolean binary) {
        // Partitions are keyed by [shard id, segment ordinal], for example ["3", "0"] for segment
        // 0 of shard 3, so each segment reads only its own rows.
        final String shard = Integer.toString(ShardUtils.extractShardId(context.reader()).id());
        final Partition partition;
        try {
            partition = new DataStoreReader(dataStore).getDataPartition(jobId.getValue(), decodeDataId(),
                    List.of(shard, Integer.toString(context.ord)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final Map<Integer, List<Object>> values = new HashMap<>();
        // A single holder is reused for both the doc id and numeric values, so the doc id must be
        // used before the value is read into it.
        final NullableUInt8Holder holder = new NullableUInt8Holder();
        final BytesRefHolder bytes = new BytesRefHolder();
        for (Batch batch : partition) {
            final ValueVector docIds = batch.getVectorByName(DOC_ID_COLUMN);
            final ValueVector vector = batch.getVectorByName(column);
            // A batch missing either column is an error, and the message names the missing one,
            // checking _doc_id first.
            if (docIds == null || vector == null) {
                throw new IllegalStateException("No staged column [" + (docIds == null ? DOC_ID_COLUMN : column) + "] for runtime field ["
                        + fieldName + "]");
            }
            for (int i = 0; i < docIds.size(); i++) {
                docIds.getValue(i, holder);
                // Rows with a null doc id or a null value are skipped, so a document whose rows
                // are all null gets no entry.
                if (holder.isSet == 0 || vector.isNull(i)) {
                    continue;
                }
                // Several rows for the same document append to one list in batch order, which is
                // how a document gets many values.
                final List<Object> docValues = values.computeIfAbsent((int) holder.value, doc -> new ArrayList<>());
                if (binary) {
                    vector.readVarBinary(i, bytes);
                    // Copied because the BytesRefHolder is reused for each row, so without the
                    // copy earlier entries could see later bytes.
                    docValues.add(BytesRef.deepCopyOf(bytes.bytes));
                } else {
                    // This overwrites the doc id just used; it is safe only because the map entry
                    // was already fetched.
                    vector.getValue(i, holder);
                    docValues.add(holder.value);
                }
            }
        }
        return values;
    }

    /**
     * Documents with no staged rows get an immutable empty list, never null.
     */
    static List<Object> valuesOf(Map<Integer, List<Object>> values, int doc) {
        return values.getOrDefault(doc, Collections.emptyList());
    }
}
