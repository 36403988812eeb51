/*
 * Translates Elasticsearch query builders, and Lucene queries parsed from query strings, into
 * Calcite row expressions over a virtual index backed by a JDBC table. The translate method
 * dispatches on the query type. Compound queries (bool and Lucene boolean) recurse through the
 * dispatchers and combine their children's predicates with AND, OR and NOT. Leaf queries resolve a
 * column through the VirtualIndexContext and compare it with literals built by that context. Every
 * path returns JoinConditions, which hold predicates plus the correlation variables and foreign
 * indices that joins add when they build an EXISTS subquery on the RelBuilder shared through the
 * context.
 */
package io.siren.federate.connector.filter;

import io.siren.federate.connector.jdbc.JdbcQueryContext;
import io.siren.federate.connector.jdbc.JoinConditions;
import io.siren.federate.connector.jdbc.SimplifyingRelBuilder;
import io.siren.federate.connector.jdbc.VirtualIndexContext;
import io.siren.federate.connector.jdbc.query.ExtraFilterQuery;
import io.siren.federate.connector.operator.CaseFunctions;
import io.siren.federate.connector.virtualindex2.VirtualIndex;
import io.siren.federate.core.index.query.JoinQueryBuilder;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCorrelVariable;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSubQuery;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.Holder;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.MatchPhrasePrefixQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;

/**
 * Keeps no state besides the query context, and only join translation reads that context: it uses
 * it to resolve the joined indices, check their datasource and supply the zone id for the child
 * context.
 */
public class QueryTranslator {

    /**
     * Time zone passed to buildLiteral for term, terms, match and ids values. Range queries pass
     * the request's own time zone instead, and Lucene term ranges pass null.
     */
    private static final String DEFAULT_TIMEZONE = "UTC";

    private final JdbcQueryContext queryContext;

    public QueryTranslator(JdbcQueryContext queryContext) {
        this.queryContext = queryContext;
    }

    /**
     * Entry point, also re-entered for each child of a bool query and for the inner query of a
     * join. A null query and a function_score query both yield conditions with no predicate, so
     * neither restricts the rows; function_score's inner query is not translated at all. match_all
     * and match_none become a single true or false literal.
     */
    public JoinConditions translate(VirtualIndexContext builderContext, QueryBuilder query) {
        if (query == null) {
            return new JoinConditions();
        }
        if (query instanceof BoolQueryBuilder) {
            return translateBoolQuery(builderContext, (BoolQueryBuilder)query);
        }
        if (query instanceof QueryStringQueryBuilder) {
            return translateQueryString(builderContext, (QueryStringQueryBuilder)query);
        }
        if (query instanceof MatchAllQueryBuilder) {
            return new JoinConditions(Collections.singletonList(builderContext.trueLiteral()));
        }
        if (query instanceof MatchNoneQueryBuilder) {
            return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }
        if (query instanceof MatchQueryBuilder) {
            return translateMatchQuery(builderContext, (MatchQueryBuilder)query);
        }
        if (query instanceof MatchPhraseQueryBuilder) {
            return translateMatchPhraseQuery(builderContext, (MatchPhraseQueryBuilder)query);
        }
        if (query instanceof MatchPhrasePrefixQueryBuilder) {
            return translateMatchPhrasePrefixQuery(builderContext, (MatchPhrasePrefixQueryBuilder)query);
        }
        if (query instanceof TermQueryBuilder) {
            return translateTermQuery(builderContext, (TermQueryBuilder)query);
        }
        if (query instanceof TermsQueryBuilder) {
            return translateTermsQuery(builderContext, (TermsQueryBuilder)query);
        }
        if (query instanceof RangeQueryBuilder) {
            return translateRangeQuery(builderContext, (RangeQueryBuilder)query);
        }
        if (query instanceof JoinQueryBuilder) {
            return translateJoinQuery(builderContext, (JoinQueryBuilder)query);
        }
        if (query instanceof ExistsQueryBuilder) {
            return translateExistsQuery(builderContext, (ExistsQueryBuilder)query);
        }
        if (query instanceof IdsQueryBuilder) {
            return translateIdsQuery(builderContext, (IdsQueryBuilder)query);
        }
        if (query instanceof FunctionScoreQueryBuilder) {
            return new JoinConditions();
        }

        // Any other builder type is rejected by name instead of being silently ignored, so a
        // filter is never dropped without notice.
        throw new ElasticsearchParseException("Unsupported query: {}", query.getWriteableName());
    }

