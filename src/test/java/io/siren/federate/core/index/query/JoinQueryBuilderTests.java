/*
 * Tests JoinQueryBuilder on the body of a join (not wrapped by its name). It checks parsing of
 * indices, join paths, algorithm type, the inner search request and three kinds of projected
 * field. It also checks that the written XContent and the streamed form both read back equal. Join
 * conditions must travel with the join in both forms, and malformed joins must be refused. A
 * SearchModule without plugins provides the registries for the inner request's built-in queries.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.index.query.condition.Operator;
import io.siren.federate.core.index.query.condition.OptionalBound;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.NamedWriteableAwareStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.search.SearchModule;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.json.JsonXContent;

public class JoinQueryBuilderTests extends ESTestCase {

    /**
     * No plugins are needed, since the inner requests only use match_all.
     */
    private static final SearchModule SEARCH_MODULE = new SearchModule(Settings.EMPTY, List.of());

    /**
     * The fixture projects a plain field, a field with an alias, and a computed field with a type
     * and a script.
     */
    private static final String JOIN = """
        {"indices": ["people"], "on": ["company_id", "id"], "type": "HASH_JOIN",
         "request": {"project": ["name", {"field": "age", "alias": "years"},
                                 {"field": "twice", "type": "long", "script": {"source": "2"}}],
                     "query": {"match_all": {}}}}""";

    @Override
    protected NamedXContentRegistry xContentRegistry() {
        return new NamedXContentRegistry(SEARCH_MODULE.getNamedXContents());
    }

    private JoinQueryBuilder parse(String json) throws IOException {
        try (XContentParser parser = createParser(JsonXContent.jsonXContent, json)) {
            // fromXContent starts on the join's opening brace, so the parser is moved onto it
            // first.
            parser.nextToken();
            return JoinQueryBuilder.fromXContent(parser);
        }
    }

    public void testParsesTheJoinAndItsProjectedFields() throws IOException {
        JoinQueryBuilder join = parse(JOIN);
        assertArrayEquals(new String[] { "people" }, join.getSearchRequest().indices());
        assertArrayEquals(new String[] { "company_id", "id" }, join.getJoinPaths());
        assertEquals(JoinQueryBuilder.AlgoType.HASH_JOIN, join.getAlgoType());
        assertTrue(join.getSearchRequest().source().query() instanceof MatchAllQueryBuilder);

        List<ProjectField> fields = join.getProjectedFields();
        assertEquals(3, fields.size());
        assertEquals(new AliasedProjectField("name"), fields.get(0));
        // The alias is held as an Optional, hence get().
        assertEquals("years", ((AliasedProjectField) fields.get(1)).getAlias().get());
        assertEquals("long", ((ComputedProjectField) fields.get(2)).getType());

        // The XContent written for the join parses back to an equal join.
        XContentBuilder builder = JsonXContent.contentBuilder();
        builder.startObject();
        // doXContent writes a field name and the join object, so it is wrapped in an object to
        // form valid JSON.
        join.doXContent(builder, ToXContent.EMPTY_PARAMS);
        builder.endObject();
        String written = XContentHelper.convertToJson(org.elasticsearch.common.bytes.BytesReference.bytes(builder), false,
            builder.contentType());
        try (XContentParser parser = createParser(JsonXContent.jsonXContent, written)) {
            // Three tokens (outer start, field name, inner start) put the parser on the join's own
            // brace, as in parse.
            parser.nextToken();
            parser.nextToken();
            parser.nextToken();
            assertEquals(join, JoinQueryBuilder.fromXContent(parser));
        }
    }

    public void testStreamsTheJoinAndItsPosition() throws IOException {
        JoinQueryBuilder join = parse(JOIN);
        BytesStreamOutput out = new BytesStreamOutput();
        join.writeTo(out);
        NamedWriteableRegistry registry = new NamedWriteableRegistry(SEARCH_MODULE.getNamedWriteables());
        try (StreamInput in = new NamedWriteableAwareStreamInput(out.bytes().streamInput(), registry)) {
            JoinQueryBuilder read = new JoinQueryBuilder(in);
            assertEquals(join, read);
            // The join position survives streaming.
            assertEquals(join.getJoinPosition(), read.getJoinPosition());
        }
        // A second parse of the same JSON gets a different position, so the position belongs to
        // each parsed instance and is not derived from the content.
        assertNotEquals(join.getJoinPosition(), parse(JOIN).getJoinPosition());
    }

    public void testRejectsInvalidJoins() {
        // The type is matched as written: HASH_JOIN parses and hash_join is refused.
        ParsingException e = expectThrows(ParsingException.class, () -> parse("{\"type\": \"hash_join\"}"));
        assertTrue(e.getMessage().contains("invalid join type"));
        // An unknown top-level key is refused, as is a projected object without a field.
        expectThrows(ParsingException.class, () -> parse("{\"size\": 3}"));
        expectThrows(ParsingException.class, () -> parse("{\"request\": {\"project\": [{\"alias\": \"x\"}]}}"));
        // a badly typed value inside the request fails as the inner parser reports it
        expectThrows(IllegalArgumentException.class, () -> parse("{\"request\": {\"size\": \"ten\"}}"));
    }

    public void testConditionsTravelWithTheJoinAndABoundOnEqualityIsRefused() throws IOException {
        // The first condition has no optional bound and the second allows its left bound to be
        // missing.
        JoinQueryBuilder join = parse("""
            {"indices": ["events"], "on": ["start", "time"],
             "conditions": [{"gte": {"fields": ["start", "time"]}}, {"lt": {"fields": ["end", "time"], "allow_missing_bound": "left"}}],
             "request": {"query": {"match_all": {}}}}""");
        assertEquals(List.of(new JoinConditionBuilder("start", "time", Operator.GTE),
                new JoinConditionBuilder("end", "time", Operator.LT, OptionalBound.LEFT)), join.getConditions());

        XContentBuilder builder = JsonXContent.contentBuilder().startObject();
        join.doXContent(builder, ToXContent.EMPTY_PARAMS);
        // createParser on the built content reads back what doXContent wrote, positioned as in the
        // first test.
        try (XContentParser parser = createParser(builder.endObject())) {
            parser.nextToken();
            parser.nextToken();
            parser.nextToken();
            assertEquals(join, JoinQueryBuilder.fromXContent(parser));
        }
        BytesStreamOutput out = new BytesStreamOutput();
        join.writeTo(out);
        try (StreamInput in = new NamedWriteableAwareStreamInput(out.bytes().streamInput(),
                new NamedWriteableRegistry(SEARCH_MODULE.getNamedWriteables()))) {
            assertEquals(join.getConditions(), new JoinQueryBuilder(in).getConditions());
        }

        // An empty conditions array is refused. A single object is read as one condition, so the
        // error below names allow_missing_bound, which an eq condition does not accept.
        expectThrows(ParsingException.class, () -> parse("{\"conditions\": []}"));
        ParsingException e = expectThrows(ParsingException.class,
                () -> parse("{\"conditions\": {\"eq\": {\"fields\": [\"a\", \"b\"], \"allow_missing_bound\": \"both\"}}}"));
        assertTrue(e.getMessage(), e.getMessage().contains("does not support [allow_missing_bound]"));
    }

    public void testAConditionWithOneFieldIsRefusedAsAParsingError() {
        // A condition needs two fields; with one, it is refused while parsing.
        expectThrows(ParsingException.class, () -> parse("{\"conditions\": {\"eq\": {\"fields\": [\"a\"]}}}"));
    }

    public void testAJoinGivenByItsConditionsAloneStreams() throws IOException {
        // The join has no on key; its equality condition alone gives the join, and it still
        // streams back equal.
        JoinQueryBuilder join = parse("""
            {"indices": ["people"], "conditions": [{"eq": {"fields": ["id", "company_id"]}}], "request": {"query": {"match_all": {}}}}""");
        BytesStreamOutput out = new BytesStreamOutput();
        join.writeTo(out);
        try (StreamInput in = new NamedWriteableAwareStreamInput(out.bytes().streamInput(),
                new NamedWriteableRegistry(SEARCH_MODULE.getNamedWriteables()))) {
            assertEquals(join, new JoinQueryBuilder(in));
        }
    }
}
