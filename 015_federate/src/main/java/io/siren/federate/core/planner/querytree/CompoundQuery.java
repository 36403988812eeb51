/*
 * Models compound query nodes of a query expression tree. An abstract base holds an ordered child
 * list, a boost and an optional query name, and nested subclasses for bool, boosting, wrapper,
 * dis-max, function-score, join and script-score nodes add their own settings. Trees are rewritten
 * through accept, which runs a PlanRewriter's preVisit, recurses into the children and then calls
 * postVisit. When a child comes back as a different object, accept copies the node with
 * withChildren instead of changing it. withChildren relies on each subclass's createNode to carry
 * over subclass settings, and equals and hashCode likewise combine the shared fields with
 * equalsSpecific and hashCodeSpecific.
 */
package io.siren.federate.core.planner.querytree;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.Projection;
import io.siren.federate.core.index.query.condition.JoinCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.lucene.search.function.FunctionScoreQuery;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.script.Script;

public abstract class CompoundQuery implements ExpressionTree {

    /**
     * Mutability depends on the constructor. The no-argument and list constructors give a growable
     * ArrayList, while the size constructor gives a fixed-size list that allows set but not add or
     * remove.
     */
    protected final List<ExpressionTree> children;
    protected float boost = 1.0f;
    protected String queryName;

    protected CompoundQuery() {
        this.children = new ArrayList<>();
    }