    /**
     * A query string of exactly "*" returns conditions with no predicate, matching every row
     * without invoking the parser.
     */
    private JoinConditions translateQueryString(VirtualIndexContext builderContext, QueryStringQueryBuilder query) {
        final JoinConditions result = new JoinConditions();

        String queryString = query.queryString();
        if (queryString.equals("*")) {
            return result;
        }

        // KeywordAnalyzer keeps each term as one token without lowercasing, so values reach SQL
        // exactly as typed. The empty default field means unqualified terms arrive with an empty
        // field name, which translateLuceneTerm sends to the full-text search condition. Leading
        // wildcards are allowed, so "*son" becomes a WildcardQuery. Splitting on whitespace turns
        // "a b" into separate clauses of a BooleanQuery.
        Analyzer analyzer = new KeywordAnalyzer();
        QueryParser queryParser = new QueryParser("", analyzer);
        queryParser.setAllowLeadingWildcard(true);
        queryParser.setSplitOnWhitespace(true);
        try {
            Query parsedQuery = queryParser.parse(queryString);
            result.merge(translateLuceneQuery(builderContext, parsedQuery));
        } catch (ParseException e) {
            // Parser syntax errors surface as the same exception type used for unsupported
            // queries.
            throw new ElasticsearchParseException("An error occurred while parsing a querystring query:", e);
        }
        return result;
    }

    /**
     * Only boolean, term, wildcard, prefix, term range and match-all Lucene queries are handled.
     * Any other parsed form, such as a fuzzy or regexp query, is rejected with its string form in
     * the message.
     */
    private JoinConditions translateLuceneQuery(VirtualIndexContext builderContext, Query query) {
        if (query == null) return new JoinConditions();

        if (query instanceof BooleanQuery) {
            return translateLuceneBoolean(builderContext, (BooleanQuery)query);
        }
        if (query instanceof TermQuery) {
            return translateLuceneTerm(builderContext, (TermQuery)query);
        }
        if (query instanceof WildcardQuery) {
            return translateLuceneWildcard(builderContext, (WildcardQuery)query);
        }
        if (query instanceof PrefixQuery) {
            return translateLucenePrefix(builderContext, (PrefixQuery)query);
        }
        if (query instanceof TermRangeQuery) {
            return translateLuceneTermRange(builderContext, (TermRangeQuery)query);
        }
        if (query instanceof MatchAllDocsQuery) {
            return translateLuceneMatchAll(builderContext, (MatchAllDocsQuery)query);
        }

        throw new ElasticsearchParseException("Unsupported query: {}", query.toString());
    }

    /**
     * Sorts each clause's translation into one of four buckets by its occur flag. MUST and FILTER
     * predicates are AND-ed, SHOULD predicates are OR-ed, and MUST_NOT predicates become
     * NOT(OR(...)). Each non-empty bucket adds one predicate to the result, and the SHOULD group
     * is added as its own predicate even when MUST clauses exist. Example: "a:1 -b:2" parses to a
     * SHOULD clause and a MUST_NOT clause, giving the two predicates OR(a = 1) and NOT(OR(b = 2)).
     */
    private JoinConditions translateLuceneBoolean(VirtualIndexContext builderContext, BooleanQuery query) {
        final JoinConditions result = new JoinConditions();
        final JoinConditions shouldFilterContext = new JoinConditions();
        final JoinConditions mustFilterContext = new JoinConditions();
        final JoinConditions mustNotFilterContext = new JoinConditions();
        final JoinConditions filterFilterContext = new JoinConditions();
        for (BooleanClause clause : query.clauses()) {
            Query clauseQuery = clause.getQuery();
            if (clause.getOccur() == BooleanClause.Occur.MUST) {
                mustFilterContext.merge(translateLuceneQuery(builderContext, clauseQuery));
            }
            if (clause.getOccur() == BooleanClause.Occur.FILTER) {
                filterFilterContext.merge(translateLuceneQuery(builderContext, clauseQuery));
            }
            if (clause.getOccur() == BooleanClause.Occur.SHOULD) {
                shouldFilterContext.merge(translateLuceneQuery(builderContext, clauseQuery));
            }
            if (clause.getOccur() == BooleanClause.Occur.MUST_NOT) {
                mustNotFilterContext.merge(translateLuceneQuery(builderContext, clauseQuery));
            }
        }


        // A bucket whose clauses produced no predicates, for example only match-all-free empty
        // conditions, contributes nothing rather than a false literal. The bucket's correlations
        // travel with its predicate so that an enclosing join can still declare them.
        if (mustFilterContext.getPredicates().size() > 0) {
            result.addCorrelations(mustFilterContext.getForeignIndices(), mustFilterContext.getCorrelVariables());
            result.addPredicate(builderContext.getRelBuilder().and(mustFilterContext.getPredicates().toArray(new RexNode[]{})));
        }
        //TODO handle boost score
        if (filterFilterContext.getPredicates().size() > 0) {
            result.addCorrelations(filterFilterContext.getForeignIndices(), filterFilterContext.getCorrelVariables());
            result.addPredicate(builderContext.getRelBuilder().and(filterFilterContext.getPredicates().toArray(new RexNode[]{})));
        }
        if (shouldFilterContext.getPredicates().size() > 0) {
            result.addCorrelations(shouldFilterContext.getForeignIndices(), shouldFilterContext.getCorrelVariables());
            result.addPredicate(builderContext.getRelBuilder().or(shouldFilterContext.getPredicates().toArray(new RexNode[]{})));
        }
        if (mustNotFilterContext.getPredicates().size() > 0) {
            result.addCorrelations(mustFilterContext.getForeignIndices(), mustNotFilterContext.getCorrelVariables());
            result.addPredicate(builderContext.getRelBuilder().not(builderContext.getRelBuilder().or(mustNotFilterContext.getPredicates().toArray(new RexNode[]{}))));
        }
        return result;
    }

