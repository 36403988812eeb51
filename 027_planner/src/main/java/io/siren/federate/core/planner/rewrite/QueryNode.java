/*
 * Models a query as a tree of nodes that all keep an ordered child list, a boost and an optional
 * query name, with one nested subclass per compound query kind (bool, boosting, constant score,
 * dis max, function score, join, script score). A visitor walks the tree through accept: each node
 * is simplified, then its children are visited, and the node is copied rather than changed in
 * place when anything below it changes. Copies come from withChildren, which relies on each
 * subclass's createCopy to carry its own fields across. Equality and hashing combine the shared
 * fields with the subclass hooks matchesSpecific and specificHash. Subclasses with a fixed number
 * of inner queries create their child slots as nulls, and their setters fill those slots by index.
 */
package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.condition.JoinCondition;
import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.lucene.search.function.FunctionScoreQuery;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.script.Script;

public abstract class QueryNode<O extends QueryNode<O>> implements TreeNode<QueryNode<O>> {

    /**
     * Holds the inner queries in order. Fixed-arity subclasses use positions as meaning, for
     * example slot 0 as the positive query and slot 1 as the negative one, so reordering this list
     * changes what the node means.
     */
    protected final List<TreeNode<?>> children;
    /**
     * Defaults to 1. It is carried into copies by withChildren, not by the subclasses' createCopy.
     */
    protected float boost = 1;
    /**
     * Unlike boost, this is copied by every createCopy implementation rather than by withChildren.
     */
    protected String queryName;

    protected QueryNode() {
        this.children = new ArrayList<>();
    }

    /**
     * Appends after any slots already present, so it is meant for nodes with no preallocated
     * slots, such as bool and dis max.
     */
    public void addChild(TreeNode<?> node) {
        children.add(node);
    }

    /**
     * Returns the live list, not a view or copy. Removing from it changes this node, which is why
     * the simplifier calls withChildren before removeIf.
     */
    @Override
    public List<TreeNode<?>> getChildren() {
        return children;
    }

    public void setBoost(float boost) {
        this.boost = boost;
    }

    public float getBoost() {
        return boost;
    }

    public void setQueryName(String queryName) {
        this.queryName = queryName;
    }

    public String getQueryName() {
        return queryName;
    }

    /**
     * Works top-down: simplify runs on this node first, then each child of the result is visited,
     * and postVisit runs last with the children already rewritten. A changed child is detected by
     * identity, not equals. For children [a, b] where only b changes, no copy is made at index 0;
     * at index 1 the node is copied and slot 1 is replaced, so the original still holds [a, b].
     */
    @Override
    public QueryNode<O> accept(TreeVisitor visitor) {
        QueryNode<O> newNode = visitor.simplify(this);

        // The node is copied on the first child that changes, so the original stays untouched
        for (int index = 0; index < newNode.children.size(); index++) {
            final TreeNode<?> newChildNode = newNode.children.get(index).accept(visitor);
            if (newChildNode != newNode.children.get(index)) {
                // If simplify already returned a fresh node, its list is already separate from the
                // original, so it is written to directly. Only when the node is still this is the
                // copy needed.
                if (newNode == this) {
                    // The copy holds the same elements in the same order, so the loop index stays
                    // valid after the switch. Later changed children are set on the same copy.
                    newNode = newNode.withChildren(newNode.children);
                }
                newNode.children.set(index, newChildNode);
            }
        }
        // Runs after all children are final, so a rule here can see the rewritten subtrees.
        return visitor.postVisit(newNode);
    }

    /**
     * The copy gets a new list with the given elements added to it. The elements are shared, but
     * the list is not, so later set or removeIf calls on the copy leave the caller's list
     * unchanged.
     */
    public QueryNode<O> withChildren(List<TreeNode<?>> children) {
        final QueryNode<O> copy = createCopy(children);
        copy.boost = boost;
        return copy;
    }

    /**
     * Implementations must copy queryName and their own fields. They must also leave the new
     * node's list holding exactly the given children, clearing any null slots their constructor
     * added.
     */
    protected abstract QueryNode<O> createCopy(List<TreeNode<?>> children);

