package io.siren.federate.core.planner.rewrite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.lucene.search.function.FunctionScoreQuery;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.script.Script;

/**
 * A compound query of the expression tree, whose children are the {@link BoolClause}s that hold
 * its sub-queries. The settings of the compound query are kept on the node, so that the query can
 * be built again from the tree.
 */
public abstract class CompoundNode<O extends CompoundNode<O>> implements ExpressionNode<CompoundNode<O>> {

    protected final List<ExpressionNode<?>> children = new ArrayList<>();
    private String queryName;
    private float boost = AbstractQueryBuilder.DEFAULT_BOOST;

    @Override
    public List<ExpressionNode<? extends ExpressionNode>> getChildren() {
        return new ArrayList<>(children);
    }

    public void addChild(ExpressionNode<?> child) {
        children.add(child);
    }

    public String getQueryName() {
        return queryName;
    }

    public void setQueryName(String queryName) {
        this.queryName = queryName;
    }

    public float getBoost() {
        return boost;
    }

    public void setBoost(float boost) {
        this.boost = boost;
    }

    /**
     * A node of the same kind and settings, without children.
     */
    protected abstract O copySettings();

    /**
     * The settings of the node besides the query name and the boost, compared by equals.
     */
    protected abstract List<Object> settings();

    /**
     * A node of the same kind and settings holding the given children. This node is unchanged.
     */
    public O withChildren(List<? extends ExpressionNode<?>> newChildren) {
        O copy = copySettings();
        copy.setQueryName(queryName);
        copy.setBoost(boost);
        copy.children.addAll(newChildren);
        return copy;
    }

    /**
     * enterCompound, then each child, then exitCompound. When a child changes, the node returned by
     * enterCompound is copied with the new children.
     */
    @Override
    public CompoundNode<O> accept(ExpressionVisitor visitor) {
        CompoundNode<O> node = visitor.enterCompound(this);
        List<ExpressionNode<?>> newChildren = new ArrayList<>(node.children.size());
        boolean changed = false;
        for (ExpressionNode<?> child : node.children) {
            ExpressionNode<?> newChild = child.accept(visitor);
            changed |= newChild != child;
            newChildren.add(newChild);
        }
        if (changed) {
            node = node.withChildren(newChildren);
        }
        return visitor.exitCompound(node);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CompoundNode<?> other = (CompoundNode<?>) obj;
        return Objects.equals(queryName, other.queryName) && boost == other.boost
                && settings().equals(other.settings()) && children.equals(other.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), queryName, boost, settings(), children);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + children;
    }

    /**
     * A bool query.
     */
    public static class BoolGroup extends CompoundNode<BoolGroup> {

        private boolean adjustPureNegative = true;
        private String minimumShouldMatch;

        public BoolGroup() {
        }

        public BoolGroup(boolean adjustPureNegative, String minimumShouldMatch) {
            this.adjustPureNegative = adjustPureNegative;
            this.minimumShouldMatch = minimumShouldMatch;
        }

        public boolean isAdjustPureNegative() {
            return adjustPureNegative;
        }

        public String getMinimumShouldMatch() {
            return minimumShouldMatch;
        }

        @Override
        protected BoolGroup copySettings() {
            return new BoolGroup(adjustPureNegative, minimumShouldMatch);
        }

        @Override
        protected List<Object> settings() {
            return Arrays.asList(adjustPureNegative, minimumShouldMatch);
        }
    }

    /**
     * A boosting query: its children are the positive clause, then the negative one.
     */
    public static class BoostingNode extends CompoundNode<BoostingNode> {

        private final float negativeBoost;

        public BoostingNode(float negativeBoost) {
            this.negativeBoost = negativeBoost;
        }

        public float getNegativeBoost() {
            return negativeBoost;
        }

        @Override
        protected BoostingNode copySettings() {
            return new BoostingNode(negativeBoost);
        }

        @Override
        protected List<Object> settings() {
            return Arrays.asList(negativeBoost);
        }
    }

    /**
     * A constant_score query with a single clause.
     */
    public static class ConstantScoreNode extends CompoundNode<ConstantScoreNode> {

        @Override
        protected ConstantScoreNode copySettings() {
            return new ConstantScoreNode();
        }

        @Override
        protected List<Object> settings() {
            return List.of();
        }
    }

    /**
     * A dis_max query.
     */
    public static class DisMaxNode extends CompoundNode<DisMaxNode> {

        private final float tieBreaker;

        public DisMaxNode(float tieBreaker) {
            this.tieBreaker = tieBreaker;
        }

        public float getTieBreaker() {
            return tieBreaker;
        }

        @Override
        protected DisMaxNode copySettings() {
            return new DisMaxNode(tieBreaker);
        }

        @Override
        protected List<Object> settings() {
            return Arrays.asList(tieBreaker);
        }
    }

    /**
     * A function_score query with a single clause.
     */
    public static class FunctionScoreNode extends CompoundNode<FunctionScoreNode> {

        private final FunctionScoreQueryBuilder.FilterFunctionBuilder[] functions;
        private final float maxBoost;
        private final FunctionScoreQuery.ScoreMode scoreMode;
        private final CombineFunction boostMode;
        private final Float minScore;

        public FunctionScoreNode(FunctionScoreQueryBuilder.FilterFunctionBuilder[] functions, float maxBoost,
                                 FunctionScoreQuery.ScoreMode scoreMode, CombineFunction boostMode, Float minScore) {
            this.functions = functions;
            this.maxBoost = maxBoost;
            this.scoreMode = scoreMode;
            this.boostMode = boostMode;
            this.minScore = minScore;
        }

        public FunctionScoreQueryBuilder.FilterFunctionBuilder[] getFunctions() {
            return functions;
        }

        public float getMaxBoost() {
            return maxBoost;
        }

        public FunctionScoreQuery.ScoreMode getScoreMode() {
            return scoreMode;
        }

        public CombineFunction getBoostMode() {
            return boostMode;
        }

        public Float getMinScore() {
            return minScore;
        }

        @Override
        protected FunctionScoreNode copySettings() {
            return new FunctionScoreNode(functions, maxBoost, scoreMode, boostMode, minScore);
        }

        @Override
        protected List<Object> settings() {
            return Arrays.asList(Arrays.asList(functions), maxBoost, scoreMode, boostMode, minScore);
        }
    }

    /**
     * A script_score query with a single clause.
     */
    public static class ScriptScoreNode extends CompoundNode<ScriptScoreNode> {

        private final Script script;
        private final Float minScore;

        public ScriptScoreNode(Script script, Float minScore) {
            this.script = script;
            this.minScore = minScore;
        }

        public Script getScript() {
            return script;
        }

        public Float getMinScore() {
            return minScore;
        }

        @Override
        protected ScriptScoreNode copySettings() {
            return new ScriptScoreNode(script, minScore);
        }

        @Override
        protected List<Object> settings() {
            return Arrays.asList(script, minScore);
        }
    }
}
