/*
 * Defines the query plan tree: each node keeps an ordered list of child TreeNodes plus a boost and
 * a query name, and the nested subclasses add their own settings. Visitors walk the tree through
 * accept, which calls visitNode before the children and rewriteNode after them. A node is copied
 * only when a child comes back as a different object, so the input tree is left as it was. Copies
 * go through withChildren, which calls the subclass copyWithChildren and then carries over boost
 * and name. Equality and hashing combine these shared fields with the subclass hooks
 * equalsSameKind and doHashCode.
 */
package io.siren.federate.core.planner.plan;

import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.lucene.search.function.FunctionScoreQuery;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilder;
import org.elasticsearch.script.Script;

/**
 * Subclasses supply copyWithChildren, equalsSameKind and doHashCode; the single-child and
 * two-child kinds below read fixed positions in children.
 */
public abstract class AbstractQuery implements TreeNode {
    /**
     * Position matters: index 0 holds the inner or positive query and index 1 a boosting query's
     * negative query. Whether the list can grow depends on which constructor built it.
     */
    protected final List<TreeNode> children;
    /**
     * Defaults to 1.0; withChildren copies it and equals compares it.
     */
    protected float boost = 1.0f;
    /**
     * Null until set; two null names compare equal through Objects.equals.
     */
    protected String queryName;

    /**
     * Growable list, so addChild works for kinds built this way.
     */
    protected AbstractQuery() {
        this.children = new ArrayList<>();
    }

    /**
     * Arrays.asList over a fresh array gives a fixed-size list holding size nulls: set works, but
     * add or remove throw UnsupportedOperationException. Slots stay null until a setter fills
     * them.
     */
    protected AbstractQuery(int size) {
        this.children = Arrays.asList(new TreeNode[size]);
    }

    /**
     * Copies the given list into a new ArrayList, so later set calls on a copy never reach the
     * caller's list or another node's children.
     */
    protected AbstractQuery(List<TreeNode> children) {
        this.children = new ArrayList<>(children);
    }

    @Override
    public List<TreeNode> getChildren() {
        // Returns the live list, so changes made through it change this node.
        return children;
    }

    public void setBoost(final float boost) {
        this.boost = boost;
    }

    public float getBoost() {
        return boost;
    }

    public void setQueryName(final String queryName) {
        this.queryName = queryName;
    }

    public String getQueryName() {
        return queryName;
    }

    @Override
    public AbstractQuery accept(TreeVisitor visitor) {
        // If visitNode returns a different node, changed children are written into that node in
        // place, because it is already a separate object from this one.
        var newNode = visitor.visitNode(this);

        // The node is copied before its first changed child is replaced, so this node stays unchanged.
        for (int i = 0; i < newNode.children.size(); i++) {
            // Children are visited in index order, each through its own accept, so the walk
            // recurses depth first.
            var newChildNode = newNode.children.get(i).accept(visitor);
            // Identity decides whether a child changed, not equals, so a visitor that returns an
            // equal but new object still causes a copy.
            if (newChildNode != newNode.children.get(i)) {
                if (newNode == this) {
                    // withChildren reaches a subclass constructor that copies the list, so the set
                    // below touches only the copy's list.
                    newNode = newNode.withChildren(newNode.children);
                }
                newNode.children.set(i, newChildNode);
            }
        }

        // rewriteNode runs after every child is final, so a rewrite can depend on the rewritten
        // children.
        return visitor.rewriteNode(newNode);
    }

    /**
     * Subclass copies carry their own settings; boost and queryName are set here so no subclass
     * has to copy them.
     */
    public AbstractQuery withChildren(List<TreeNode> children) {
        final var copy = copyWithChildren(children);
        copy.queryName = queryName;
        copy.boost = boost;
        return copy;
    }

    protected abstract AbstractQuery copyWithChildren(List<TreeNode> children);

    @Override
    public boolean equals(Object obj) {
        // Floats compare as boxed values, so NaN equals NaN and 0.0 differs from -0.0. The
        // subclass hook also checks the runtime kind, so a BoolQuery never equals a DisMaxQuery
        // with the same children.
        return (obj instanceof AbstractQuery other) && (Objects.equals(this.children, other.children)
                && Objects.equals(this.boost, other.boost) && Objects.equals(this.queryName, other.queryName)
                && equalsSameKind(other));
    }

    protected abstract boolean equalsSameKind(AbstractQuery other);