    /**
     * Nodes of different subclasses are never equal. The cast to O follows the class check. Boost
     * is compared as a boxed Float, so NaN equals NaN, while 0.0 and -0.0 differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        @SuppressWarnings("unchecked")
        final O other = (O) obj;
        return Objects.equals(children, other.children) &&
                Objects.equals(boost, other.boost) &&
                Objects.equals(queryName, other.queryName) &&
                matchesSpecific(other);
    }

    protected abstract boolean matchesSpecific(O other);

    @Override
    public int hashCode() {
        // Covers the same fields as equals plus the class, so nodes that are equal also hash
        // alike.
        return Objects.hash(getClass(), children, boost, queryName, specificHash());
    }

    protected abstract int specificHash();

    @Override
    public String toString() {
        // Prints only the children, for example "(a, b)". An unfilled slot prints as "null"
        // through String.valueOf, and boost and name are not shown.
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(children.stream().map(String::valueOf).collect(Collectors.joining(", ")));
        builder.append(")");
        return builder.toString();
    }

    /**
     * Bool node with any number of children, added through addChild. minimumShouldMatch starts as
     * null and adjustPureNegative as true.
     */
    public static class BoolNode extends QueryNode<BoolNode> {

        private String minimumShouldMatch;
        private boolean adjustPureNegative = true;

        public void setMinimumShouldMatch(String minimumShouldMatch) {
            this.minimumShouldMatch = minimumShouldMatch;
        }

        public String getMinimumShouldMatch() {
            return minimumShouldMatch;
        }

        public void setAdjustPureNegative(boolean adjustPureNegative) {
            this.adjustPureNegative = adjustPureNegative;
        }

        public boolean getAdjustPureNegative() {
            return adjustPureNegative;
        }

        @Override
        protected BoolNode createCopy(List<TreeNode<?>> children) {
            final BoolNode copy = new BoolNode();
            copy.queryName = queryName;
            copy.minimumShouldMatch = minimumShouldMatch;
            copy.adjustPureNegative = adjustPureNegative;
            // This constructor creates no slots, so no clear is needed before adding the children.
            copy.children.addAll(children);

            return copy;
        }

        @Override
        protected boolean matchesSpecific(BoolNode other) {
            return Objects.equals(minimumShouldMatch, other.minimumShouldMatch) &&
                    Objects.equals(adjustPureNegative, other.adjustPureNegative);
        }

        @Override
        protected int specificHash() {
            return Objects.hash(adjustPureNegative, minimumShouldMatch);
        }
    }


    /**
     * Always has exactly two slots: 0 for the positive query and 1 for the negative one. The
     * constructor fills both with null so the setters can use set by index, which would throw on
     * an empty list.
     */
    public static class BoostingNode extends QueryNode<BoostingNode> {

        /**
         * The long literal -1L is widened to the float -1.0.
         */
        private float negativeBoost = -1L;

        public BoostingNode() {
            this.children.addAll(Collections.nCopies(2, null));
        }

        public void setPositiveQuery(TreeNode<?> positiveQuery) {
            this.children.set(0, positiveQuery);
        }

        public void setNegativeQuery(TreeNode<?> negativeQuery) {
            this.children.set(1, negativeQuery);
        }

        public void setNegativeBoost(float negativeBoost) {
            this.negativeBoost = negativeBoost;
        }

        public float getNegativeBoost() {
            return negativeBoost;
        }

        @Override
        protected BoostingNode createCopy(List<TreeNode<?>> children) {
            final BoostingNode copy = new BoostingNode();
            copy.queryName = queryName;
            copy.negativeBoost = negativeBoost;
            // Removes the two null slots the constructor just added. Without this, the copy would
            // hold four children, with the nulls first.
            copy.children.clear();
            copy.children.addAll(children);
            return copy;
        }

        @Override
        protected boolean matchesSpecific(BoostingNode other) {
            return Objects.equals(negativeBoost, other.negativeBoost);
        }

        @Override
        protected int specificHash() {
            return Objects.hash(negativeBoost);
        }
    }

    /**
     * Single slot for the inner query. It has no fields of its own, so equality and hash depend
     * only on the shared fields.
     */
    public static class ConstantScoreNode extends QueryNode<ConstantScoreNode> {
        public ConstantScoreNode() {
            this.children.addAll(Collections.nCopies(1, null));
        }

