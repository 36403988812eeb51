/*
 * Builds a semi-join query over one or more join conditions and carries it between nodes, where it
 * is turned into a Lucene query. The builder travels only through the stream methods, whose read
 * order must match the write order. doXContent writes a readable view of it, while fromXContent
 * always throws. doToQuery resolves the conditions and uses a numeric range join when the only
 * condition is a range, and the multi-condition join otherwise. It then wraps the result for
 * caching and, for PIT paths, in a PitCachingQuery.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.search.Query;
import org.elasticsearch.action.search.c;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

public class MultiConditionalSemiJoinQueryBuilder extends BaseJoinQueryBuilder<MultiConditionalSemiJoinQueryBuilder> {
    public static final String WRITEABLE_NAME = "multi_conditional_semi_join";

    /**
     * Kept in list order; the stream constructor rebuilds them in the order doWriteTo writes them.
     */
    protected List<JoinCondition> conditions;

    public MultiConditionalSemiJoinQueryBuilder(String jobId, DeweyPath joinDeweyPath, DataId inputDataId,  List<JoinCondition> conditions, CacheKey cacheKey) {
        super(jobId, joinDeweyPath, inputDataId, cacheKey);
        this.conditions = conditions;
    }

    public MultiConditionalSemiJoinQueryBuilder(final StreamInput in) throws IOException {
        super(in);
        // Read right after the base-class fields, the same position where doWriteTo writes them,
        // so changing only one side breaks reading.
        this.conditions = in.readCollectionAsList(JoinCondition::new);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        super.doWriteTo(out);
        out.writeCollection(conditions);
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject(WRITEABLE_NAME);
        builder.field(JOB_ID_FIELD.getPreferredName(), jobId);
        builder.field(INPUT_DATA_ID_FIELD.getPreferredName(), (Object) inputDataId);
        builder.field(DEWEY_PATH_FIELD.getPreferredName(), joinDeweyPath);

        builder.startArray("join_conditions");
            for(JoinCondition condition : conditions) {
                condition.toXContent(builder, params);
            }
        builder.endArray();
        builder.endObject();
    }

    @Override
    protected Query doToQuery(SearchExecutionContext ise) throws IOException {
        // The cast below needs class c; any other context fails here with an
        // IllegalStateException.
        if (!(ise instanceof c)) {
            throw new IllegalStateException("The passed SearchExecutionContext needs to be a SearchJoinExecutionContext");
        }

        c sjec = (c) ise;
        final DataStore dataStore = sjec.a().getDataStore();

        List<JoinConditionIterable> joinConditionQueryIterables = JoinConditionResolver.resolve(sjec, conditions);

        Query query;

        // A lone RangeJoinCondition2 gets the dedicated NumericRangeJoinQuery, typed by its left
        // field. Two or more conditions, or an empty list, go to MultiConditionalIndexJoinQuery,
        // which matches nothing when the list is empty.
        if(joinConditionQueryIterables.size() == 1 && joinConditionQueryIterables.get(0) instanceof RangeJoinCondition2) {
            RangeJoinCondition2 rangeCondition = (RangeJoinCondition2) joinConditionQueryIterables.get(0);
            query = new NumericRangeJoinQuery(jobId, inputDataId, dataStore, sjec.getFieldType(rangeCondition.getLeftField()), rangeCondition, getCacheKey());
        } else {
            query = new MultiConditionalIndexJoinQuery(jobId, dataStore, inputDataId, joinConditionQueryIterables, getCacheKey());
        }
       final CachingWrapperQuery cachingWrapperQuery = new CachingWrapperQuery(query, sjec);
       // Caching is switched on only when the data store holds an entry for this job and input id,
       // and that entry asks for caching; with no entry the wrapper stays uncached.
       dataStore.findEntry(jobId, inputDataId.getId()).ifPresent(dataEntry -> {
           if(dataEntry.shouldCache()) {
               cachingWrapperQuery.cache();
           }
       });
        // PIT wrapping needs both a value from a_4 and a PIT dewey path, and is keyed on the
        // path's first component.
        if (sjec.a_4().isPresent() && joinDeweyPath.isPit()) {
            final PitContext pitCache = (PitContext) sjec.a_4().get();
            return new PitCachingQuery(cachingWrapperQuery, pitCache, joinDeweyPath.getComponents()[0]);
        } else {
            return cachingWrapperQuery;
        }
    }

    public static MultiConditionalSemiJoinQueryBuilder fromXContent(XContentParser parser) throws IOException {
        // Always throws, so this query can't be built from a request body.
        throw new IllegalArgumentException("Cannot create a MultiConditionalIndexJoinQueryBuilder from xContent");
    }

    @Override
    public String getWriteableName() {
        return WRITEABLE_NAME;
    }

}
