/*
 * Checks the hash_semi_join query through the entry plugin's registration. A JSON body must parse
 * to the expected builder, print and parse back equal, and stream through a registry that joins
 * the search module's named writeables with the plugin's. Bodies with unknown keys, nested values
 * or a missing job id must be refused. The static SearchModule feeds both the XContent registry
 * used by createParser and the writeable registry used for streaming.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.SirenPlatformPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.NamedWriteableAwareStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchModule;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.json.JsonXContent;

/**
 * The hash_semi_join query as a search request names it: parsed by the entry plug-in's registration, and sent on to the shards.
 */
public class HashSemiJoinQueryBuilderTests extends ESTestCase {

    /**
     * The plugin is handed to the SearchModule so that its query parsers join the built-in ones.
     */
    private static final SirenPlatformPlugin PLUGIN = new SirenPlatformPlugin(Settings.EMPTY);
    private static final SearchModule SEARCH_MODULE = new SearchModule(Settings.EMPTY, List.of(PLUGIN));

    @Override
    protected NamedXContentRegistry xContentRegistry() {
        // Overriding the registry lets createParser resolve the hash_semi_join name.
        return new NamedXContentRegistry(SEARCH_MODULE.getNamedXContents());
    }

    private QueryBuilder parse(String json) throws IOException {
        try (XContentParser parser = createParser(JsonXContent.jsonXContent, json)) {
            // parseTopLevelQuery reads the outer object whose single key names the query.
            return AbstractQueryBuilder.parseTopLevelQuery(parser);
        }
    }

    public void testQueryIsParsedWithItsInputDataAndStreamedToTheShards() throws IOException {
        QueryBuilder query = parse("""
            {"hash_semi_join": {"field": "company_id", "job_id": "job1",
                                "input_data_id": {"uid": "companies", "is_data_truncated": true}}}""");
        assertEquals(new HashSemiJoinQueryBuilder("company_id", "job1", new DataIdentifier("companies", true)), query);
        // The is_data_truncated flag takes part in equality, so changing it alone makes the
        // builders differ.
        assertNotEquals(new HashSemiJoinQueryBuilder("company_id", "job1", new DataIdentifier("companies", false)), query);
        // the query as it is printed reads back the same
        assertEquals(query, parse(Strings.toString(query)));

        List<NamedWriteableRegistry.Entry> entries = new ArrayList<>(SEARCH_MODULE.getNamedWriteables());
        // The plugin's own named writeables are added next to the search module's, so the reader
        // can resolve every name the query writes.
        entries.addAll(PLUGIN.getNamedWriteables());
        BytesStreamOutput out = new BytesStreamOutput();
        out.writeNamedWriteable(query);
        try (StreamInput in = new NamedWriteableAwareStreamInput(out.bytes().streamInput(), new NamedWriteableRegistry(entries))) {
            assertEquals(query, in.readNamedWriteable(QueryBuilder.class));
        }
    }

    public void testQueryWithAnUnknownOrMissingPartIsRefused() {
        ParsingException e = expectThrows(ParsingException.class, () -> parse("""
            {"hash_semi_join": {"field": "f", "job_id": "j", "input_data_id": {"uid": "u"}, "size": 3}}"""));
        // An unknown key at the query's top level is named in the message.
        assertTrue(e.getMessage(), e.getMessage().contains("does not support [size]"));
        e = expectThrows(ParsingException.class, () -> parse("""
            {"hash_semi_join": {"field": "f", "job_id": "j", "input_data_id": {"uid": "u", "other": 1}}}"""));
        // An unknown key inside input_data_id is reported against the data_id object.
        assertTrue(e.getMessage(), e.getMessage().contains("[data_id] object doesn't support [other]"));
        // uid must be a plain value; an object in its place is refused while parsing.
        expectThrows(ParsingException.class, () -> parse("""
            {"hash_semi_join": {"field": "f", "job_id": "j", "input_data_id": {"uid": {"nested": 1}}}}"""));
        // a required part that is absent fails as the query is built
        expectThrows(IllegalArgumentException.class, () -> parse("""
            {"hash_semi_join": {"field": "f", "input_data_id": {"uid": "u"}}}"""));
    }
}