        public void setInnerQuery(TreeNode<?> innerQuery) {
            this.children.set(0, innerQuery);
        }

        @Override
        protected ConstantScoreNode createCopy(List<TreeNode<?>> children) {
            final ConstantScoreNode copy = new ConstantScoreNode();
            copy.queryName = queryName;
            copy.children.clear();
            copy.children.addAll(children);
            return copy;
        }

        @Override
        protected boolean matchesSpecific(ConstantScoreNode other) {
            return true;
        }

        @Override
        protected int specificHash() {
            return 0;
        }
    }

    /**
     * Any number of children, added through addChild. tieBreaker defaults to 0.
     */
    public static class DisMaxNode extends QueryNode<DisMaxNode> {

        private float tieBreaker = 0;

        public void setTieBreaker(float tieBreaker) {
            this.tieBreaker = tieBreaker;
        }

        public float getTieBreaker() {
            return tieBreaker;
        }

        @Override
        protected DisMaxNode createCopy(List<TreeNode<?>> children) {
            final DisMaxNode copy = new DisMaxNode();
            copy.queryName = queryName;
            copy.tieBreaker = tieBreaker;
            copy.children.clear();
            copy.children.addAll(children);
            return copy;
        }

        @Override
        protected boolean matchesSpecific(DisMaxNode other) {
            return Objects.equals(tieBreaker, other.tieBreaker);
        }

        @Override
        protected int specificHash() {
            return Objects.hash(tieBreaker);
        }
    }

    /**
     * Single slot for the inner query. Score settings start from the FunctionScoreQueryBuilder
     * defaults, maxBoost starts at Float.MAX_VALUE, and filterFunctions starts as an empty array.
     */
    public static class FunctionScoreNode extends QueryNode<FunctionScoreNode> {

        private float maxBoost = Float.MAX_VALUE;
        private FunctionScoreQuery.ScoreMode scoreMode = FunctionScoreQueryBuilder.DEFAULT_SCORE_MODE;
        private CombineFunction boostMode = FunctionScoreQueryBuilder.DEFAULT_BOOST_MODE;
        /**
         * Boxed so that null can mean "not set", in contrast with the primitive fields.
         */
        private Float minScore;
        private FunctionScoreQueryBuilder.FilterFunctionBuilder[] filterFunctions = new FunctionScoreQueryBuilder.FilterFunctionBuilder[0];

        public FunctionScoreNode() {
            this.children.addAll(Collections.nCopies(1, null));
        }

