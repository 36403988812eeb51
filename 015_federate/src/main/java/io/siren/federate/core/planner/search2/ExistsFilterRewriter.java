/*
 * Adds exists filters to a join node's query so that only documents holding every qualifying
 * projected field match. A field qualifies when it is stored, searchable, not reserved, not a
 * runtime mapping and not of `IdType`. The original query becomes the must clause, or match-all
 * when it is absent, and the request is updated in place.
 */
package io.siren.federate.core.planner.search2;

import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.PhysicalField;
import io.siren.federate.core.planner.schema.IndexTable;
import io.siren.federate.core.planner.schema.types.IdType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public class ExistsFilterRewriter {
    public void rewriteSearchRequest(JoinRel node) {
        SearchRequest searchRequest = node.getSearchRequest();
        QueryBuilder rewritten = withExistsFilters(searchRequest.source().query(), node.getFields(),
                                                   searchRequest.source().runtimeMappings());
        searchRequest.source().query(rewritten);
    }

    private QueryBuilder withExistsFilters(QueryBuilder query,
                                          PhysicalField[] projectedFields,
                                          Map<String, Object> runtimeMappings) {
        // For fields a (derived) and b (a plain searchable field), only b passes, giving
        // bool(must: query, filter: exists(b)).
        List<ExistsQueryBuilder> fieldExistQueries = Arrays.stream(projectedFields).filter(field -> needsExistsFilter(field, runtimeMappings))
                .map(field -> new ExistsQueryBuilder(field.getFieldName())).toList();
        if (!fieldExistQueries.isEmpty()) {
            BoolQueryBuilder builder = new BoolQueryBuilder();
            // A null query is replaced with match-all, so that only the exists filters restrict
            // the hits.
            builder.must(query != null ? query : new MatchAllQueryBuilder());
            fieldExistQueries.forEach(builder::filter);
            return builder;
        }
        // When no field qualifies, the query is returned unchanged, and this may be null.
        return query;
    }

    private static boolean needsExistsFilter(PhysicalField field, Map<String, Object> runtimeMappings) {
        return !field.isDerived() &&
            field.getColumnType().isSearchable() &&
            !IndexTable.isReservedField(field.getFieldName()) &&
            !runtimeMappings.containsKey(field.getFieldName()) &&
            field.getJavaType() != IdType.class;
    }
}