    @Override
    public int hashCode() {
        // getClass is hashed so kinds with no extra state, such as NotQuery, still hash apart from
        // other kinds with the same children.
        return Objects.hash(getClass(), children, boost, queryName, doHashCode());
    }

    protected abstract int doHashCode();

    @Override
    public String toString() {
        // Only the children are printed: two children a and b give (a, b). Boost, name and
        // subclass settings are left out, and a null child prints as null through String.valueOf.
        final StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(children.stream().map(String::valueOf).collect(Collectors.joining(", ")));
        builder.append(")");
        return builder.toString();
    }

    /**
     * Children are added one by one; the flatten visitor reads each of them as a BoolClause.
     */
    public static class BoolQuery extends AbstractQuery {
        /**
         * Null means not set.
         */
        private String minimumShouldMatch;
        /**
         * Defaults to true; both fields are carried by copyWithChildren and counted in equals and
         * hashCode.
         */
        private boolean adjustPureNegative = true;

        public BoolQuery(List<TreeNode> children) {
            super(children);
        }

        public BoolQuery() {
            super();
        }

        /**
         * Works with both constructors, since each leaves a growable ArrayList.
         */
        public void addChild(final TreeNode node) {
            children.add(node);
        }

        public void setMinimumShouldMatch(String minimumShouldMatch) {
            this.minimumShouldMatch = minimumShouldMatch;
        }

        public String getMinimumShouldMatch() {
            return minimumShouldMatch;
        }

        public void setAdjustPureNegative(boolean adjustPureNegative) {
            this.adjustPureNegative = adjustPureNegative;
        }

        public boolean isAdjustPureNegative() {
            return adjustPureNegative;
        }

        @Override
        protected BoolQuery copyWithChildren(List<TreeNode> children) {
            final var copy = new BoolQuery(children);
            copy.minimumShouldMatch = minimumShouldMatch;
            copy.adjustPureNegative = adjustPureNegative;
            return copy;
        }

        @Override
        protected boolean equalsSameKind(AbstractQuery other) {
            return (other instanceof BoolQuery boolQuery)
                    && (Objects.equals(minimumShouldMatch, boolQuery.minimumShouldMatch)
                    && Objects.equals(adjustPureNegative, boolQuery.adjustPureNegative));

        }

        @Override
        protected int doHashCode() {
            return Objects.hash(adjustPureNegative, minimumShouldMatch);
        }
    }

    /**
     * Two fixed slots: index 0 holds the positive query and index 1 the negative query.
     */
    public static class BoostingQuery extends AbstractQuery {
        /**
         * Defaults to -1 until setNegativeBoost is called.
         */
        private float negativeBoost = -1;

        public BoostingQuery() {
            // Both slots start null, and accept calls accept on each child, so both setters must
            // run before a visit.
            super(2);
        }

        public BoostingQuery(List<TreeNode> children) {
            super(children);
            // Checked only when assertions are enabled.
            assert children.size() == 2;
        }

        public void setPositiveQuery(TreeNode positiveQuery) {
            children.set(0, positiveQuery);
        }

        public void setNegativeQuery(TreeNode negativeQuery) {
            children.set(1, negativeQuery);
        }

        public void setNegativeBoost(float negativeBoost) {
            this.negativeBoost = negativeBoost;
        }

        public float getNegativeBoost() {
            return negativeBoost;
        }

        @Override
        protected BoostingQuery copyWithChildren(List<TreeNode> children) {
            final var copy = new BoostingQuery(children);
            copy.negativeBoost = negativeBoost;
            return copy;
        }

        @Override
        protected boolean equalsSameKind(AbstractQuery other) {
            return (other instanceof BoostingQuery boostingQuery)
                    && (Objects.equals(negativeBoost, boostingQuery.negativeBoost));
        }

        @Override
        protected int doHashCode() {
            return Objects.hash(negativeBoost);
        }
    }

    /**
     * Single-child node with no settings of its own.
     */
    public static class NotQuery extends AbstractQuery {

        public NotQuery() {
            super(1);
        }

        public NotQuery(List<TreeNode> children) {
            super(children);
            assert children.size() == 1;
        }

        public void setInnerQuery(TreeNode innerQuery) {
            children.set(0, innerQuery);
        }

        @Override
        protected NotQuery copyWithChildren(List<TreeNode> children) {
            return new NotQuery(children);
        }

        @Override
        protected boolean equalsSameKind(AbstractQuery other) {
            // No extra state, so matching the kind is enough; children, boost and name are
            // compared in equals.
            return other instanceof NotQuery;
        }

