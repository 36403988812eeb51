/*
 * Describes a join query. It holds a nested search request for the side to join, the join paths
 * given as "on", an optional algorithm type, projected fields, join conditions, and the join's
 * position and numbering within the request. It travels between nodes through the stream
 * constructor and doWriteTo, which must keep the same field order, and it is written to and read
 * from JSON by doXContent and fromXContent. It never becomes a Lucene query itself, since
 * doToQuery throws. The "project" list sits inside the "request" object next to the search source
 * fields, so fromXContent hands the source parser a proxy parser that takes that field out.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import io.siren.federate.core.index.query.condition.BooleanClauseOperator;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.planner.join.JoinPosition;
import io.siren.federate.core.planner.plan.DeweyPath;

import org.apache.lucene.search.Query;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

public class JoinQueryBuilder extends AbstractQueryBuilder<JoinQueryBuilder> {
    /**
     * These names are exactly what the "type" field holds in JSON. fromXContent reads them with
     * valueOf, so the case must match.
     */
    public enum AlgoType {
        BROADCAST_JOIN,
        HASH_JOIN,
        INDEX_JOIN,
        ROUTING_JOIN
    }
    public static final String JOIN_NAME = "join";
    public static final ParseField INDICES_FIELD = new ParseField("indices");
    public static final ParseField ON_FIELD = new ParseField("on");
    public static final ParseField REQUEST_FIELD = new ParseField("request");
    public static final ParseField PROJECT_FIELD = new ParseField("project");
    public static final ParseField TYPE_FIELD = new ParseField("type");
    public static final ParseField CONDITIONS_FIELD = new ParseField("conditions");

    /**
     * The search on the joined side. Its indices and source hold the "indices" and "request" parts
     * of the JSON.
     */
    private final SearchRequest searchRequest;
    private final JoinPosition joinPosition;
    /**
     * Starts as the shared immutable empty list, and the add methods replace it with an ArrayList
     * before the first add.
     */
    private List<ProjectField> projectedFields = Collections.emptyList();
    /**
     * Either empty or the left and right paths set by setJoinPaths. fromXContent keeps however
     * many paths "on" gave.
     */
    private String[] joinPaths = new String[0];
    /**
     * Null means no type was chosen, and the type is then left out of both the stream and the
     * JSON.
     */
    private AlgoType algoType;
    private List<JoinConditionBuilder> conditions = Collections.emptyList();
    private final JoinPath joinPath = new JoinPath();
    /**
     * Carried over the stream only. It takes no part in the JSON, equals or hashCode.
     */
    private boolean insideAggregation;

    public JoinQueryBuilder() {
        searchRequest = new SearchRequest();
        // An empty source is set so that setSourceQuery and the request parsing in fromXContent
        // always have a source to fill.
        searchRequest.source(new SearchSourceBuilder());
        joinPosition = new JoinPosition();
    }

    public JoinQueryBuilder(StreamInput in) throws IOException {
        // Fields are read in exactly the order doWriteTo writes them. The boolean before the type
        // says whether a type was written.
        super(in);
        searchRequest = new SearchRequest(in);
        projectedFields = in.readCollectionAsList(ProjectField::readFrom);
        joinPaths = in.readStringArray();
        if (in.readBoolean()) {
            algoType = in.readEnum(AlgoType.class);
        }
        joinPosition = new JoinPosition(in);
        conditions = in.readCollectionAsList(JoinConditionBuilder::new);
        // The positions are read back into the existing JoinPath object, since the field is final.
        joinPath.setPositions(in.readIntArray());
        insideAggregation = in.readBoolean();
    }

    public JoinQueryBuilder indices(String... indices) {
        getSearchRequest().indices(indices);
        return this;
    }

    public JoinQueryBuilder setAlgoType(AlgoType algoType) {
        this.algoType = algoType;
        return this;
    }

    public AlgoType getAlgoType() {
        return algoType;
    }

    public JoinQueryBuilder setJoinPaths(String left, String right) {
        this.joinPaths = new String[]{left, right};
        return this;
    }

    public String[] getJoinPaths() {
        return joinPaths;
    }

    public JoinQueryBuilder setSourceQuery(QueryBuilder query) {
        getSearchRequest().source().query(query);
        return this;
    }

    public SearchRequest getSearchRequest() {
        return searchRequest;
    }

    public JoinPosition getJoinPosition() {
        return joinPosition;
    }

    public JoinQueryBuilder addProjectedField(String name) {
        // The check swaps in a mutable list only while the list is empty, which covers the initial
        // immutable one.
        if (projectedFields.isEmpty()) {
            projectedFields = new ArrayList<>();
        }
        projectedFields.add(new AliasedProjectField(name));
        return this;
    }

    public JoinQueryBuilder addAliasedField(String name, String alias) {
        if (projectedFields.isEmpty()) {
            projectedFields = new ArrayList<>();
        }
        projectedFields.add(new AliasedProjectField(name, alias));
        return this;
    }

    public JoinQueryBuilder addScriptField(String name, String lang, String script, String type) {
        if (projectedFields.isEmpty()) {
            projectedFields = new ArrayList<>();
        }
        // The script is inline with no parameters, and type is passed on to ComputedProjectField
        // as given.
        Script scriptObj = new Script(ScriptType.INLINE, lang, script, Collections.emptyMap());
        projectedFields.add(new ComputedProjectField(name, type, scriptObj));
        return this;
    }

    public List<ProjectField> getProjectedFields() {
        return projectedFields;
    }

    public List<JoinConditionBuilder> getConditions() {
        return conditions;
    }

    public JoinQueryBuilder setConditions(List<JoinConditionBuilder> conditions) {
        this.conditions = conditions;
        return this;
    }

    /**
     * The position of this join in the tree of joins of the request, set by the planner.
     */
    public JoinPath getJoinPath() {
        return joinPath;
    }

    public DeweyPath getDeweyPath() {
        // Builds a new DeweyPath over the same positions on each call.
        return new DeweyPath(joinPath.getPositions());
    }

    /**
     * The reference of this join in the point-in-time cache of a paginated search: the join is
     * found there under its path in the request, which is the same on every page.
     */
    public JoinPath getCacheReference() {
        return joinPath;
    }

    public void setInsideAggregation(boolean insideAggregation) {
        this.insideAggregation = insideAggregation;
    }

    public boolean isInsideAggregation() {
        return insideAggregation;
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        searchRequest.writeTo(out);
        out.writeCollection(projectedFields);
        out.writeStringArray(joinPaths);
        // The presence flag goes first, so the stream constructor knows whether an enum follows.
        if (algoType == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeEnum(algoType);
        }
        joinPosition.writeTo(out);
        out.writeCollection(conditions);
        // Only the positions are written, and the reader sets them on its own JoinPath.
        out.writeIntArray(joinPath.getPositions());
        out.writeBoolean(insideAggregation);
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Example output: {"join": {"indices": [...], "type": "HASH_JOIN", "on": [...],
        // "conditions": [...], "request": {"project": [...], then the source fields}}}.
        builder.startObject(JOIN_NAME);

        builder.array(INDICES_FIELD.getPreferredName(), getSearchRequest().indices());

        // Omitted when unset. The enum name is written so that fromXContent's valueOf reads it
        // back.
        if (getAlgoType() != null) {
            builder.field(TYPE_FIELD.getPreferredName(), getAlgoType().name());
        }
        builder.array(ON_FIELD.getPreferredName(), getJoinPaths());
        if (conditions.isEmpty() == false) {
            builder.startArray(CONDITIONS_FIELD.getPreferredName());
            for (JoinConditionBuilder condition : conditions) {
                condition.toXContent(builder, params);
            }
            builder.endArray();
        }
        // project is written inside request, ahead of the source fields, which is where the proxy
        // parser in fromXContent picks it up.
        builder.startObject(REQUEST_FIELD.getPreferredName());
        if (projectedFields.isEmpty() == false) {
            builder.startArray(PROJECT_FIELD.getPreferredName());
            for (ProjectField field : projectedFields) {
                field.toXContent(builder, params);
            }
            builder.endArray();
        }
        getSearchRequest().source().innerToXContent(builder, params);
        builder.endObject();
        builder.endObject();
    }

    /**
     * Reads the body of a join object token by token until its END_OBJECT. Scalar values are
     * accepted only for "type", objects only for "conditions" or "request", and arrays only for
     * "conditions", "indices" or "on". Any other field fails with a ParsingException naming it.
     */
    public static JoinQueryBuilder fromXContent(XContentParser parser) throws IOException {
        JoinQueryBuilder builder = new JoinQueryBuilder();

        List<String> indices = new ArrayList<>();
        List<String> on = new ArrayList<>();
        AlgoType algoType = null;
        XContentParser.Token token;
        String currentFieldName = null;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (token.isValue()) {
                if (TYPE_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                    try {
                        // Case sensitive: "HASH_JOIN" is read, while "hash_join" fails here and is
                        // reported as an invalid join type.
                        algoType = AlgoType.valueOf(parser.text());
                    } catch (IllegalArgumentException e) {
                        throw new ParsingException(parser.getTokenLocation(),
                                "[{}] invalid join type specified", TYPE_FIELD);
                    }
                } else {
                    throw new ParsingException(parser.getTokenLocation(), "[{}] query does not support [{}]",
                            JOIN_NAME, currentFieldName);
                }
            } else if ((token == XContentParser.Token.START_OBJECT || token == XContentParser.Token.START_ARRAY)
                    && CONDITIONS_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                // This branch is tested before the generic object and array branches, so a
                // conditions value never reaches the request or indices checks.
                builder.conditions = JoinConditionBuilder.parse(parser, BooleanClauseOperator.MUST);
            } else if (token == XContentParser.Token.START_OBJECT) {
                if (REQUEST_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                    // projectedFields is filled only by the proxy during request parsing, so this
                    // rejects a second request object when an earlier one carried a project list.
                    if (builder.projectedFields.isEmpty() == false) {
                        throw new ParsingException(parser.getTokenLocation(),
                                "[{}][{}] projected fields already specified",
                                JOIN_NAME, PROJECT_FIELD);
                    }
                    // hack to capture "project" field
                    Class<?>[] classes = {XContentParser.class};
                    // The proxy acts as the real parser except for nextToken, which consumes a
                    // "project" field and its value and stores them in builder before the source
                    // parser can see them.
                    XContentParser requestParser = (XContentParser) Proxy.newProxyInstance(JoinQueryBuilder.class.getClassLoader(),
                            classes, new RequestParserHandler(parser, builder));
                    // false skips the trailing-token check, and the predicate answers true for
                    // every node feature.
                    builder.searchRequest.source().parseXContent(requestParser, false, nodeFeature -> true);
                } else {
                    throw new ParsingException(parser.getTokenLocation(), "[{}] query does not support [{}]",
                            JoinQueryBuilder.JOIN_NAME, currentFieldName);
                }
            } else if (token == XContentParser.Token.START_ARRAY) {
                if (INDICES_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                    // A second "indices" array is rejected only if the first one was non-empty.
                    if (indices.isEmpty() == false) {
                        throw new ParsingException(parser.getTokenLocation(),
                                "[{}] indices  already specified", INDICES_FIELD);
                    }
                    while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
                        String value = parser.textOrNull();
                        // A null element, as in ["a", null], fails here instead of adding a null
                        // index name.
                        if (value == null) {
                            throw new ParsingException(parser.getTokenLocation(),
                                    "[{}] no value specified", INDICES_FIELD);
                        }
                        indices.add(value);
                    }
                } else if (ON_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                    if (on.isEmpty() == false) {
                        throw new ParsingException(parser.getTokenLocation(),
                                "[{}] paths already specified", ON_FIELD);
                    }
                    while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
                        String value = parser.textOrNull();
                        if (value == null) {
                            throw new ParsingException(parser.getTokenLocation(),
                                    "[{}] no value specified", ON_FIELD);
                        }
                        on.add(value);
                    }
                } else {
                    throw new ParsingException(parser.getTokenLocation(), "[{}] query does not support [{}]",
                            JoinQueryBuilder.JOIN_NAME, currentFieldName);
                }
            } else {
                throw new ParsingException(parser.getTokenLocation(), "[{}] query does not support [{}]",
                        JoinQueryBuilder.JOIN_NAME, currentFieldName);
            }
        }
        // Set even when no indices were given, which gives the request an empty array.
        builder.searchRequest.indices(indices.toArray(new String[0]));
        // The paths as given: no "on" gives an empty array, and the join is then planned from its
        // conditions.
        builder.joinPaths = on.toArray(new String[0]);
        // Stays null when "type" was absent.
        builder.algoType = algoType;
        return builder;
    }


    @Override
    protected Query doToQuery(SearchExecutionContext searchExecutionContext) throws IOException {
        // The builder only carries the join description, so asking it for a Lucene query always
        // fails.
        throw new UnsupportedOperationException(getClass().getSimpleName() + "#doToQuery() should not be called");
    }

    @Override
    protected boolean doEquals(JoinQueryBuilder other) {
        // joinPosition, joinPath and insideAggregation are left out, so builders that differ only
        // in those are equal. doHashCode uses the same five fields.
        return Objects.equals(searchRequest, other.searchRequest) &&
                Objects.equals(projectedFields, other.projectedFields) &&
                Objects.equals(algoType, other.algoType) &&
                Arrays.equals(joinPaths, other.joinPaths) &&
                Objects.equals(conditions, other.conditions);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(searchRequest, algoType, Arrays.hashCode(joinPaths), projectedFields, conditions);
    }

    @Override
    public String getWriteableName() {
        return JOIN_NAME;
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        // ZERO means no transport version is too old to receive this query.
        return TransportVersions.ZERO;
    }

    /**
     * Mutable so that the planner can number the joins of a request once they are all found.
     */
    public static class JoinPath {
        /**
         * Empty until positions are set, which is what isCached tests.
         */
        private int[] positions = new int[0];

        public void setPositions(int[] positions) {
            this.positions = positions;
        }

        public int[] getPositions() {
            return positions;
        }

        /**
         * Returns the stored array itself, the same as getPositions.
         */
        public int[] getDeweyPath() {
            return positions;
        }

        /**
         * A join has its place in the point-in-time cache once the parser has numbered it.
         */
        public boolean isCached() {
            return positions.length > 0;
        }

        public String getCacheId() {
            return new DeweyPath(positions).toString();
        }
    }

    private static class RequestParserHandler implements InvocationHandler {
        private final XContentParser parser;
        private final JoinQueryBuilder builder;

        public RequestParserHandler(XContentParser parser, JoinQueryBuilder builder) {
            this.builder = builder;
            this.parser = parser;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Only nextToken is intercepted. When it lands on a "project" field name, the parser
            // moves to the value, the list is parsed into the builder, and one more nextToken
            // fetches the following token, which is returned in its place. Example: with
            // {"project": [...], "query": {...}} the caller sees the "query" name next and never
            // "project".
            if (method.getName().equals("nextToken")) {
                XContentParser.Token token = parser.nextToken();
                if (token == XContentParser.Token.FIELD_NAME &&
                        JoinQueryBuilder.PROJECT_FIELD.match(parser.currentName(), parser.getDeprecationHandler())) {
                    parser.nextToken();
                    builder.projectedFields = ProjectField.parseList(parser);
                    token = parser.nextToken();
                }
                return token;
            }
            try {
                // Every other call goes to the real parser. The InvocationTargetException is
                // unwrapped so callers get the parser's own exception, such as an IOException.
                return method.invoke(parser, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
