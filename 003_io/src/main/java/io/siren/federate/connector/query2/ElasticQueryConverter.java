/*
 * Translates an Elasticsearch query tree into Calcite row expressions that filter a virtual index
 * backed by a SQL table. convertQuery is the entry point: it dispatches on the query builder type,
 * and compound queries (bool, query_string, join) recurse back through it or through
 * convertLuceneQuery. Each level returns a RexFilterResult carrying filters plus any correlation
 * variables that outer levels must pass upward. Every conversion builds expressions with the
 * RelBuilder held by the VirtualIndexContext passed in, so the caller's builder state, including
 * its relation stack during joins, is shared across the whole traversal. Metadata fields such as
 * _uid, _index and _type are rewritten or resolved to constant true or false by preProcessField
 * before any column lookup.
 */
package io.siren.federate.connector.query2;

import io.siren.federate.connector.virtualindex.TableInfo;
import io.siren.federate.connector.query.CalciteRelBuilder;
import io.siren.federate.connector.query.QueryContext;
import io.siren.federate.connector.query.RexFilterResult;
import io.siren.federate.connector.query.VirtualIndexContext;
import io.siren.federate.connector.query.filter.ExtraFilterSource;
import io.siren.federate.connector.query.operator.CustomSqlOperators;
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
 * Class to convert an Elastic-style query tree into a Calcite query plan. It does this by incrementally building
 * up the Calcite query plan by using the provided Calcite's {@link org.apache.calcite.tools.RelBuilder}.
 */
public class ElasticQueryConverter {

    /**
     * Time zone handed to toLiteral for term, terms, match, match_phrase and ids values; range
     * queries use the query's own time zone, and Lucene term ranges pass none.
     */
    private final static String UTC_ZONE = "UTC";

    /**
     * Supplies the table registry, the current table and the time zone; only join conversion reads
     * it, to resolve the joined index and build the child context.
     */
    private final QueryContext queryContext;

    /**
     * Evaluates to "record#"; a _uid value must start with it to name a row of this index, and the
     * text after it is the key, so "record#42" maps to the _id value "42".
     */
    private final String recordPrefix = "record".concat("#");

    public ElasticQueryConverter(QueryContext queryContext) {
        this.queryContext = queryContext;
    }