        @Override
        protected int doHashCode() {
            // Constant, since the getClass in hashCode already separates this kind.
            return 0;
        }
    }

    public static class DisMaxQuery extends AbstractQuery {
        /**
         * Defaults to 0; copies carry it and equals compares it.
         */
        private float tieBreaker = 0f;

        public DisMaxQuery(List<TreeNode> children) {
            super(children);
        }

        public DisMaxQuery() {
            super();
        }

        public void addChild(final TreeNode node) {
            children.add(node);
        }

        public void setTieBreaker(float tieBreaker) {
            this.tieBreaker = tieBreaker;
        }

        public float getTieBreaker() {
            return tieBreaker;
        }

        @Override
        protected DisMaxQuery copyWithChildren(List<TreeNode> children) {
            final var copy = new DisMaxQuery(children);
            copy.tieBreaker = tieBreaker;
            return copy;
        }

        @Override
        protected boolean equalsSameKind(AbstractQuery other) {
            return (other instanceof DisMaxQuery disMaxQuery)
                    && Objects.equals(tieBreaker, disMaxQuery.tieBreaker);
        }

        @Override
        protected int doHashCode() {
            return Objects.hash(tieBreaker);
        }
    }

    /**
     * Keeps its inner query as child 0 and its filter functions in a separate list outside
     * children. The inherited accept would not visit that list, so accept is overridden to visit
     * both.
     */
    public static class FunctionScoreQuery2 extends AbstractQuery {
        /**
         * Defaults: maxBoost is Float.MAX_VALUE, the score and boost modes come from
         * FunctionScoreQueryBuilder, and a null minScore means unset.
         */
        private float maxBoost = Float.MAX_VALUE;
        private FunctionScoreQuery.ScoreMode scoreMode = FunctionScoreQueryBuilder.DEFAULT_SCORE_MODE;
        private CombineFunction boostMode = FunctionScoreQueryBuilder.DEFAULT_BOOST_MODE;
        private Float minScore;
        private List<FilterFunction> filterFunctionBuilders = new ArrayList<>();


        public FunctionScoreQuery2(TreeNode innerQuery, List<FilterFunction> filterFunctionBuilders) {
            // A fixed one-slot list, filled at once with the inner query; the filter list is
            // stored as given.
            super(1);
            setInnerQuery(innerQuery);
            setFilterFunctionBuilders(filterFunctionBuilders);
        }

        public FunctionScoreQuery2(List<TreeNode> children) {
            // The filter list stays the empty list from its initializer; copyWithChildren fills it
            // afterwards.
            super(children);
        }

        @Override
        public AbstractQuery accept(TreeVisitor visitor) {
            // Filters are visited before the inner query. A copy made for either is reused for the
            // other, so one visit makes at most one copy.
            var newNode = (FunctionScoreQuery2) visitor.visitNode(this);

            for (int i = 0; i < newNode.filterFunctionBuilders.size(); i++) {
                var filter = newNode.filterFunctionBuilders.get(i);
                // FilterFunction.accept returns a BoolClause; the cast expects the visitor to keep
                // it a FilterFunction.
                var newChildNode = (FilterFunction) filter.accept(visitor);
                if (newChildNode != filter) {
                    if (newNode == this) {
                        // getChildren is this node's list here because newNode is still this. The
                        // copy gets a new list of fresh filter copies, so replacing entry i leaves
                        // this node's list alone.
                        newNode = (FunctionScoreQuery2) newNode.withChildren(getChildren());
                    }
                    newNode.filterFunctionBuilders.set(i, newChildNode);
                }
            }

            var newChildNode = newNode.getInnerQuery().accept(visitor);
            if (newChildNode != newNode.getInnerQuery()) {
                if (newNode == this) {
                    newNode = (FunctionScoreQuery2) newNode.withChildren(newNode.getChildren());
                }
                // Writes slot 0 of the copy's own ArrayList.
                newNode.setInnerQuery(newChildNode);
            }

            return visitor.rewriteNode(newNode);
        }

        public void setInnerQuery(TreeNode innerQuery) {
            children.set(0, innerQuery);
        }

        public TreeNode getInnerQuery() {
            return children.get(0);
        }

        public void setMaxBoost(float maxBoost) {
            this.maxBoost = maxBoost;
        }

        public float getMaxBoost() {
            return maxBoost;
        }

        public void setScoreMode(FunctionScoreQuery.ScoreMode scoreMode) {
            this.scoreMode = scoreMode;
        }

