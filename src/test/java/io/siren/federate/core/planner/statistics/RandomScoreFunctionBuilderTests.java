/*
 * Parses random-score function JSON and checks that the seed alone decides the function, and that
 * a missing seed or any extra field is a parse error.
 */
package io.siren.federate.core.planner.statistics;

import org.elasticsearch.common.ParsingException;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.json.JsonXContent;

public class RandomScoreFunctionBuilderTests extends ESTestCase {

    private RandomScoreFunctionBuilder parse(String json) throws Exception {
        try (XContentParser parser = createParser(JsonXContent.jsonXContent, json)) {
            // fromXContent expects the parser to stand on the opening object token, so advance
            // once first.
            parser.nextToken();
            return RandomScoreFunctionBuilder.fromXContent(parser);
        }
    }

    public void testSeedDrivesTheFunction() throws Exception {
        RandomScoreFunctionBuilder builder = parse("{\"seed\": 7}");
        // No context is passed, and the seed is enough to build the function: seed 7 equals a
        // function built with 7 and differs from one built with 8.
        assertEquals(new RandomScoreFunction(7), builder.toFunction(null));
        assertNotEquals(new RandomScoreFunction(8), builder.toFunction(null));
    }

    public void testSeedIsRequired() {
        expectThrows(ParsingException.class, () -> parse("{}"));
    }

    public void testUnknownParameterIsRejected() {
        expectThrows(ParsingException.class, () -> parse("{\"seed\": 7, \"field\": \"_seq_no\"}"));
    }
}