    /**
     * Short-circuits filters on the field the context treats as the index field. The value is
     * compared with this virtual index's name and answered with a prebuilt true or false
     * condition. For example, with virtual index "orders", the value "orders" gives true and
     * "users" gives false. Any other field comes back with null conditions, so the caller goes on
     * to build a column predicate. Callers that pass a null value always get the false condition
     * for the index field, because equals(null) is false.
     */
    private FieldFilter preprocessField(VirtualIndexContext builderContext, String fieldName, Object fieldValue) {
        if (VirtualIndexContext.isIndexField(fieldName)) {
            if (builderContext.getVirtualIndexName().equals(fieldValue)) {
                return new FieldFilter(fieldName, fieldValue, new JoinConditions(Collections.singletonList(builderContext.trueLiteral())));
            } else {
                return new FieldFilter(fieldName, fieldValue, new JoinConditions(Collections.singletonList(builderContext.falseLiteral())));
            }
        }
        return new FieldFilter(fieldName, fieldValue, null);
    }

    /**
     * An empty field name comes from an unqualified term in the query string. Such a term is
     * handed to the context's search condition instead of being compared with one column.
     */
    private JoinConditions translateLuceneTerm(VirtualIndexContext builderContext, TermQuery query) {
        if (StringUtils.isEmpty(query.getTerm().field())) {
            return new JoinConditions(Collections.singletonList(builderContext.buildSearchCondition(query.getTerm().text())));
        }

        FieldFilter preProcessing = preprocessField(builderContext, query.getTerm().field(), query.getTerm().text());
        // An index-field term is fully answered by the prebuilt true or false literal.
        if (preProcessing.hasFilterContext()) return preProcessing.getFilterContext();

        // The cast holds because a Lucene term's text is always a String.
        String fieldValue = (String) preProcessing.getFieldValue();
        String fieldName = preProcessing.getFieldName();

        // A field that is not a column of this table cannot match, so the term becomes false
        // instead of failing. The same rule is used by every leaf translator below.
        if (!builderContext.hasColumn(fieldName)) {
            return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }
        RexNode field = builderContext.field(fieldName);
        // buildLiteral receives the column expression so it can type the text value to match the
        // column, using UTC for any date parsing.
        RexNode value = builderContext.buildLiteral(field, fieldValue, null, null, DEFAULT_TIMEZONE);
        JoinConditions result = new JoinConditions();
        result.addPredicate(builderContext.getRelBuilder().equals(field, value));
        return result;
    }

    /**
     * Turns a Lucene wildcard into SQL LIKE. A bare "*" short-circuits to true, and otherwise "*"
     * maps to "%" and "?" maps to "_". Example: "ab*c?" becomes LIKE 'ab%c_'.
     */
    private JoinConditions translateLuceneWildcard(VirtualIndexContext builderContext, WildcardQuery query) {
        FieldFilter preProcessing = preprocessField(builderContext, query.getTerm().field(), query.getTerm().text());

        String fieldValue = (String) preProcessing.getFieldValue();
        String fieldName = preProcessing.getFieldName();

        // Wildcards are refused whenever the FieldFilter reports isFieldNameValid, before any
        // column lookup.
        if (preProcessing.isFieldNameValid()) {
            throw new ElasticsearchParseException("Wildcard queries are not supported on the _index fields.");
        }

        if (!builderContext.hasColumn(fieldName)) {
            return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }

        // StringUtils.equals is null-safe, so a null value simply falls through to the LIKE path.
        if (StringUtils.equals(fieldValue, "*")) {
            return new JoinConditions(Collections.singletonList(builderContext.trueLiteral()));
        }
        final JoinConditions result = new JoinConditions();
        RexNode field = builderContext.field(fieldName);
        String convertedValue = fieldValue.replace("*", "%").replace("?", "_");
        RexNode value = builderContext.literal(convertedValue);
        result.addPredicate(builderContext.getRelBuilder().call(SqlStdOperatorTable.LIKE, field, value));
        return result;
    }