        public FunctionScoreQuery.ScoreMode getScoreMode() {
            return scoreMode;
        }

        public void setBoostMode(CombineFunction boostMode) {
            // Null is ignored and the previous mode stays.
            if (boostMode != null) {
                this.boostMode = boostMode;
            }
        }

        public CombineFunction getBoostMode() {
            return boostMode;
        }

        public void setMinScore(Float minScore) {
            this.minScore = minScore;
        }

        public Float getMinScore() {
            return minScore;
        }

        public void setFilterFunctionBuilders(List<FilterFunction> filterFunctionBuilders) {
            // Stores the list itself, so later changes to the caller's list show up in this node.
            this.filterFunctionBuilders = filterFunctionBuilders;
        }

        public List<FilterFunction> getFilterFunctionBuilders() {
            return filterFunctionBuilders;
        }

        @Override
        protected FunctionScoreQuery2 copyWithChildren(List<TreeNode> children) {
            final var copy = new FunctionScoreQuery2(children);
            copy.maxBoost = maxBoost;
            copy.scoreMode = scoreMode;
            copy.boostMode = boostMode;
            copy.minScore = minScore;
            // Each filter is rebuilt around the same child and score function builder: the list
            // and the filter objects are new, while the children and builders are shared.
            copy.filterFunctionBuilders = new ArrayList<>(filterFunctionBuilders.size());
            filterFunctionBuilders
                    .forEach(filter -> copy.filterFunctionBuilders.add(filter.copyWithChild(filter.getChild())));
            return copy;
        }

        @Override
        protected boolean equalsSameKind(AbstractQuery other) {
            // Filter lists compare in order, element by element, with FilterFunction.equals.
            return (other instanceof FunctionScoreQuery2 functionScoreQuery)
                    && (Objects.equals(maxBoost, functionScoreQuery.maxBoost)
                    && Objects.equals(scoreMode, functionScoreQuery.scoreMode)
                    && Objects.equals(boostMode, functionScoreQuery.boostMode)
                    && Objects.equals(minScore, functionScoreQuery.minScore)
                    && Objects.equals(filterFunctionBuilders, functionScoreQuery.filterFunctionBuilders));
        }

        @Override
        protected int doHashCode() {
            return Objects.hash(maxBoost, scoreMode, boostMode, minScore, filterFunctionBuilders);
        }
    }

    /**
     * A clause that pairs a child filter query with a score function builder.
     */
    public static class FilterFunction extends BoolClause {
        private ScoreFunctionBuilder<?> scoreFunctionBuilder;

        public FilterFunction(ScoreFunctionBuilder<?> scoreFunctionBuilder) {
            // Occur is always SHOULD at construction.
            super(Occur.SHOULD, false);
            this.scoreFunctionBuilder = scoreFunctionBuilder;
        }

        @Override
        public BoolClause accept(TreeVisitor visitor) {
            // Uses the visitor's unary hooks: enterUnary runs before the child and exitUnary after
            // it.
            FilterFunction newNode = (FilterFunction) visitor.enterUnary(this);

            final TreeNode newChildNode = newNode.getChild().accept(visitor);
            if (newChildNode != newNode.getChild()) {
                // A replacement from enterUnary is already a separate object, so its child is set
                // in place; otherwise this clause is copied with the new child.
                if (newNode != this) {
                    newNode.setChild(newChildNode);
                } else {
                    newNode = newNode.copyWithChild(newChildNode);
                }
            }

            return visitor.exitUnary(newNode);
        }

        @Override
        public FilterFunction copyWithChild(TreeNode child) {
            // The copy shares scoreFunctionBuilder and takes its occur and flag from the
            // constructor, not from this clause.
            var ffetn = new FilterFunction(scoreFunctionBuilder);
            ffetn.setChild(child);
            return ffetn;
        }

        public ScoreFunctionBuilder<?> getScoreFunctionBuilder() {
            return scoreFunctionBuilder;
        }

        @Override
        public int hashCode() {
            // Hashes the class with occur, explicit flag, child and builder, so it differs from a
            // plain BoolClause with the same fields.
            return Objects.hash(getClass(), getOccur(), isExplicit(), getChild(), scoreFunctionBuilder);
        }

        @Override
        public boolean equals(Object obj) {
            // The builder is compared here; the other clause fields are compared by
            // BoolClause.equals.
            return (obj instanceof FilterFunction other)
                    && Objects.equals(scoreFunctionBuilder, other.scoreFunctionBuilder) && super.equals(other);
        }
    }

