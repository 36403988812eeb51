/*
 * Supplies a score function whose score for each document is a pseudo-random double in [0, 1),
 * drawn from a generator seeded with a fixed int. The score ignores both the document id and the
 * incoming query score. Each leaf reader gets its own generator built from the same seed, so every
 * segment replays the same sequence in the order its documents are scored.
 */
package io.siren.federate.core.planner.statistics;

import java.util.SplittableRandom;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.lucene.search.function.LeafScoreFunction;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;

/**
 * A Lucene score function that generates a random number
 * (similar to Elasticsearch Random Score Function but without the docid weight).
 */
public class RandomScoreFunction extends ScoreFunction {
    /**
     * Sole input to scoring, equality and hashing, so two functions with equal seeds are equal.
     */
    private final int seed;

    public RandomScoreFunction(int seed) {
        // REPLACE makes the random value stand in for the query score instead of being combined
        // with it.
        super(CombineFunction.REPLACE);
        this.seed = seed;
    }

    @Override
    public LeafScoreFunction getLeafScoreFunction(LeafReaderContext ctx) {
        return new LeafScoreFunction() {
            private final SplittableRandom random = new SplittableRandom(seed);

            @Override
            public double score(int docId, float subQueryScore) {
                return random.nextDouble();
            }

            @Override
            public Explanation explainScore(int docId, Explanation subQueryScore) {
                return Explanation.match(score(docId, subQueryScore.getValue().floatValue()), "siren random score function (seed: " + seed + ")");
            }
        };
    }

    @Override
    public boolean needsScores() {
        // The query score passed to score is never read, so reporting false lets the engine skip
        // computing it.
        return false;
    }

    @Override
    protected boolean doEquals(ScoreFunction other) {
        RandomScoreFunction randomScoreFunction = (RandomScoreFunction) other;
        return seed == randomScoreFunction.seed;
    }

    @Override
    protected int doHashCode() {
        return seed;
    }
}