    /**
     * A prefix becomes LIKE with a trailing "%"; for example, "abc" becomes LIKE 'abc%'.
     */
    private JoinConditions translateLucenePrefix(VirtualIndexContext builderContext, PrefixQuery query) {
        FieldFilter preProcessing = preprocessField(builderContext, query.getPrefix().field(), query.getPrefix().text());

        String fieldValue = (String) preProcessing.getFieldValue();
        String fieldName = preProcessing.getFieldName();

        // When isFieldNameValid holds and the virtual index name starts with the prefix, the
        // prefix is answered with true. For example, "ord" against index "orders" gives true.
        if (preProcessing.isFieldNameValid() && builderContext.getVirtualIndexName().startsWith(fieldValue)) {
            return new JoinConditions(Collections.singletonList(builderContext.trueLiteral()));
        }

        if (!builderContext.hasColumn(fieldName)) {
            return  new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }
        final JoinConditions result = new JoinConditions();
        RexNode field = builderContext.field(fieldName);
        String convertedValue = fieldValue.concat("%");
        RexNode value = builderContext.literal(convertedValue);
        result.addPredicate(builderContext.getRelBuilder().call(SqlStdOperatorTable.LIKE, field, value));
        return result;
    }

    /**
     * Handles query-string ranges such as "[a TO z]" or "{a TO *}", where an open end arrives as a
     * null term. Each bound is built as a typed literal with no format and a null time zone.
     */
    private JoinConditions translateLuceneTermRange(VirtualIndexContext builderContext, TermRangeQuery query) {
        FieldFilter preProcessing = preprocessField(builderContext, query.getField(), null);

        if (preProcessing.isFieldNameValid()) {
            throw new ElasticsearchParseException("Term range queries are not supported on the _index fields.");
        }

        String fieldName = preProcessing.getFieldName();
        if (!builderContext.hasColumn(fieldName)) {
            return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }

        final JoinConditions result = new JoinConditions();
        RexNode field = builderContext.field(fieldName);
        RexNode from;
        if (query.getLowerTerm() == null) {
            from = null;
        } else {
            // The rounding flag follows Elasticsearch date-math rules: an exclusive lower bound
            // rounds up and an inclusive upper bound rounds up. Example: {x TO y] builds the lower
            // literal with roundUp true and the upper literal with roundUp true. [x TO y} builds
            // both with roundUp false.
            boolean roundUp = !query.includesLower();
            from = builderContext.buildLiteral(field, query.getLowerTerm().utf8ToString(), null, roundUp, null);
        }
        RexNode to;
        if (query.getUpperTerm() == null) {
            to = null;
        } else{
            boolean roundUp = query.includesUpper();
            to = builderContext.buildLiteral(field, query.getUpperTerm().utf8ToString(), null, roundUp, null);
        }
        // The inclusive flags pick the operators, so "[5 TO 10}" yields field >= 5 AND field < 10.
        SqlOperator lowerOperator = query.includesLower() ?
                SqlStdOperatorTable.GREATER_THAN_OR_EQUAL :
                SqlStdOperatorTable.GREATER_THAN;

        RexNode lowerNode;
        if (from != null) {
            lowerNode = builderContext.getRelBuilder().call(lowerOperator, field, from);
        } else {
            lowerNode = null;
        }

        SqlOperator upperOperator = query.includesUpper() ?
                SqlStdOperatorTable.LESS_THAN_OR_EQUAL :
                SqlStdOperatorTable.LESS_THAN;

        RexNode upperNode;
        if (to != null) {
            upperNode = builderContext.getRelBuilder().call(upperOperator, field, to);
        } else {
            upperNode = null;
        }

        // A range with one open end reduces to a single comparison. If both ends are open, no
        // comparison exists and the range is rejected.
        RexNode rangeFilter;
        if (lowerNode != null && upperNode != null) {
            rangeFilter = builderContext.getRelBuilder().and(lowerNode, upperNode);
        } else if (lowerNode != null) {
            rangeFilter = lowerNode;
        } else if (upperNode != null) {
            rangeFilter = upperNode;
        } else {
            throw new ElasticsearchParseException("Invalid range filterHierarchy specified for field {}", query.getField());
        }

        result.addPredicate(rangeFilter);
        return result;
    }

    private JoinConditions translateLuceneMatchAll(VirtualIndexContext builderContext, MatchAllDocsQuery query) {
        return new JoinConditions(Collections.singletonList(builderContext.trueLiteral()));
    }

