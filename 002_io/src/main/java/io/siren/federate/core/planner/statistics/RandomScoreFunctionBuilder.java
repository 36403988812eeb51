/*
 * Describes a function_score function that carries one int seed and turns it into a
 * RandomScoreFunction when the search runs. The seed travels three ways: as a transport int,
 * written by doWriteTo and read back by the stream constructor; as JSON written by doXContent; and
 * parsed back from that JSON by fromXContent. The seed is the only state this class adds to equals
 * and hashCode.
 */
package io.siren.federate.core.planner.statistics;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.TransportVersion;
import org.elasticsearch.TransportVersions;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilder;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Builds a {@link RandomScoreFunction}, the function_score function "siren_random_score": a random
 * value drawn from the given seed replaces the query score, so the same seed gives the same
 * values.
 */
public class RandomScoreFunctionBuilder extends ScoreFunctionBuilder<RandomScoreFunctionBuilder> {

    /**
     * Used as the JSON object key and inside parse error messages, and returned by getName.
     */
    public static final String NAME = "siren_random_score";

    private static final String SEED = "seed";

    private final int seed;

    public RandomScoreFunctionBuilder(int seed) {
        this.seed = seed;
    }

    public RandomScoreFunctionBuilder(StreamInput in) throws IOException {
        // The base class reads its own fields first and the seed follows, so this read must mirror
        // the order that doWriteTo writes.
        super(in);
        this.seed = in.readInt();
    }

    public int getSeed() {
        return seed;
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeInt(seed);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        // ZERO lets the builder be sent to peers of any transport version.
        return TransportVersions.ZERO;
    }

    @Override
    protected void doXContent(XContentBuilder builder, Params params) throws IOException {
        // For seed 42 this writes "siren_random_score": {"seed": 42} inside the function object.
        builder.startObject(getName());
        builder.field(SEED, seed);
        builder.endObject();
    }

    @Override
    protected boolean doEquals(RandomScoreFunctionBuilder functionBuilder) {
        return seed == functionBuilder.seed;
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(seed);
    }

    @Override
    protected ScoreFunction doToFunction(SearchExecutionContext context) {
        return new RandomScoreFunction(seed);
    }

    /**
     * Reads {"seed": int}. The seed is required, and no other parameter is accepted.
     */
    public static RandomScoreFunctionBuilder fromXContent(XContentParser parser) throws IOException {
        Integer seed = null;
        String currentFieldName = null;
        XContentParser.Token token;
        // The parser starts inside the object, and the loop stops at its END_OBJECT; for {"seed":
        // 7} the FIELD_NAME token sets currentFieldName to "seed", the VALUE_NUMBER token sets
        // seed to 7, and END_OBJECT ends the loop.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (SEED.equals(currentFieldName) && token == XContentParser.Token.VALUE_NUMBER) {
                seed = parser.intValue();
            } else {
                // Any other token fails, naming the current field: {"foo": 1} reports [foo], a
                // string such as {"seed": "7"} reports [seed], and a number before any field name
                // reports [null].
                throw new ParsingException(parser.getTokenLocation(), NAME + " does not support [" + currentFieldName + "]");
            }
        }
        // An empty object leaves seed null and fails here; a repeated seed field keeps the last
        // value.
        if (seed == null) {
            throw new ParsingException(parser.getTokenLocation(), NAME + " requires a [" + SEED + "]");
        }
        return new RandomScoreFunctionBuilder(seed);
    }
}