    /**
     * Creates size null slots backed by an array, as the one- and two-child subclasses need. Their
     * setters fill slots with set, and add would throw UnsupportedOperationException; an unset
     * slot prints as null in toString.
     */
    protected CompoundQuery(int size) {
        this.children = Arrays.asList(new ExpressionTree[size]);
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this node. The
     * result is growable even when the source was fixed-size, and accept depends on this copy when
     * it sets children on a new node.
     */
    protected CompoundQuery(List<ExpressionTree> children) {
        this.children = new ArrayList<>(children);
    }

    @Override
    public List<ExpressionTree> getChildren() {
        return children;
    }

    public void setBoost(float boost) {
        this.boost = boost;
    }

    public float getBoost() {
        return boost;
    }

    public void setQueryName(String name) {
        this.queryName = name;
    }

    public String getQueryName() {
        return queryName;
    }

    /**
     * Children are visited left to right on the node preVisit returned, not necessarily on this. A
     * child's result replaces the old child only when it is a different object, and postVisit
     * receives the final node. If preVisit returns this and no child changes, this same instance
     * reaches postVisit.
     */
    @Override
    public CompoundQuery accept(PlanRewriter visitor) {
        var newNode = visitor.preVisit(this);
        for (int i = 0; i < newNode.children.size(); ++i) {
            var newChildNode = newNode.children.get(i).accept(visitor);
            // Identity, not equals, decides a change. A rewriter must return the very same child
            // object to signal no change, because an equal but new object still triggers the copy.
            if (newChildNode != newNode.children.get(i)) {
                // Copy this node before the first child replacement so the original stays untouched
                if (newNode == this) {
                    newNode = newNode.withChildren(newNode.children);
                }
                // When preVisit already returned another node, children are replaced on that node
                // directly, with no further copy.
                newNode.children.set(i, newChildNode);
            }
        }
        return visitor.postVisit(newNode);
    }

    /**
     * The copy is shallow: createNode passes subclass settings over as references, so arrays,
     * lists and search requests are shared between the original and the copy.
     */
    public CompoundQuery withChildren(List<ExpressionTree> children) {
        var copy = createNode(children);
        copy.queryName = this.queryName;
        copy.boost = this.boost;
        return copy;
    }

    protected abstract CompoundQuery createNode(List<ExpressionTree> children);

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CompoundQuery other)) {
            return false;
        }
        // Objects.equals boxes the float boost, so comparison follows Float.equals: NaN equals
        // NaN, and 0.0f differs from -0.0f. equalsSpecific also requires other to be of the
        // matching subclass.
        return Objects.equals(this.children, other.children)
            && Objects.equals(this.boost, other.boost)
            && Objects.equals(this.queryName, other.queryName)
            && this.equalsSpecific(other);
    }

    protected abstract boolean equalsSpecific(CompoundQuery other);

    @Override
    public int hashCode() {
        // The runtime class is hashed too, so for example a WrapperQuery and a JoinQuery with the
        // same children, boost and name usually get different hashes.
        return Objects.hash(this.getClass(), children, boost, queryName, hashCodeSpecific());
    }

    protected abstract int hashCodeSpecific();

    /**
     * Shows only the children, not the boost or the name. A node with children a and b prints as
     * "(a, b)", and one with no children prints as "()".
     */
    @Override
    public String toString() {
        var builder = new StringBuilder();
        builder.append("(");
        builder.append(this.children.stream().map(String::valueOf).collect(Collectors.joining(", ")));
        builder.append(")");
        return builder.toString();
    }

    /**
     * Bool node whose children BoolClauseRewriter treats as BoolClause entries carrying their
     * occur. It adds minimumShouldMatch and adjustPureNegative, which take part in copies,
     * equality and hashing.
     */
    public static class BoolQuery extends CompoundQuery {

        private String minimumShouldMatch;
        private boolean adjustPureNegative = true;

        public BoolQuery(List<ExpressionTree> children) {
            super(children);
        }

        public BoolQuery() {
            super();
        }

        /**
         * This works only because both BoolQuery constructors produce a growable list.
         */
        public void addChild(ExpressionTree child) {
            this.children.add(child);
        }

        public void setMinimumShouldMatch(String minimumShouldMatch) {
            this.minimumShouldMatch = minimumShouldMatch;
        }

        public String getMinimumShouldMatch() {
            return minimumShouldMatch;
        }

        public void setAdjustPureNegative(boolean adjust) {
            this.adjustPureNegative = adjust;
        }

        public boolean isAdjustPureNegative() {
            return adjustPureNegative;
        }

        @Override
        protected CompoundQuery createNode(List<ExpressionTree> children) {
            return createBoolQuery(children);
        }

        /**
         * Carries minimumShouldMatch and adjustPureNegative over, and withChildren then adds the
         * boost and query name, so all four survive a rewrite.
         */
        protected BoolQuery createBoolQuery(List<ExpressionTree> children) {
            var copy = new BoolQuery(children);
            copy.minimumShouldMatch = this.minimumShouldMatch;
            copy.adjustPureNegative = this.adjustPureNegative;
            return copy;
        }

        @Override
        protected boolean equalsSpecific(CompoundQuery other) {
            if (!(other instanceof BoolQuery that)) {
                return false;
            }
            return Objects.equals(this.minimumShouldMatch, that.minimumShouldMatch)
                && Objects.equals(this.adjustPureNegative, that.adjustPureNegative);
        }

        @Override
        protected int hashCodeSpecific() {
            return Objects.hash(adjustPureNegative, minimumShouldMatch);
        }

    }

    /**
     * Boosting node with exactly two slots: slot 0 is the positive query and slot 1 the negative
     * one. The no-argument constructor leaves both null until setPositive and setNegative fill
     * them.
     */
    public static class BoostingQuery extends CompoundQuery {

        private float negativeBoost = -1;

        public BoostingQuery() {
            super(2);
        }

        /**
         * The size check runs only with assertions enabled, after the list has been copied;
         * without assertions, a list of another size is accepted as it is.
         */
        public BoostingQuery(List<ExpressionTree> children) {
            super(children);
            assert children.size() == 2;
        }

        public void setPositive(ExpressionTree query) {
            this.children.set(0, query);
        }

        public void setNegative(ExpressionTree query) {
            this.children.set(1, query);
        }

        public void setNegativeBoost(float boost) {
            this.negativeBoost = boost;
        }

        public float getNegativeBoost() {
            return negativeBoost;
        }

        @Override
        protected CompoundQuery createNode(List<ExpressionTree> children) {
            return createBoostingQuery(children);
        }

        protected BoostingQuery createBoostingQuery(List<ExpressionTree> children) {
            var copy = new BoostingQuery(children);
            copy.negativeBoost = this.negativeBoost;
            return copy;
        }

        @Override
        protected boolean equalsSpecific(CompoundQuery other) {
            if (!(other instanceof BoostingQuery that)) {
                return false;
            }
            return Objects.equals(this.negativeBoost, that.negativeBoost);
        }

        @Override
        protected int hashCodeSpecific() {
            return Objects.hash(negativeBoost);
        }

    }

    /**
     * Single-slot node with no settings of its own. Two wrappers therefore compare equal on the
     * shared fields alone, and hashCodeSpecific can return a constant 0.
     */
    public static class WrapperQuery extends CompoundQuery {

        public WrapperQuery() {
            super(1);
        }

        public WrapperQuery(List<ExpressionTree> children) {
            super(children);
            assert children.size() == 1;
        }

        public void setChild(ExpressionTree query) {
            this.children.set(0, query);
        }

        @Override
        protected CompoundQuery createNode(List<ExpressionTree> children) {
            return createWrapperQuery(children);
        }

        protected WrapperQuery createWrapperQuery(List<ExpressionTree> children) {
            var copy = new WrapperQuery(children);
            return copy;
        }

        @Override
        protected boolean equalsSpecific(CompoundQuery other) {
            return other instanceof WrapperQuery;
        }

        @Override
        protected int hashCodeSpecific() {
            return 0;
        }

    }

    /**
     * Dis-max node with a growable child list, like BoolQuery. Its tieBreaker starts at 0 and is
     * copied, compared and hashed with the node.
     */
    public static class DisMaxQuery extends CompoundQuery {

        private float tieBreaker = 0f;

        public DisMaxQuery(List<ExpressionTree> children) {
            super(children);
        }

        public DisMaxQuery() {
            super();
        }

        public void addChild(ExpressionTree child) {
            this.children.add(child);
        }

        public void setTieBreaker(float tieBreaker) {
            this.tieBreaker = tieBreaker;
        }

        public float getTieBreaker() {
            return tieBreaker;
        }

        @Override
        protected CompoundQuery createNode(List<ExpressionTree> children) {
            return createDisMaxQuery(children);
        }

        protected DisMaxQuery createDisMaxQuery(List<ExpressionTree> children) {
            var copy = new DisMaxQuery(children);
            copy.tieBreaker = this.tieBreaker;
            return copy;
        }

        @Override
        protected boolean equalsSpecific(CompoundQuery other) {
            if (!(other instanceof DisMaxQuery that)) {
                return false;
            }
            return Objects.equals(this.tieBreaker, that.tieBreaker);
        }

        @Override
        protected int hashCodeSpecific() {
            return Objects.hash(tieBreaker);
        }
    }

    /**
     * Function-score node wrapping one child in slot 0. Its settings start from
     * FunctionScoreQueryBuilder's default score and boost modes, with maxBoost at Float.MAX_VALUE,
     * no minScore and an empty filter function array.
     */
    public static class ScoredFunctionQuery extends CompoundQuery {

        private float maxBoost = Float.MAX_VALUE;
        private FunctionScoreQuery.ScoreMode scoreMode = FunctionScoreQueryBuilder.DEFAULT_SCORE_MODE;
        private CombineFunction boostMode = FunctionScoreQueryBuilder.DEFAULT_BOOST_MODE;

        private Float minScore;
        private FunctionScoreQueryBuilder.FilterFunctionBuilder[] filterFunctionBuilders =
                new FunctionScoreQueryBuilder.FilterFunctionBuilder[0];

        public ScoredFunctionQuery() {
            super(1);
        }

        public ScoredFunctionQuery(List<ExpressionTree> children) {
            super(children);
            assert children.size() == 1;
        }

        public void setChild(ExpressionTree query) {
            this.children.set(0, query);
        }

        public void setMaxBoost(float boost) {
            this.maxBoost = boost;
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

        /**
         * A null argument is ignored, so boostMode keeps either its default or the last non-null
         * value set.
         */
        public void setBoostMode(CombineFunction boostMode) {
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

        public void setFilterFunctionBuilders(
                FunctionScoreQueryBuilder.FilterFunctionBuilder[] filterFunctionBuilders) {
            this.filterFunctionBuilders = filterFunctionBuilders;
        }

        public FunctionScoreQueryBuilder.FilterFunctionBuilder[] getFilterFunctionBuilders() {
            return filterFunctionBuilders;
        }

        @Override
        protected CompoundQuery createNode(List<ExpressionTree> children) {
            return createScoredFunctionQuery(children);
        }

        /**
         * The filterFunctionBuilders array is passed by reference, so the copy and the original
         * share one array, and writing into it affects both.
         */
        protected ScoredFunctionQuery createScoredFunctionQuery(List<ExpressionTree> children) {
            var copy = new ScoredFunctionQuery(children);
            copy.maxBoost = this.maxBoost;
            copy.scoreMode = this.scoreMode;
            copy.boostMode = this.boostMode;
            copy.minScore = this.minScore;
            copy.filterFunctionBuilders = this.filterFunctionBuilders;
            return copy;
        }

        @Override
        protected boolean equalsSpecific(CompoundQuery other) {
            if (!(other instanceof ScoredFunctionQuery that)) {
                return false;
            }
            // Arrays.equals compares the builders element by element, so two separately built
            // arrays with equal elements count as equal. Arrays.hashCode in hashCodeSpecific
            // matches this.
            return Objects.equals(this.maxBoost, that.maxBoost)
                && Objects.equals(this.scoreMode, that.scoreMode)
                && Objects.equals(this.boostMode, that.boostMode)
                && Objects.equals(this.minScore, that.minScore)
                && Arrays.equals(this.filterFunctionBuilders, that.filterFunctionBuilders);
        }

        @Override
        protected int hashCodeSpecific() {
            return Objects.hash(
                    maxBoost,
                    scoreMode,
                    boostMode,
                    minScore,
                    Arrays.hashCode(filterFunctionBuilders));
        }

    }

    /**
     * Join node wrapping one child in slot 0, plus join settings: the algorithm type, projected
     * fields, join conditions, the search request and a path held as a PlanPath. All five settings
     * take part in equality and hashing.
     */
    public static class JoinQuery extends CompoundQuery {

        private JoinQueryBuilder.AlgoType algoType;
        private List<Projection> projectFields;
        private List<JoinCondition> conditions;
        private SearchRequest searchRequest;
        private PlanPath deweyPath;

        public JoinQuery() {
            super(1);
        }

        public JoinQuery(List<ExpressionTree> children) {
            super(children);
            assert children.size() == 1;
        }

        public void setAlgoType(JoinQueryBuilder.AlgoType algoType) {
            this.algoType = algoType;
        }

        public JoinQueryBuilder.AlgoType getAlgoType() {
            return algoType;
        }

        public List<Projection> getProjectFields() {
            return projectFields;
        }

        public void setProjectFields(List<Projection> projectFields) {
            this.projectFields = projectFields;
        }

        public List<JoinCondition> getConditions() {
            return conditions;
        }

        public void setConditions(List<JoinCondition> conditions) {
            this.conditions = conditions;
        }

        public void setSearchRequest(SearchRequest searchRequest) {
            this.searchRequest = searchRequest;
        }

        public SearchRequest getSearchRequest() {
            return searchRequest;
        }

        public void setChild(ExpressionTree query) {
            this.children.set(0, query);
        }

        /**
         * Stores the path wrapped in a new PlanPath, which toString later reads back through
         * getPath.
         */
        public void setDeweyPath(int[] path) {
            this.deweyPath = new PlanPath(path);
        }

        public PlanPath getDeweyPath() {
            return deweyPath;
        }

        /**
         * Reads the indices from the stored search request, so setSearchRequest must have been
         * called first.
         */
        public String[] getIndices() {
            return searchRequest.indices();
        }

        @Override
        protected CompoundQuery createNode(List<ExpressionTree> children) {
            return createJoinQuery(children);
        }

        /**
         * All settings are shared by reference with the original, including the projection and
         * condition lists and the search request.
         */
        protected JoinQuery createJoinQuery(List<ExpressionTree> children) {
            var copy = new JoinQuery(children);
            copy.algoType = this.algoType;
            copy.projectFields = this.projectFields;
            copy.conditions = this.conditions;
            copy.searchRequest = this.searchRequest;
            copy.deweyPath = this.deweyPath;
            return copy;
        }

        @Override
        protected boolean equalsSpecific(CompoundQuery other) {
            if (!(other instanceof JoinQuery that)) {
                return false;
            }
            return Objects.equals(this.conditions, that.conditions)
                && Objects.equals(this.algoType, that.algoType)
                && Objects.equals(this.projectFields, that.projectFields)
                && Objects.equals(this.searchRequest, that.searchRequest)
                && Objects.equals(this.deweyPath, that.deweyPath);
        }

        @Override
        protected int hashCodeSpecific() {
            return Objects.hash(
                    this.algoType,
                    this.conditions,
                    this.projectFields,
                    this.searchRequest,
                    this.deweyPath);
        }

        /**
         * Requires deweyPath to be set. For path {0, 2} and one child printing as q, the output is
         * "(JOIN[0, 2](q))": the path in Arrays.toString form, followed by the base class's
         * parenthesised child list.
         */
        @Override
        public String toString() {
            var builder = new StringBuilder();
            builder.append("(JOIN").append(Arrays.toString(this.deweyPath.getPath()));
            builder.append(super.toString());
            builder.append(")");
            return builder.toString();
        }

    }

    /**
     * Script-score node wrapping one child in slot 0, with an optional minScore and a Script. Both
     * settings are copied by reference and compared in equalsSpecific.
     */
    public static class ScriptScoreQuery extends CompoundQuery {

        private Float minScore;
        private Script script;

        public ScriptScoreQuery() {
            super(1);
        }

        public ScriptScoreQuery(List<ExpressionTree> children) {
            super(children);
            assert children.size() == 1;
        }

        public void setChild(ExpressionTree query) {
            this.children.set(0, query);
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
        protected CompoundQuery createNode(List<ExpressionTree> children) {
            return createScriptScoreQuery(children);
        }

        protected ScriptScoreQuery createScriptScoreQuery(List<ExpressionTree> children) {
            var copy = new ScriptScoreQuery(children);
            copy.minScore = this.minScore;
            copy.script = this.script;
            return copy;
        }

        @Override
        protected boolean equalsSpecific(CompoundQuery other) {
            if (!(other instanceof ScriptScoreQuery that)) {
                return false;
            }
            return Objects.equals(this.script, that.script)
                && Objects.equals(this.minScore, that.minScore);
        }

        @Override
        protected int hashCodeSpecific() {
            return Objects.hash(minScore, script);
        }

    }

}