    /**
     * Translates a join into a correlated EXISTS subquery over the right-hand table. The steps
     * build on the shared RelBuilder in a fixed order: create the correlation variable, scan the
     * right table, translate the child query against it, then pop it with build().
     */
    private JoinConditions translateJoinQuery(VirtualIndexContext builderContext, JoinQueryBuilder builder) {
        SimplifyingRelBuilder currentBuilder = builderContext.getRelBuilder();
        final JoinConditions result = new JoinConditions();


        SearchRequest searchRequest = builder.getSearchRequest();
        // The join's target indices must resolve to exactly one virtual index. An empty result
        // means none of the targets is a virtual index.
        Map<String, VirtualIndex> resolved = queryContext.getVirtualIndexResolver().resolve(searchRequest.indices());
        if (resolved.size() == 0) {
            throw new ElasticsearchParseException("Joins between virtual and normal indices are currently not supported..");
        }

        if (resolved.size() != 1) {
            throw new ElasticsearchParseException("Joins between multiple JDBC tables are currently not supported.");
        }

        resolved.forEach((identifier, rightProperties) -> {
            // The right table must live in the same datasource as the current query, because the
            // EXISTS subquery runs inside a single SQL statement.
            if (!rightProperties.getDatasourceName().equals(queryContext.getDatasource().getName())) {
                throw new ElasticsearchParseException("Joins between JDBC tables in different datasources are currently not supported.");
            }
            // The holder starts empty and is filled by variable(). That call runs before scan, so
            // the variable refers to the outer (left) input that is currently on the builder's
            // stack.
            Holder<RexCorrelVariable> correlVariable = Holder.of(null);
            currentBuilder.variable(correlVariable);
            currentBuilder.scan(rightProperties.getVirtualIndexName());

            // getJoinFields()[1] is read from the freshly scanned right table on top of the stack,
            // and getJoinFields()[0] is read through the correlation variable from the outer row.
            // This equality is what ties each right row to its left row.
            RexNode correlation = currentBuilder.equals(currentBuilder.field(builder.getJoinFields()[1]), currentBuilder.field(correlVariable.get(), builder.getJoinFields()[0]));

            // The child query is translated against a fresh context for the right table that
            // shares the same builder. Nested joins inside it therefore stack their own scans
            // above this one, and they return their correlations in childContext.
            JoinConditions childContext = translate(
                    new VirtualIndexContext(currentBuilder, queryContext.getZoneId(), rightProperties.getPrimaryKey(), rightProperties.getVirtualIndexName(),
                            rightProperties.getColumnNames(), rightProperties.getSearchFields()), builder.getSearchRequest().source().query());

            childContext.addPredicate(correlation);

            // The child's predicates, including the join equality, are applied together with the
            // correlation variables they reference.
            currentBuilder.correlatedFilters(childContext.getCorrelVariables(), childContext.getPredicates());

            // The EXISTS subquery is built inside a privileged block.
            RexSubQuery exists = AccessController.doPrivileged((PrivilegedAction<RexSubQuery>) () -> RexSubQuery.exists(currentBuilder.build()));

            // The correlation variable is recorded against the right index's join field, so the
            // enclosing caller can declare it on the outer relation that the EXISTS refers to.
            result.addCorrelation(rightProperties.getJoinField(), correlVariable.get());
            result.addPredicate(exists);
        });

        return result;
    }

    /**
     * Combines bool clauses the same way as the Lucene boolean translation: must and filter are
     * AND-ed, should is OR-ed, and must_not becomes NOT(OR(...)). Example: must [a = 1, b = 2]
     * with must_not [c = 3] yields AND(a = 1, b = 2) and NOT(OR(c = 3)). Under NOT(OR), one
     * matching must_not clause excludes the row.
     */
    private JoinConditions translateBoolQuery(VirtualIndexContext builderContext, BoolQueryBuilder query) {
        final JoinConditions result = new JoinConditions();
        final JoinConditions mustFilters = new JoinConditions();
        final JoinConditions mustNotFilters = new JoinConditions();
        final JoinConditions filterFilters = new JoinConditions();
        final JoinConditions shouldFilters = new JoinConditions();

        for (QueryBuilder builder : query.must()) {
            mustFilters.merge(translate(builderContext, builder));
        }

        for (QueryBuilder builder : query.filter()) {
            filterFilters.merge(translate(builderContext, builder));
        }

        for (QueryBuilder builder : query.mustNot()) {
            mustNotFilters.merge(translate(builderContext, builder));
        }

        for (QueryBuilder builder : query.should()) {
            shouldFilters.merge(translate(builderContext, builder));
        }

        // The truncated flag is raised if any child in any bucket reported truncation. The flag is
        // set before the predicates are assembled and does not depend on whether a bucket is
        // empty.
        result.setTruncated(mustFilters.isTruncated() || mustNotFilters.isTruncated() || filterFilters.isTruncated() || shouldFilters.isTruncated());

        if (mustFilters.getPredicates().size() > 0) {
            result.addCorrelations(mustFilters.getForeignIndices(), mustFilters.getCorrelVariables());
            result.addPredicate(builderContext.getRelBuilder().and(mustFilters.getPredicates().toArray(new RexNode[]{})));
        }
        //TODO handle boost score
        if (filterFilters.getPredicates().size() > 0) {
            result.addCorrelations(filterFilters.getForeignIndices(), filterFilters.getCorrelVariables());
            result.addPredicate(builderContext.getRelBuilder().and(filterFilters.getPredicates().toArray(new RexNode[]{})));
        }
        if (shouldFilters.getPredicates().size() > 0) {
            result.addCorrelations(shouldFilters.getForeignIndices(), shouldFilters.getCorrelVariables());
            result.addPredicate(builderContext.getRelBuilder().or(shouldFilters.getPredicates().toArray(new RexNode[]{})));
        }
        if (mustNotFilters.getPredicates().size() > 0) {
            result.addCorrelations(mustNotFilters.getForeignIndices(), mustNotFilters.getCorrelVariables());
            result.addPredicate(builderContext.getRelBuilder().not(builderContext.getRelBuilder().or(mustNotFilters.getPredicates().toArray(new RexNode[]{}))));
        }
        return result;
    }