    /**
     * Converts an Elastic query into a Calcite query plan operation. It does this by traversing the query tree
     * in a recursive manner, delegating to more specialized methods.
     *
     * @param builderContext The context containing information about the current query plan building environment.
     * @param query          The Elastic query builder object to process.
     * @return A context containing information about results of this conversion.
     */
    public RexFilterResult convertQuery(VirtualIndexContext builderContext, QueryBuilder query) {

        // A missing query yields a result with no filters, the same empty result returned for
        // function_score and for a "*" query string.
        if (query == null) {
            return new RexFilterResult();
        }

        if (query instanceof BoolQueryBuilder) {
            return convertBoolQuery(builderContext, (BoolQueryBuilder) query);
        }

        if (query instanceof QueryStringQueryBuilder) {
            return convertQueryString(builderContext, (QueryStringQueryBuilder) query);
        }

        if (query instanceof MatchAllQueryBuilder) {
            // match_all and match_none need no column and become constant true or false.
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysTrue()));
        }

        if (query instanceof MatchNoneQueryBuilder) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        if (query instanceof MatchQueryBuilder) {
            return convertMatchQuery(builderContext, (MatchQueryBuilder) query);
        }

        if (query instanceof MatchPhraseQueryBuilder) {
            return convertMatchPhraseQuery(builderContext, (MatchPhraseQueryBuilder) query);
        }

        if (query instanceof MatchPhrasePrefixQueryBuilder) {
            return convertMatchPhrasePrefixQuery(builderContext, (MatchPhrasePrefixQueryBuilder) query);
        }

        if (query instanceof TermQueryBuilder) {
            return convertTermQuery(builderContext, (TermQueryBuilder) query);
        }

        if (query instanceof TermsQueryBuilder) {
            return convertTermsQuery(builderContext, (TermsQueryBuilder) query);
        }

        if (query instanceof RangeQueryBuilder) {
            return convertRangeQuery(builderContext, (RangeQueryBuilder) query);
        }

        if (query instanceof JoinQueryBuilder) {
            return convertJoinQuery(builderContext, (JoinQueryBuilder) query);
        }

        if (query instanceof ExistsQueryBuilder) {
            return convertExistsQuery(builderContext, (ExistsQueryBuilder) query);
        }

        if (query instanceof IdsQueryBuilder) {
            return convertIdsQuery(builderContext, (IdsQueryBuilder) query);
        }

        if (query instanceof FunctionScoreQueryBuilder) {
            // we currently ignore these, it translates to always true
            return new RexFilterResult();
        }

        // Any other query type is rejected rather than silently dropped, so supporting a new type
        // means adding a branch above this throw.
        throw new ElasticsearchParseException("Unsupported query: {}", query.getWriteableName());
    }

    private RexFilterResult convertQueryString(VirtualIndexContext builderContext, QueryStringQueryBuilder query) {

        final RexFilterResult result = new RexFilterResult();
        final String queryString = query.queryString();


        // A bare "*" matches everything, so it returns the empty result without running the
        // parser.
        if (queryString.equals("*")) {
            return result;
        }

        // KeywordAnalyzer keeps each term whole, so values reach the SQL comparison without being
        // lowercased or split into tokens.
        final Analyzer analyzer = new KeywordAnalyzer();
        // With an empty default field, unqualified terms come back with an empty field name, which
        // convertLuceneTermQuery turns into a search filter via buildSearchFilter.
        final QueryParser queryParser = new QueryParser("", analyzer);
        // Leading wildcards such as "*son" are allowed because convertWildcardQuery maps them
        // straight to a LIKE pattern.
        queryParser.setAllowLeadingWildcard(true);
        // With whitespace splitting, "a b" becomes a BooleanQuery with two clauses, which under
        // the parser's default OR operator are SHOULD clauses and therefore an OR in SQL.
        queryParser.setSplitOnWhitespace(true);

        try {
            final org.apache.lucene.search.Query parsedQuery = queryParser.parse(queryString);

            // The converted Lucene tree's result is folded into this result through addFilter.
            result.addFilter(convertLuceneQuery(builderContext, parsedQuery));

            return result;
        } catch (ParseException e) {
            // Syntax errors surface as ElasticsearchParseException, the same type every other
            // rejection in this class uses.
            throw new ElasticsearchParseException("An error occurred while parsing a querystring query:", e);
        }
    }

    /**
     * Converts the Lucene tree produced by the query_string parser; any node type without a branch
     * below, such as a phrase or fuzzy query, throws.
     */
    private RexFilterResult convertLuceneQuery(VirtualIndexContext builderContext, org.apache.lucene.search.Query query) {

        if (query == null) {
            return new RexFilterResult();
        }

        if (query instanceof BooleanQuery) {
            return convertBooleanQuery(builderContext, (BooleanQuery) query);
        }

        if (query instanceof TermQuery) {
            return convertLuceneTermQuery(builderContext, (TermQuery) query);
        }

        if (query instanceof WildcardQuery) {
            return convertWildcardQuery(builderContext, (WildcardQuery) query);
        }

        if (query instanceof PrefixQuery) {
            return convertPrefixQuery(builderContext, (PrefixQuery) query);
        }

        if (query instanceof TermRangeQuery) {
            return convertTermRangeQuery(builderContext, (TermRangeQuery) query);
        }

        if (query instanceof MatchAllDocsQuery) {
            return convertMatchAllDocsQuery(builderContext, (MatchAllDocsQuery) query);
        }

        throw new ElasticsearchParseException("Unsupported query: {}", query.toString());
    }

    /**
     * Mirrors convertBoolQuery for Lucene clauses: each clause is converted recursively and
     * collected by occurrence, then each non-empty group contributes one filter, MUST and FILTER
     * as an AND, SHOULD as an OR and MUST_NOT as NOT of an OR.
     */
    private RexFilterResult convertBooleanQuery(VirtualIndexContext builderContext, BooleanQuery query) {

        final RexFilterResult result = new RexFilterResult();
        final RexFilterResult shouldFilterContext = new RexFilterResult();
        final RexFilterResult mustFilterContext = new RexFilterResult();
        final RexFilterResult mustNotFilterContext = new RexFilterResult();
        final RexFilterResult filterFilterContext = new RexFilterResult();

        // Occur has exactly four values, so exactly one of the four branches below fires for each
        // clause.
        for (BooleanClause clause : query.clauses()) {
            org.apache.lucene.search.Query clauseQuery = clause.getQuery();
            if (clause.getOccur() == BooleanClause.Occur.MUST) {
                mustFilterContext.addFilter(convertLuceneQuery(builderContext, clauseQuery));
            }

            if (clause.getOccur() == BooleanClause.Occur.FILTER) {
                filterFilterContext.addFilter(convertLuceneQuery(builderContext, clauseQuery));
            }

            if (clause.getOccur() == BooleanClause.Occur.SHOULD) {
                shouldFilterContext.addFilter(convertLuceneQuery(builderContext, clauseQuery));
            }

            if (clause.getOccur() == BooleanClause.Occur.MUST_NOT) {
                mustNotFilterContext.addFilter(convertLuceneQuery(builderContext, clauseQuery));
            }
        }

        // Correlations collected from a group are copied up so an enclosing level can still bind
        // the variables used inside nested EXISTS sub-queries.
        if (mustFilterContext.getFilters().size() > 0) {

            result.addCorrelations(mustFilterContext.getCorrelationIds(), mustFilterContext.getCorrelationVariables());

            result.addFilter(builderContext.getRelBuilder().and(mustFilterContext.getFilters().toArray(new RexNode[0])));
        }

        if (filterFilterContext.getFilters().size() > 0) {
            result.addCorrelations(filterFilterContext.getCorrelationIds(), filterFilterContext.getCorrelationVariables());

            result.addFilter(builderContext.getRelBuilder().and(filterFilterContext.getFilters().toArray(new RexNode[0])));
        }

        // For "a b" parsed with the default OR operator, both terms land here and produce a OR b,
        // added as a filter of its own next to any MUST or FILTER group.
        if (shouldFilterContext.getFilters().size() > 0) {

            result.addCorrelations(shouldFilterContext.getCorrelationIds(), shouldFilterContext.getCorrelationVariables());

            result.addFilter(builderContext.getRelBuilder().or(shouldFilterContext.getFilters().toArray(new RexNode[0])));
        }

        // A MUST_NOT group of x and y becomes NOT(x OR y), which excludes a row matching either
        // clause.
        if (mustNotFilterContext.getFilters().size() > 0) {
            result.addCorrelations(mustFilterContext.getCorrelationIds(), mustNotFilterContext.getCorrelationVariables());

            result.addFilter(builderContext.getRelBuilder().not(builderContext.getRelBuilder()
                    .or(mustNotFilterContext.getFilters().toArray(new RexNode[0]))));
        }

        return result;
    }

    /**
     * Maps Elastic metadata fields onto this virtual index before a comparison is built. It
     * returns a FieldPreprocessing with the field name and value to use and, where the answer can
     * be decided without touching the table, a fixed RexFilterResult; callers check isShortCircuit
     * to return that result directly. Ordinary field names pass through unchanged with no fixed
     * result.
     */
    private FieldPreprocessing preProcessField(VirtualIndexContext builderContext, String fieldName, Object fieldValue) {

        RexFilterResult filterContext;
        Object processedFieldValue;
        String processedFieldName;

        // Example: _uid "record#42" becomes _id "42" with no fixed result, while "other#42" or a
        // null value yields constant false under the field name _id.
        if (VirtualIndexContext.isUidField(fieldName)) {

            // Only values carrying the record prefix can match a record of this virtual index
            if (fieldValue == null || !StringUtils.startsWith(fieldValue.toString(), recordPrefix)) {
                return new FieldPreprocessing("_id", fieldValue, new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse())));
            }

            // replaceOnce strips only the first occurrence, which the startsWith check guarantees
            // is the leading prefix, so a key that itself contains "record#" later on is kept
            // intact.
            processedFieldValue = StringUtils.replaceOnce(fieldValue.toString(), recordPrefix, "");
            filterContext = null;
            processedFieldName = "_id";

            // In case we match the _index name we can just pass everything
        } else if (VirtualIndexContext.isIndexField(fieldName)) {
            // equals is called on the index name, so a null value simply compares unequal and
            // gives false.
            if (builderContext.getVirtualIndexName().equals(fieldValue)) {
                return new FieldPreprocessing(fieldName, fieldValue, new RexFilterResult(Collections.singletonList(builderContext.alwaysTrue())));
            } else {
                return new FieldPreprocessing(fieldName, fieldValue, new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse())));
            }
        } else if (VirtualIndexContext.isTypeField(fieldName)) {
            // Every row of a virtual index has the type "record"; any other type value matches
            // nothing.
            if ("record".equals(fieldValue)) {
                return new FieldPreprocessing(fieldName, fieldValue, new RexFilterResult(Collections.singletonList(builderContext.alwaysTrue())));
            } else {
                return new FieldPreprocessing(fieldName, fieldValue, new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse())));
            }
        } else {
            processedFieldName = fieldName;
            processedFieldValue = fieldValue;
            filterContext = null;
        }

        return new FieldPreprocessing(processedFieldName, processedFieldValue, filterContext);
    }

    /**
     * Handles single Lucene terms from query_string, both name:value pairs and bare values.
     */
    private RexFilterResult convertLuceneTermQuery(VirtualIndexContext builderContext, TermQuery query) {

        // A bare term has an empty field because the parser's default field is empty; it becomes a
        // search via buildSearchFilter instead of a column equality.
        if (StringUtils.isEmpty(query.getTerm().field())) {
            return new RexFilterResult(Collections.singletonList(builderContext.buildSearchFilter(query.getTerm().text())));
        }

        final FieldPreprocessing preProcessing = preProcessField(builderContext, query.getTerm().field(), query.getTerm().text());

        if (preProcessing.isShortCircuit()) {
            return preProcessing.getShortCircuitResult();
        }

        // The cast holds because Lucene term text is a String and, for a String input,
        // preProcessField returns either that value or a String derived from it.
        final String fieldValue = (String) preProcessing.getFieldValue();
        final String fieldName = preProcessing.getFieldName();

        // Fields the table lacks cannot match, so they yield constant false instead of failing the
        // whole query.
        if (!builderContext.hasColumn(fieldName)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        final RexNode field = builderContext.toRexNode(fieldName);
        // toLiteral receives the column expression along with the text, and UTC as the zone.
        final RexNode value = builderContext.toLiteral(field, fieldValue, null, null, UTC_ZONE);

        RexFilterResult result = new RexFilterResult();
        result.addFilter(builderContext.getRelBuilder().equals(field, value));
        return result;
    }

    /**
     * Turns a Lucene wildcard term into a SQL LIKE comparison.
     */
    private RexFilterResult convertWildcardQuery(VirtualIndexContext builderContext, WildcardQuery query) {
        final FieldPreprocessing preProcessing = preProcessField(builderContext, query.getTerm().field(), query.getTerm().text());

        final String fieldValue = (String) preProcessing.getFieldValue();
        final String fieldName = preProcessing.getFieldName();

        // Wildcards on _index or _type are rejected outright instead of being matched against the
        // index name or "record".
        if (preProcessing.isIndexField() || preProcessing.isTypeField()) {
            throw new ElasticsearchParseException("Wildcard queries are not supported on the _index and _type fields.");
        }

        if (!builderContext.hasColumn(fieldName)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        // A lone "*" matches any value and becomes constant true; this check follows the column
        // check, so "*" on a missing field is still false.
        if (StringUtils.equals(fieldValue, "*")) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysTrue()));
        }

        RexFilterResult result = new RexFilterResult();

        RexNode field = builderContext.toRexNode(fieldName);
        // Lucene's * (any run) and ? (one character) map to SQL's % and _, e.g. "jo*n?" becomes
        // "jo%n_"; all other characters pass through unchanged, including any % or _ already in
        // the value.
        String convertedValue = fieldValue.replace("*", "%").replace("?", "_");
        RexNode value = builderContext.literal(convertedValue);

        result.addFilter(builderContext.getRelBuilder().call(SqlStdOperatorTable.LIKE, field, value));

        return result;
    }

    /**
     * Converts a Lucene prefix term into LIKE 'value%'.
     */
    private RexFilterResult convertPrefixQuery(VirtualIndexContext builderContext, PrefixQuery query) {
        final FieldPreprocessing preProcessing = preProcessField(builderContext, query.getPrefix().field(), query.getPrefix().text());

        final String fieldValue = (String) preProcessing.getFieldValue();
        final String fieldName = preProcessing.getFieldName();

        // For _index and _type the prefix is tested against the index name or "record" at
        // conversion time, e.g. _type:rec* is constant true.
        if (preProcessing.isIndexField() && builderContext.getVirtualIndexName().startsWith(fieldValue)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysTrue()));
        }

        if (preProcessing.isTypeField() && "record".startsWith(fieldValue)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysTrue()));
        }

        if (!builderContext.hasColumn(fieldName)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        RexFilterResult result = new RexFilterResult();

        RexNode field = builderContext.toRexNode(fieldName);
        // Example: prefix "ab" gives the pattern "ab%", matching "ab", "abc" and so on.
        String convertedValue = fieldValue.concat("%");
        RexNode value = builderContext.literal(convertedValue);

        result.addFilter(builderContext.getRelBuilder().call(SqlStdOperatorTable.LIKE, field, value));

        return result;
    }

    /**
     * Converts Lucene [a TO b] and {a TO b} ranges into one or two SQL comparisons.
     */
    private RexFilterResult convertTermRangeQuery(VirtualIndexContext builderContext, TermRangeQuery query) {
        // No value is passed because the bounds are read from the query itself; only the field
        // name mapping is needed.
        final FieldPreprocessing preProcessing = preProcessField(builderContext, query.getField(), null);

        if (preProcessing.isIndexField() || preProcessing.isTypeField()) {
            throw new ElasticsearchParseException("Term range queries are not supported on the _index and _type fields.");
        }

        final String fieldName = preProcessing.getFieldName();

        if (!builderContext.hasColumn(fieldName)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        RexFilterResult result = new RexFilterResult();

        RexNode field = builderContext.toRexNode(fieldName);

        RexNode from;
        if (query.getLowerTerm() == null) {
            from = null;
        } else {
            // An exclusive lower bound and an inclusive upper bound both set the roundUp flag, the
            // same convention as convertRangeQuery; no format or zone is given for Lucene ranges.
            boolean roundUp = !query.includesLower();

            from = builderContext.toLiteral(field, query.getLowerTerm().utf8ToString(), null, roundUp, null);
        }
        RexNode to;
        if (query.getUpperTerm() == null) {
            to = null;
        } else {
            boolean roundUp = query.includesUpper();

            to = builderContext.toLiteral(field, query.getUpperTerm().utf8ToString(), null, roundUp, null);
        }

        // Inclusive bounds select >= and <=, exclusive ones > and <; e.g. {10 TO 20] becomes field
        // > 10 AND field <= 20.
        SqlOperator lowerOperator = query.includesLower() ? SqlStdOperatorTable.GREATER_THAN_OR_EQUAL :
                SqlStdOperatorTable.GREATER_THAN;

        RexNode lowerNode;
        if (from != null) {
            lowerNode = builderContext.getRelBuilder().call(lowerOperator, field, from);
        } else {
            lowerNode = null;
        }

        SqlOperator upperOperator = query.includesUpper() ? SqlStdOperatorTable.LESS_THAN_OR_EQUAL :
                SqlStdOperatorTable.LESS_THAN;

        RexNode upperNode;
        if (to != null) {
            upperNode = builderContext.getRelBuilder().call(upperOperator, field, to);
        } else {
            upperNode = null;
        }

        RexNode rangeFilter;
        // An open end, a null term, drops its comparison; when both ends are open no filter can be
        // built and an exception is thrown.
        if (lowerNode != null && upperNode != null) {
            rangeFilter = builderContext.getRelBuilder().and(lowerNode, upperNode);
        } else {
            if (lowerNode != null) {
                rangeFilter = lowerNode;
            } else if (upperNode != null) {
                rangeFilter = upperNode;
            } else {
                throw new ElasticsearchParseException("Invalid range filterHierarchy specified for field {}", query.getField());
            }
        }

        result.addFilter(rangeFilter);

        return result;
    }

    /**
     * Lucene's match-all, e.g. from a "*:*" query string, is constant true.
     */
    private RexFilterResult convertMatchAllDocsQuery(VirtualIndexContext builderContext, MatchAllDocsQuery query) {
        return new RexFilterResult(Collections.singletonList(builderContext.alwaysTrue()));
    }

    /**
     * The returned result holds an EXISTS expression and records the correlation variable under
     * the resolved table id, so an outer level can attach the variable when it applies the filter
     * to the outer relation.
     */
    private RexFilterResult convertJoinQuery(VirtualIndexContext builderContext, final JoinQueryBuilder builder) {

        // Joins within the same data source are converted to correlated EXISTS sub-queries
        final CalciteRelBuilder currentBuilder = builderContext.getRelBuilder();

        RexFilterResult result = new RexFilterResult();

        SearchRequest searchRequest = builder.getSearchRequest();

        // resolveTables maps the nested request's indices to tables; exactly one must come back,
        // and the two checks below reject zero and several.
        Map<String, TableInfo> resolved = queryContext.getTableRegistry().resolveTables(searchRequest.indices());

        if (resolved.size() == 0) {
            throw new ElasticsearchParseException("Joins between virtual and normal indices are currently not supported..");
        }

        if (resolved.size() != 1) {
            throw new ElasticsearchParseException("Joins between multiple JDBC tables are currently not supported.");
        }

        // The body runs once, since the size checks above leave a single entry.
        resolved.forEach((id, rightProperties) -> {

            // The correlated sub-query is built into the same plan, so the joined table must share
            // the current table's data source.
            if (!rightProperties.getDataSource().equals(queryContext.getCurrentTable().getDataSource())) {
                throw new ElasticsearchParseException("Joins between JDBC tables in different datasources are currently not supported.");
            }

            // variable() fills this holder with a correlation variable for the relation currently
            // on top of the builder's stack, the outer table; it must run before scan pushes the
            // joined table, or the variable would refer to the wrong input.
            final Holder<RexCorrelVariable> v = Holder.of(null);

            currentBuilder.variable(v);

            currentBuilder.scan(rightProperties.getTableName());

            // Join field 1 is resolved on the table just scanned and join field 0 on the outer row
            // through the variable, giving inner.field1 = outer.field0.
            RexNode correlation = currentBuilder.equals(currentBuilder.field(builder.getJoinFields()[1]),
                    currentBuilder.field(v.get(), builder.getJoinFields()[0]));

            // The nested query is converted against a fresh VirtualIndexContext for the joined
            // table but the same RelBuilder, so its filters refer to the scanned table's columns.
            RexFilterResult childContext = convertQuery(new VirtualIndexContext(currentBuilder, queryContext.getTimezone(), rightProperties.getIndexName(),
                    rightProperties.getTableName(), rightProperties.getPrimaryKey(), rightProperties.getColumnNames()), builder.getSearchRequest().source().query());

            // The correlation predicate joins the child filters so it goes into the same filter
            // call below.
            childContext.addFilter(correlation);

            // Build correlation filter
            currentBuilder.filterWithCorrelations(childContext.getCorrelationVariables(), childContext.getFilters());

            // build() pops the filtered joined-table relation off the stack, leaving the outer
            // relation on top again; the EXISTS wrapper is created in a privileged block so it
            // runs with this code's own permissions under a security manager.
            RexSubQuery exists = AccessController.doPrivileged((PrivilegedAction<RexSubQuery>) () -> RexSubQuery.exists(currentBuilder.build()));

            // The variable is reported upward because the EXISTS expression refers to it and an
            // outer level must declare it for the correlation to resolve.
            result.addCorrelation(id, v.get());
            result.addFilter(exists);
        });

        return result;
    }

    /**
     * Combines bool clauses: every clause is converted recursively through convertQuery, grouped
     * by role, and each non-empty group adds one filter to the result. must and filter become
     * ANDs, should an OR and must_not a NOT over an OR; an empty bool therefore returns a result
     * with no filters.
     */
    private RexFilterResult convertBoolQuery(VirtualIndexContext builderContext, BoolQueryBuilder query) {

        final RexFilterResult result = new RexFilterResult();
        final RexFilterResult mustFilters = new RexFilterResult();
        final RexFilterResult mustNotFilters = new RexFilterResult();
        final RexFilterResult filterFilters = new RexFilterResult();
        final RexFilterResult shouldFilters = new RexFilterResult();

        for (QueryBuilder builder : query.must()) {
            mustFilters.addFilter(convertQuery(builderContext, builder));
        }

        for (QueryBuilder builder : query.filter()) {
            filterFilters.addFilter(convertQuery(builderContext, builder));
        }

        for (QueryBuilder builder : query.mustNot()) {
            mustNotFilters.addFilter(convertQuery(builderContext, builder));
        }

        for (QueryBuilder builder : query.should()) {
            shouldFilters.addFilter(convertQuery(builderContext, builder));
        }

        // The nested-filter flag is set when any child result in any of the four groups has it
        // set.
        result.setHasNestedFilters(mustFilters.hasNestedFilters() || mustNotFilters.hasNestedFilters() ||
                filterFilters.hasNestedFilters() || shouldFilters.hasNestedFilters());

        if (mustFilters.getFilters().size() > 0) {
            result.addCorrelations(mustFilters.getCorrelationIds(), mustFilters.getCorrelationVariables());

            result.addFilter(builderContext.getRelBuilder().and(mustFilters.getFilters().toArray(new RexNode[0])));
        }


        if (filterFilters.getFilters().size() > 0) {
            result.addCorrelations(filterFilters.getCorrelationIds(), filterFilters.getCorrelationVariables());

            result.addFilter(builderContext.getRelBuilder().and(filterFilters.getFilters().toArray(new RexNode[0])));
        }

        // should clauses are ORed into a single filter added beside the others, so must:[a] with
        // should:[b, c] yields a filter for a and one for (b OR c).
        if (shouldFilters.getFilters().size() > 0) {

            result.addCorrelations(shouldFilters.getCorrelationIds(), shouldFilters.getCorrelationVariables());
            result.addFilter(builderContext.getRelBuilder().or(shouldFilters.getFilters().toArray(new RexNode[0])));
        }

        // must_not:[x, y] gives NOT(x OR y), so a row matching either clause is excluded.
        if (mustNotFilters.getFilters().size() > 0) {
            result.addCorrelations(mustNotFilters.getCorrelationIds(), mustNotFilters.getCorrelationVariables());

            result.addFilter(builderContext.getRelBuilder().not(builderContext.getRelBuilder()
                    .or(mustNotFilters.getFilters().toArray(new RexNode[0]))));
        }

        return result;
    }

    /**
     * Converts an Elastic range query, passing on its own format and time zone.
     */
    private RexFilterResult convertRangeQuery(VirtualIndexContext builderContext, RangeQueryBuilder query) {

        final FieldPreprocessing preProcessing = preProcessField(builderContext, query.fieldName(), null);

        if (preProcessing.isIndexField() || preProcessing.isTypeField()) {
            throw new ElasticsearchParseException("Range queries are not supported on the _index and _type fields.");
        }

        final String fieldName = preProcessing.getFieldName();

        if (!builderContext.hasColumn(fieldName)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        RexNode field = builderContext.toRexNode(fieldName);

        String timezone = query.timeZone();

        RexNode from;
        if (query.from() == null) {
            from = null;
        } else {
            // from gets roundUp only when exclusive and to only when inclusive: gt with lte sets
            // it on both ends, gte with lt on neither; the flag, format and zone go to toLiteral.
            boolean roundUp = !query.includeLower();

            from = builderContext.toLiteral(field, query.from(), query.format(), roundUp, timezone);
        }
        RexNode to;
        if (query.to() == null) {
            to = null;
        } else {
            boolean roundUp = query.includeUpper();

            to = builderContext.toLiteral(field, query.to(), query.format(), roundUp, timezone);
        }

        // gte 5 and lt 10 become field >= 5 AND field < 10.
        SqlOperator lowerOperator = query.includeLower() ? SqlStdOperatorTable.GREATER_THAN_OR_EQUAL :
                SqlStdOperatorTable.GREATER_THAN;

        RexNode lowerNode;
        if (from != null) {
            lowerNode = builderContext.getRelBuilder().call(lowerOperator, field, from);
        } else {
            lowerNode = null;
        }

        SqlOperator upperOperator = query.includeUpper() ? SqlStdOperatorTable.LESS_THAN_OR_EQUAL :
                SqlStdOperatorTable.LESS_THAN;

        RexNode upperNode;
        if (to != null) {
            upperNode = builderContext.getRelBuilder().call(upperOperator, field, to);
        } else {
            upperNode = null;
        }

        // With neither from nor to set there is nothing to compare, so the query is rejected.
        RexNode rangeFilter;
        if (lowerNode != null && upperNode != null) {
            rangeFilter = builderContext.getRelBuilder().and(lowerNode, upperNode);
        } else {
            if (lowerNode != null) {
                rangeFilter = lowerNode;
            } else if (upperNode != null) {
                rangeFilter = upperNode;
            } else {
                throw new ElasticsearchParseException("Invalid range filterHierarchy specified for field {}", query.fieldName());
            }
        }

        return new RexFilterResult(Collections.singletonList(rangeFilter));
    }

    /**
     * No text analysis happens here: a match becomes an exact equality on the column, and a custom
     * analyzer is refused.
     */
    private RexFilterResult convertMatchQuery(VirtualIndexContext builderContext, MatchQueryBuilder query) {

        if (query.analyzer() != null) {
            throw new ElasticsearchParseException("Analyzers are not supported on match queries.");
        }

        final FieldPreprocessing preProcessing = preProcessField(builderContext, query.fieldName(), query.value());

        // Fixed results from preProcessField, such as an _index or _type test, are returned as
        // they are.
        if (preProcessing.isShortCircuit()) {
            return preProcessing.getShortCircuitResult();
        }

        final String fieldName = preProcessing.getFieldName();
        final Object fieldValue = preProcessing.getFieldValue();

        if (!builderContext.hasColumn(fieldName)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        final RexNode field = builderContext.toRexNode(fieldName);
        // e.g. match name "Ann" becomes an equality of name with the literal built from "Ann", so
        // rows holding "ann" or "Ann Lee" do not match.
        final RexNode value = builderContext.toLiteral(field, fieldValue, null, null, UTC_ZONE);

        return new RexFilterResult(Collections.singletonList(builderContext.getRelBuilder().equals(field, value)));
    }

    /**
     * Handled exactly like convertMatchQuery: the phrase must equal the whole column value.
     */
    private RexFilterResult convertMatchPhraseQuery(VirtualIndexContext builderContext, MatchPhraseQueryBuilder query) {

        if (query.analyzer() != null) {
            throw new ElasticsearchParseException("Analyzers are not supported on match queries.");
        }

        final FieldPreprocessing preProcessing = preProcessField(builderContext, query.fieldName(), query.value());

        if (preProcessing.isShortCircuit()) {
            return preProcessing.getShortCircuitResult();
        }

        final String fieldName = preProcessing.getFieldName();
        final Object fieldValue = preProcessing.getFieldValue();

        if (!builderContext.hasColumn(fieldName)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        final RexNode field = builderContext.toRexNode(fieldName);
        final RexNode value = builderContext.toLiteral(field, fieldValue, null, null, UTC_ZONE);

        return new RexFilterResult(Collections.singletonList(builderContext.getRelBuilder().equals(field, value)));
    }

    /**
     * Turns match_phrase_prefix into LIKE 'value%' on the column.
     */
    private RexFilterResult convertMatchPhrasePrefixQuery(VirtualIndexContext builderContext, MatchPhrasePrefixQueryBuilder query) {

        if (query.analyzer() != null) {
            throw new ElasticsearchParseException("Analyzers are not supported on match queries.");
        }

        // _index and _type are tested below by prefix against the index name and "record".
        final FieldPreprocessing preProcessing = preProcessField(builderContext, query.fieldName(), query.value());

        final String fieldName = preProcessing.getFieldName();
        final Object fieldValue = preProcessing.getFieldValue();

        // LIKE needs a string pattern, so numeric or other values are rejected.
        if (!(fieldValue instanceof String)) {
            throw new ElasticsearchParseException("match_phrase_prefix requires [value] to be a string.");
        }

        if (preProcessing.isIndexField() && builderContext.getVirtualIndexName().startsWith((String) fieldValue)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysTrue()));
        }

        if (preProcessing.isTypeField() && "record".startsWith((String) fieldValue)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysTrue()));
        }

        if (!builderContext.hasColumn(fieldName)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        final RexNode field = builderContext.toRexNode(fieldName);
        // e.g. the value "Jo" gives the pattern "Jo%".
        final RexNode value = builderContext.literal(((String) fieldValue).concat("%"));

        return new RexFilterResult(Collections.singletonList(builderContext.getRelBuilder().call(SqlStdOperatorTable.LIKE, field, value)));
    }

    /**
     * Converts a term query into a column equality after metadata mapping, so a term on _uid
     * "record#7" compares the _id field with "7".
     */
    private RexFilterResult convertTermQuery(VirtualIndexContext builderContext, TermQueryBuilder query) {

        final FieldPreprocessing preProcessing = preProcessField(builderContext, query.fieldName(), query.value());

        if (preProcessing.isShortCircuit()) {
            return preProcessing.getShortCircuitResult();
        }

        final String fieldName = preProcessing.getFieldName();
        final Object fieldValue = preProcessing.getFieldValue();

        if (!builderContext.hasColumn(fieldName)) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        final RexNode field = builderContext.toRexNode(fieldName);

        // For example a term on _id with "abc" against a numeric key fails with a
        // NumberFormatException cause and becomes constant false below; other parse failures, and
        // the same failure on ordinary fields, are rethrown.
        try {
            final RexNode value = builderContext.toLiteral(field, fieldValue, null, null, UTC_ZONE);

            return new RexFilterResult(Collections.singletonList(builderContext.getRelBuilder().equals(field, value)));
        } catch (ElasticsearchParseException e) {
            // In case we cannot parse the Id, just eat the exception and return an always-false statement
            if ((VirtualIndexContext.isIdField(query.fieldName()) || VirtualIndexContext.isUidField(query.fieldName())) && e.getCause() != null && (e.getCause() instanceof NumberFormatException)) {
                return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
            }

            throw e;
        }
    }

    /**
     * Converts a terms query into a disjunction over per-value outcomes: constant true or false
     * for _index, _type and unprefixed _uid values, plus one membership test over all values that
     * parse as column literals.
     */
    private RexFilterResult convertTermsQuery(VirtualIndexContext builderContext, TermsQueryBuilder query) {
        // No value is passed, so only the field name mapping is used; each value is mapped inside
        // the loop.
        final FieldPreprocessing preProcessing = preProcessField(builderContext, query.fieldName(), null);

        final String fieldName = preProcessing.getFieldName();

        // An empty value list matches nothing.
        if (query.values().size() == 0) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        // Metadata fields are let through even without a matching column, since they are resolved
        // per value below.
        if (!builderContext.hasColumn(fieldName) && !VirtualIndexContext.isTypeField(query.fieldName()) &&
                !VirtualIndexContext.isIndexField(query.fieldName()) && !VirtualIndexContext.isUidField(query.fieldName())) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        CalciteRelBuilder relBuilder = builderContext.getRelBuilder();
        RexBuilder rexBuilder = relBuilder.getRexBuilder();

        final List<RexNode> values = new ArrayList<>();
        RexNode field;

        // _index and _type never touch a column, so field stays null and no literal is built for
        // them.
        if (VirtualIndexContext.isTypeField(query.fieldName()) || VirtualIndexContext.isIndexField(query.fieldName())) {
            field = null;
        } else {
            field = builderContext.toRexNode(fieldName);
        }

        List<RexNode> comparisons = new ArrayList<>();

        for (Object value : query.values()) {

            Object transformed = value;

            if (value != null && VirtualIndexContext.isUidField(query.fieldName()) || VirtualIndexContext.isIdField(query.fieldName()) ||
                    VirtualIndexContext.isIndexField(query.fieldName()) || VirtualIndexContext.isTypeField(query.fieldName())) {
                transformed = value.toString();
            }

            // _uid values without the "record#" prefix add constant false and skip to the next
            // value; otherwise every occurrence of the prefix is removed before parsing.
            if (VirtualIndexContext.isUidField(query.fieldName()) && value != null) {
                if (!StringUtils.startsWith((String) transformed, recordPrefix)) {
                    comparisons.add(builderContext.alwaysFalse());
                    continue;
                }

                transformed = StringUtils.replace((String) transformed, recordPrefix, "");
            } else {
                transformed = value;
            }

            // e.g. _index values [a, b] on the virtual index "a" give true and false.
            if (VirtualIndexContext.isIndexField(query.fieldName())) {
                if (StringUtils.equals((String) transformed, builderContext.getVirtualIndexName())) {
                    comparisons.add(builderContext.alwaysTrue());
                } else {
                    comparisons.add(builderContext.alwaysFalse());
                }
            } else if (VirtualIndexContext.isTypeField(query.fieldName())) {
                if (StringUtils.equals((String) transformed, "record")) {
                    comparisons.add(builderContext.alwaysTrue());
                } else {
                    comparisons.add(builderContext.alwaysFalse());
                }
            } else if (field != null) {
                try {
                    // Parsed values are only collected here; the membership test is built after
                    // the loop.
                    values.add(builderContext.toLiteral(field, transformed, null, null, UTC_ZONE));
                } catch (ElasticsearchParseException e) {
                    // In case we cannot parse the Id, just eat the exception and return an always-false statement
                    if ((VirtualIndexContext.isIdField(query.fieldName()) || VirtualIndexContext.isUidField(query.fieldName())) && e.getCause() != null && (e.getCause() instanceof NumberFormatException)) {
                        // Unparseable id values are dropped, so terms _id [1, "x"] on a numeric
                        // key behaves like [1].
                        continue;
                    }

                    throw e;
                }
            }
        }

        // Several values use the IN operator over an array constructor, one value a plain
        // equality, and none adds constant false; these cases cover every size, so comparisons is
        // never empty when it reaches composeDisjunction.
        if (values.size() > 1) {
            comparisons.add(relBuilder.call(CustomSqlOperators.IN_OPERATOR, field,
                    relBuilder.call(CustomSqlOperators.ARRAY_CONSTRUCTOR, values)));
        } else if (values.size() == 1) {
            comparisons.add(builderContext.getRelBuilder().equals(field, values.get(0)));
        } else if (values.size() == 0) {
            comparisons.add(builderContext.alwaysFalse());
        }

        // e.g. _uid values ["x#1", "record#1", "record#2"] give comparisons [false, key IN (1,
        // 2)], which are ORed here.
        RexFilterResult result = new RexFilterResult(Collections.singletonList(RexUtil.composeDisjunction(rexBuilder, comparisons, true)));

        // Builders that also implement ExtraFilterSource contribute their extra filter as a second
        // entry beside the disjunction.
        if (query instanceof ExtraFilterSource) {
            result.addFilter(((ExtraFilterSource) query).getFilter());
        }

        return result;

    }

    /**
     * Translates exists into IS NOT NULL on the column.
     */
    private RexFilterResult convertExistsQuery(VirtualIndexContext builderContext, ExistsQueryBuilder query) {

        // Metadata fields, including _id, are answered with constant false instead of being mapped
        // to a column.
        if (VirtualIndexContext.isUidField(query.fieldName()) || VirtualIndexContext.isTypeField(query.fieldName()) || VirtualIndexContext.isIndexField(query.fieldName()) || VirtualIndexContext.isIdField(query.fieldName())) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        // A field absent from the table can never exist in a row.
        if (!builderContext.hasColumn(query.fieldName())) {
            return new RexFilterResult(Collections.singletonList(builderContext.alwaysFalse()));
        }

        final RexNode field = builderContext.toRexNode(query.fieldName());

        return new RexFilterResult(Collections.singletonList((builderContext.getRelBuilder().isNotNull(field))));
    }

    /**
     * Builds key = id for each requested id and ORs the comparisons together.
     */
    private RexFilterResult convertIdsQuery(VirtualIndexContext builderContext, IdsQueryBuilder query) {

        // ids can only be evaluated against a primary key, so a virtual index without one is
        // rejected.
        if (builderContext.primaryKeyRexNode() == null) {
            throw new ElasticsearchParseException("Virtual index [{}] has no key field name defined.", builderContext.getVirtualIndexName());
        }

        final RexNode field = builderContext.primaryKeyRexNode();
        final RelBuilder relBuilder = builderContext.getRelBuilder();
        RexBuilder rexBuilder = relBuilder.getRexBuilder();
        final List<RexNode> comparisons = new ArrayList<>();

        query.ids().forEach(id -> {
            // Each id is parsed against the key column with UTC as the zone, e.g. ids [1, 2] give
            // key = 1 OR key = 2; unlike the term path, a value that fails to parse is not caught
            // here.
            comparisons.add(relBuilder.equals(builderContext.primaryKeyRexNode(),
                    builderContext.toLiteral(field, id, null, null, UTC_ZONE)));
        });

        return new RexFilterResult(Collections.singletonList(RexUtil.composeDisjunction(rexBuilder, comparisons, true)));
    }
}