        public void setInnerQuery(TreeNode<?> innerQuery) {
            this.children.set(0, innerQuery);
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

        /**
         * A null argument is ignored, so the previous or default boost mode stays in place.
         */
        public void setBoostMode(CombineFunction boostMode) {
            if (boostMode != null)
                this.boostMode = boostMode;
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


        public void setFilterFunctions(FunctionScoreQueryBuilder.FilterFunctionBuilder[] filterFunctionBuilders) {
            this.filterFunctions = filterFunctionBuilders;
        }

        public FunctionScoreQueryBuilder.FilterFunctionBuilder[] getFilterFunctions() {
            return filterFunctions;
        }

        @Override
        protected FunctionScoreNode createCopy(List<TreeNode<?>> children) {
            final FunctionScoreNode copy = new FunctionScoreNode();
            copy.queryName = queryName;
            copy.maxBoost = maxBoost;
            copy.scoreMode = scoreMode;
            copy.boostMode = boostMode;
            copy.minScore = minScore;
            // The array reference is shared, so writing into an element slot of one node's array
            // is seen by the copy too.
            copy.filterFunctions = filterFunctions;
            copy.children.clear();
            copy.children.addAll(children);
            return copy;
        }

        @Override
        protected boolean matchesSpecific(FunctionScoreNode other) {
            // Arrays.equals compares the array elements. The array's own equals would only test
            // identity.
            return Objects.equals(maxBoost, other.maxBoost) &&
                    Objects.equals(scoreMode, other.scoreMode) &&
                    Objects.equals(boostMode, other.boostMode) &&
                    Objects.equals(minScore, other.minScore) &&
                    Arrays.equals(filterFunctions, other.filterFunctions);
        }

        @Override
        protected int specificHash() {
            return Objects.hash(maxBoost, scoreMode, boostMode, minScore, Arrays.hashCode(filterFunctions));
        }
    }

    /**
     * Single slot for the inner query, plus the join settings: algorithm, projected fields, join
     * conditions, the search request and a DeweyPath.
     */
    public static class JoinNode extends QueryNode<JoinNode> {

        private JoinQueryBuilder.AlgoType algoType;
        private List<ProjectField> projectFields;
        private List<JoinCondition> conditions;
        private SearchRequest searchRequest;
        private DeweyPath deweyPath;

        public JoinNode() {
            this.children.addAll(Collections.nCopies(1, null));
        }

        public void setAlgoType(JoinQueryBuilder.AlgoType algoType) {
            this.algoType = algoType;
        }

        public JoinQueryBuilder.AlgoType getAlgoType() {
            return algoType;
        }

        public List<ProjectField> getProjectFields() {
            return projectFields;
        }

        public void setProjectFields(List<ProjectField> projectFields) {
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

        public void setInnerQuery(TreeNode<?> innerQuery) {
            this.children.set(0, innerQuery);
        }

        /**
         * Wraps the given int array in a new DeweyPath. The getter returns that wrapper, not the
         * array.
         */
        public void setDeweyPath(int[] deweyPath) {
            this.deweyPath = new DeweyPath(deweyPath);
        }

        public DeweyPath getDeweyPath() {
            return deweyPath;
        }

        /**
         * Reads the indices from the stored search request, so setSearchRequest must be called
         * first or this throws NullPointerException.
         */
        public String[] getIndices() {
            return searchRequest.indices();
        }

        @Override
        protected JoinNode createCopy(List<TreeNode<?>> children) {
            final JoinNode copy = new JoinNode();
            copy.queryName = queryName;
            copy.algoType = algoType;
            // The lists, the request and the path are shared by reference with the copy, not
            // duplicated.
            copy.projectFields = projectFields;
            copy.conditions = conditions;
            copy.searchRequest = searchRequest;
            copy.deweyPath = deweyPath;
            copy.children.clear();
            copy.children.addAll(children);
            return copy;
        }

        @Override
        protected boolean matchesSpecific(JoinNode other) {
            return Objects.equals(conditions, other.conditions) &&
                    Objects.equals(algoType, other.algoType) &&
                    Objects.equals(projectFields, other.projectFields) &&
                    Objects.equals(searchRequest, other.searchRequest) &&
                    Objects.equals(deweyPath, other.deweyPath);
        }

        @Override
        protected int specificHash() {
            return Objects.hash(algoType, conditions, projectFields, searchRequest, deweyPath);
        }

        /**
         * Needs deweyPath to be set. With segments [0, 1] and one child X, this prints "(JOIN[0,
         * 1](X))", because the base toString adds its own parentheses.
         */
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("(").append("JOIN").append(
                    Arrays.toString(deweyPath.getSegments()));
            builder.append(super.toString());
            builder.append(")");
            return builder.toString();
        }
    }

    /**
     * Single slot for the inner query. minScore is null until set, and script is compared with
     * equals.
     */
    public static class ScriptScoreNode extends QueryNode<ScriptScoreNode> {

        private Float minScore;
        private Script script;

        public ScriptScoreNode() {
            this.children.addAll(Collections.nCopies(1, null));
        }

        public void setInnerQuery(TreeNode<?> innerQuery) {
            this.children.set(0, innerQuery);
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
        protected ScriptScoreNode createCopy(List<TreeNode<?>> children) {
            final ScriptScoreNode copy = new ScriptScoreNode();
            copy.queryName = queryName;
            copy.minScore = minScore;
            copy.script = script;
            copy.children.clear();
            copy.children.addAll(children);
            return copy;
        }

        @Override
        protected boolean matchesSpecific(ScriptScoreNode other) {
            return Objects.equals(script, other.script) &&
                    Objects.equals(minScore, other.minScore);
        }

        @Override
        protected int specificHash() {
            return Objects.hash(minScore, script);
        }
    }
}