    /**
     * Translates an Elasticsearch range into one or two comparisons, with literals parsed through
     * the query's format and time zone. Example: gte 10 and lt 20 give field >= 10 AND field < 20.
     */
    private JoinConditions translateRangeQuery(VirtualIndexContext builderContext, RangeQueryBuilder query) {
        FieldFilter preProcessing = preprocessField(builderContext, query.fieldName(), null);

        // Ranges are refused whenever the FieldFilter reports isFieldNameValid. Because the value
        // passed is null, the prebuilt condition is never used here.
        if (preProcessing.isFieldNameValid()) {
            throw new ElasticsearchParseException("Range queries are not supported on the _index fields.");
        }

        String fieldName = preProcessing.getFieldName();
        if (!builderContext.hasColumn(fieldName)) {
            return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }
        RexNode field = builderContext.field(fieldName);
        // The request's time zone may be null; it is handed to buildLiteral unchanged, unlike the
        // UTC default used by term and match queries.
        String timezone = query.timeZone();

        RexNode from;
        if (query.from() == null) {
            from = null;
        } else {
            // Same rounding rule as the Lucene range: gt rounds up, gte rounds down, lte rounds up
            // and lt rounds down. This rule only changes the result for date-math values.
            boolean roundUp = !query.includeLower();
            from = builderContext.buildLiteral(field, query.from(), query.format(), roundUp, timezone);
        }
        RexNode to;
        if (query.to() == null) {
            to = null;
        } else{
            boolean roundUp = query.includeUpper();
            to = builderContext.buildLiteral(field, query.to(), query.format(), roundUp, timezone);
        }
        SqlOperator lowerOperator = query.includeLower() ?
                SqlStdOperatorTable.GREATER_THAN_OR_EQUAL :
                SqlStdOperatorTable.GREATER_THAN;

        RexNode lowerNode;
        if (from != null) {
            lowerNode = builderContext.getRelBuilder().call(lowerOperator, field, from);
        } else {
            lowerNode = null;
        }

        SqlOperator upperOperator = query.includeUpper() ?
                SqlStdOperatorTable.LESS_THAN_OR_EQUAL :
                SqlStdOperatorTable.LESS_THAN;

        RexNode upperNode;
        if (to != null) {
            upperNode = builderContext.getRelBuilder().call(upperOperator, field, to);
        } else {
            upperNode = null;
        }

        RexNode rangeFilter;
        if (lowerNode != null && upperNode != null) {
            rangeFilter = builderContext.getRelBuilder().and(lowerNode, upperNode);
        } else if (lowerNode != null) {
            rangeFilter = lowerNode;
        } else if (upperNode != null) {
            rangeFilter = upperNode;
        } else {
            throw new ElasticsearchParseException("Invalid range filterHierarchy specified for field {}", query.fieldName());
        }
        return new JoinConditions(Collections.singletonList(rangeFilter));
    }

    /**
     * A match query is treated as an exact equality on the column, not as full-text search. For
     * example, match {name: "John Smith"} becomes name = 'John Smith'. Because no analysis takes
     * place, a custom analyzer is rejected.
     */
    private JoinConditions translateMatchQuery(VirtualIndexContext builderContext, MatchQueryBuilder query) {
        if (query.analyzer() != null) throw new ElasticsearchParseException("Analyzers are not supported on match queries.");

        FieldFilter preProcessing = preprocessField(builderContext, query.fieldName(), query.value());

        if (preProcessing.hasFilterContext()) return preProcessing.getFilterContext();

        String fieldName = preProcessing.getFieldName();
        Object fieldValue = preProcessing.getFieldValue();

        if (!builderContext.hasColumn(fieldName)) {
            return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }
        RexNode field = builderContext.field(fieldName);
        // The value is typed against the column, so a numeric column compares with a numeric
        // literal even when the JSON value was a string.
        RexNode value = builderContext.buildLiteral(field, fieldValue, null, null, DEFAULT_TIMEZONE);

        return new JoinConditions(Collections.singletonList(builderContext.getRelBuilder().equals(field, value)));
    }