    /**
     * Single-child node whose inner query is child 0. Join settings live in the JoinQueryBuilder,
     * and the deprecated getters read from it.
     */
    public static class JoinNodeQuery extends AbstractQuery {
        private final JoinQueryBuilder joinQueryBuilder;
        /**
         * Null until setDeweyPath is called; toString reads its segments.
         */
        private DeweyPath deweyPath;

        public JoinNodeQuery(JoinQueryBuilder joinQueryBuilder) {
            super(1);
            this.joinQueryBuilder = joinQueryBuilder;
        }

        public JoinNodeQuery(List<TreeNode> children, JoinQueryBuilder joinQueryBuilder) {
            super(children);
            assert children.size() == 1;
            this.joinQueryBuilder = joinQueryBuilder;
        }

        public JoinQueryBuilder getJoinQueryBuilder() {
            return joinQueryBuilder;
        }

        @Deprecated
        public JoinQueryBuilder.AlgoType getAlgoType() {
            return joinQueryBuilder.getAlgoType();
        }

        @Deprecated
        public List<ProjectField> getProjectFields() {
            return joinQueryBuilder.getProjectedFields();
        }

        @Deprecated
        public List<JoinConditionBuilder> getConditions() {
            return joinQueryBuilder.getConditions();
        }

        @Deprecated
        public SearchRequest getSearchRequest() {
            return joinQueryBuilder.getSearchRequest();
        }

        public void setInnerQuery(TreeNode innerQuery) {
            children.set(0, innerQuery);
        }

        public void setDeweyPath(int[] deweyPath) {
            // The DeweyPath constructor stores this array as it is, so later changes to the array
            // change this path.
            this.deweyPath = new DeweyPath(deweyPath);
        }

        public DeweyPath getDeweyPath() {
            return deweyPath;
        }

        public String[] getIndices() {
            // Reads the index names from the builder's search request on each call.
            return joinQueryBuilder.getSearchRequest().indices();
        }

        @Override
        protected JoinNodeQuery copyWithChildren(List<TreeNode> children) {
            // The copy shares the same builder and DeweyPath objects.
            final var copy = new JoinNodeQuery(children, joinQueryBuilder);
            copy.deweyPath = deweyPath;
            return copy;
        }

        @Override
        protected boolean equalsSameKind(AbstractQuery other) {
            return (other instanceof JoinNodeQuery joinNodeQuery)
                    && (Objects.equals(joinQueryBuilder, joinNodeQuery.joinQueryBuilder)
                    && Objects.equals(deweyPath, joinNodeQuery.deweyPath));
        }

        @Override
        protected int doHashCode() {
            return Objects.hash(joinQueryBuilder, deweyPath);
        }

        @Override
        public String toString() {
            // For path [0, 2] and one child c, this yields (JOIN[0, 2](c)): Arrays.toString gives
            // the bracketed segments and super.toString the children in parentheses.
            final StringBuilder builder = new StringBuilder();
            builder.append("(JOIN").append(Arrays.toString(deweyPath.getSegments()));
            builder.append(super.toString());
            builder.append(")");
            return builder.toString();
        }
    }

    /**
     * Single-child node with a minScore that is null when unset and a Script; copies share both by
     * reference, and equals compares them.
     */
    public static class ScriptScoreQuery extends AbstractQuery {
        private Float minScore;
        private Script script;

        public ScriptScoreQuery() {
            super(1);
        }

        public ScriptScoreQuery(List<TreeNode> children) {
            super(children);
            assert children.size() == 1;
        }

        public void setInnerQuery(TreeNode innerQuery) {
            children.set(0, innerQuery);
        }

        public void setMinScore(Float minScore) {
            this.minScore = minScore;
        }

        public Float getMinScore() {
            return minScore;
        }

        public void setScript(Script script) {
            this.script = script;
        }

        public Script getScript() {
            return script;
        }

        @Override
        protected ScriptScoreQuery copyWithChildren(List<TreeNode> children) {
            final var copy = new ScriptScoreQuery(children);
            copy.minScore = minScore;
            copy.script = script;
            return copy;
        }

        @Override
        protected boolean equalsSameKind(AbstractQuery other) {
            return (other instanceof ScriptScoreQuery scriptScoreQuery)
                    && (Objects.equals(script, scriptScoreQuery.script)
                    && Objects.equals(minScore, scriptScoreQuery.minScore));
        }

        @Override
        protected int doHashCode() {
            return Objects.hash(minScore, script);
        }
    }
}