    /**
     * Identical to the match translation: the phrase becomes one equality on the whole value.
     */
    private JoinConditions translateMatchPhraseQuery(VirtualIndexContext builderContext, MatchPhraseQueryBuilder query) {
        if (query.analyzer() != null) throw new ElasticsearchParseException("Analyzers are not supported on match queries.");

        FieldFilter preProcessing = preprocessField(builderContext, query.fieldName(), query.value());

        if (preProcessing.hasFilterContext()) return preProcessing.getFilterContext();

        String fieldName = preProcessing.getFieldName();
        Object fieldValue = preProcessing.getFieldValue();

        if (!builderContext.hasColumn(fieldName)) {
            return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }
        RexNode field = builderContext.field(fieldName);
        RexNode value = builderContext.buildLiteral(field, fieldValue, null, null, DEFAULT_TIMEZONE);

        return new JoinConditions(Collections.singletonList(builderContext.getRelBuilder().equals(field, value)));
    }

    /**
     * A phrase prefix becomes LIKE value%; for example, "Jo" becomes LIKE 'Jo%'.
     */
    private JoinConditions translateMatchPhrasePrefixQuery(VirtualIndexContext builderContext, MatchPhrasePrefixQueryBuilder query) {
        if (query.analyzer() != null) throw new ElasticsearchParseException("Analyzers are not supported on match queries.");

        FieldFilter preProcessing = preprocessField(builderContext, query.fieldName(), query.value());
        String fieldName = preProcessing.getFieldName();
        Object fieldValue = preProcessing.getFieldValue();

        // The type check comes first, because both the index-name prefix test and the "%"
        // concatenation need a String.
        if (!(fieldValue instanceof String)) {
            throw new ElasticsearchParseException("match_phrase_prefix requires [value] to be a string.");
        }

        // When isFieldNameValid holds and the index name starts with the value, the query matches
        // every row.
        if (preProcessing.isFieldNameValid() && builderContext.getVirtualIndexName().startsWith(((String)fieldValue))) {
            return new JoinConditions(Collections.singletonList(builderContext.trueLiteral()));
        }

        if (!builderContext.hasColumn(fieldName)) {
            return  new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }

        RexNode field = builderContext.field(fieldName);
        RexNode value = builderContext.literal(((String) fieldValue).concat("%"));

        return new JoinConditions(Collections.singletonList(builderContext.getRelBuilder().call(SqlStdOperatorTable.LIKE, field, value)));
    }

    /**
     * Translates a term query into a typed equality, with index-field terms answered by
     * preprocessField.
     */
    private JoinConditions translateTermQuery(VirtualIndexContext builderContext, TermQueryBuilder query) {
        FieldFilter preProcessing = preprocessField(builderContext, query.fieldName(), query.value());

        if (preProcessing.hasFilterContext()) return preProcessing.getFilterContext();

        String fieldName = preProcessing.getFieldName();
        Object fieldValue = preProcessing.getFieldValue();

        if (!builderContext.hasColumn(fieldName)) {
            return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }
        RexNode field = builderContext.field(fieldName);
        try {
            RexNode value = builderContext.buildLiteral(field, fieldValue, null, null, DEFAULT_TIMEZONE);

            return new JoinConditions(Collections.singletonList(builderContext.getRelBuilder().equals(field, value)));
        } catch (ElasticsearchParseException e) {
             if (VirtualIndexContext.isIdField(query.fieldName()) && e.getCause() != null && e.getCause() instanceof NumberFormatException) {
                 return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
             }
             throw e;
        }
    }

    /**
     * Translates a terms query into a disjunction. Index-field values each become true or false;
     * column values become a single equality or an IN over a ROW of typed literals. An empty value
     * list gives false before any column lookup.
     */
    private JoinConditions translateTermsQuery(VirtualIndexContext builderContext, TermsQueryBuilder query) {
        FieldFilter preProcessing = preprocessField(builderContext, query.fieldName(), null);

        String fieldName = preProcessing.getFieldName();

        if (query.values().size() == 0) {
            return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }

        // The index field is exempt from the column check because it is matched against the index
        // name rather than read from a column.
        if (!builderContext.hasColumn(fieldName) && !VirtualIndexContext.isIndexField(query.fieldName())) {
            return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }
        SimplifyingRelBuilder relBuilder = builderContext.getRelBuilder();

        RexBuilder rexBuilder = relBuilder.getRexBuilder();
        List<RexNode> values = new ArrayList<>();
        RexNode field;
        if (!VirtualIndexContext.isIndexField(query.fieldName())) {
            field = builderContext.field(fieldName);
        } else {
            field = null;
        }
        List<RexNode> comparisons = new ArrayList<>();
        for (Object value : query.values()) {
            Object transformed = value;
            // Id and index values are converted to strings first, so numbers given in JSON are
            // parsed against the key column's type or compared with the index name as text.
            if ((value != null && VirtualIndexContext.isIdField(query.fieldName())) || VirtualIndexContext.isIndexField(query.fieldName())) {
                transformed = value.toString();
            }
            // Each index-field value yields a literal and skips literal building, so values stays
            // empty and the false added after the loop does not change the disjunction.
            if (VirtualIndexContext.isIndexField(query.fieldName())) {
                if (StringUtils.equals((String) transformed, builderContext.getVirtualIndexName())) {
                    comparisons.add(builderContext.trueLiteral());
                } else {
                    comparisons.add(builderContext.falseLiteral());
                }
                continue;
            }

            if (field != null)
                try {
                    values.add(builderContext.buildLiteral(field, transformed, null, null, DEFAULT_TIMEZONE));
                } catch (ElasticsearchParseException e) {
                    // As with term queries, an id that cannot be parsed as a number is skipped
                    // instead of failing the whole list. Example: ["1", "x", "3"] on an integer
                    // key builds IN(field, ROW(1, 3)).
                    if (VirtualIndexContext.isIdField(query.fieldName()) && e.getCause() != null && e.getCause() instanceof NumberFormatException) {
                        continue;
                    }
                    throw e;
                }
        }
        // Two or more values use the IN operator over a ROW. One value becomes a plain equality.
        // No surviving values, because all were skipped, becomes false.
        if (values.size() > 1) {
            comparisons.add(relBuilder.call(CaseFunctions.IN_OPERATOR, field, relBuilder.call(CaseFunctions.ROW_OPERATOR, values)));
        } else if (values.size() == 1) {
            comparisons.add(builderContext.getRelBuilder().equals(field, values.get(0)));
        } else if (values.size() == 0) {
            comparisons.add(builderContext.falseLiteral());
        }
        // composeDisjunction drops false literals and collapses to true when any entry is true.
        // For example, index values ["orders", "users"] on index "orders" give [true, false,
        // false], which reduces to true.
        JoinConditions result = new JoinConditions(Collections.singletonList(RexUtil.composeDisjunction(rexBuilder, comparisons, true)));
        // Terms queries may carry an extra predicate of their own
        if (query instanceof ExtraFilterQuery) {
            // An ExtraFilterQuery adds its own predicate as a second entry next to the
            // disjunction.
            result.addPredicate(((ExtraFilterQuery) query).getPredicate());
        }
        return result;
    }

    /**
     * Exists becomes IS NOT NULL on the column; for example, exists {field: email} gives email IS
     * NOT NULL. The index and id fields are not read as columns here and always yield false, and
     * so does a field that is not a column.
     */
    private JoinConditions translateExistsQuery(VirtualIndexContext builderContext, ExistsQueryBuilder query) {
        if (VirtualIndexContext.isIndexField(query.fieldName()) || VirtualIndexContext.isIdField(query.fieldName())) {
            return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }

        if (!builderContext.hasColumn(query.fieldName())) {
            return new JoinConditions(Collections.singletonList(builderContext.falseLiteral()));
        }

        RexNode field = builderContext.field(query.fieldName());
        return new JoinConditions(Collections.singletonList(builderContext.getRelBuilder().isNotNull(field)));
    }


    /**
     * Each id becomes an equality with the primary-key expression, and the results are OR-ed.
     * Every id literal is typed against the key column with the UTC default. A virtual index
     * without a key field is rejected before any id is read.
     */
    private JoinConditions translateIdsQuery(VirtualIndexContext builderContext, IdsQueryBuilder query) {
        if (builderContext.primaryKeyField() == null) {
            throw new ElasticsearchParseException("Virtual index [{}] has no key field name defined.", builderContext.getVirtualIndexName());
        }
        RexNode field = builderContext.primaryKeyField();
        //TODO cast to correct type
        final RelBuilder relBuilder = builderContext.getRelBuilder();

        RexBuilder rexBuilder = relBuilder.getRexBuilder();
        List<RexNode> comparisons = new ArrayList<>();
        query.ids().forEach(id -> {
            comparisons.add(relBuilder.equals(builderContext.primaryKeyField(), builderContext.buildLiteral(field, id, null, null, DEFAULT_TIMEZONE)));
        });
        return new JoinConditions(Collections.singletonList(RexUtil.composeDisjunction(rexBuilder, comparisons, true)));
    }
}
