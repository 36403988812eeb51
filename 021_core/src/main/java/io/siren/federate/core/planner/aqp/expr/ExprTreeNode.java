/*
 * Holds compound Elasticsearch queries as operator nodes of an expression tree, with the clauses
 * as children and each query kind's settings as fields, so the compound query can be built again.
 * Rewriting goes through accept: the visitor's rewriteOperator runs first, then each child is
 * visited, then acceptOthers, then exitOperator. A node with a changed child is replaced by a copy
 * made by withChildren, from copySettings plus the query name and boost, instead of being changed
 * in place. Equality covers the class, name, boost, settings() and children, so structurally equal
 * trees compare equal. Several subclasses keep their children at fixed positions through
 * setChildAt.
 */
package io.siren.federate.core.planner.aqp.expr;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.condition.JoinConditionBuilder;
import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.lucene.search.function.FunctionScoreQuery;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilder;
import org.elasticsearch.script.Script;

/**
 * An operator node of the expression tree: a compound query whose children are the clauses that
 * hold its sub-queries. The settings of the compound query are kept on the node, so that the query
 * can be built again from the tree.
 */
public abstract class ExprTreeNode implements ExpressionTreeNode {

    /**
     * Mutable and ordered: the index of a child is its clause position, which the fixed-position
     * setters and the query builder both rely on. withChildren fills the copy's own list, so this
     * node's list is never shared with a copy.
     */
    protected final List<ExpressionTreeNode> children = new ArrayList<>();
    private String queryName;
    /**
     * Starts at the Elasticsearch default boost, so a node whose boost is never set builds a query
     * with the default boost.
     */
    private float boost = AbstractQueryBuilder.DEFAULT_BOOST;

    @Override
    public List<ExpressionTreeNode> children() {
        return children;
    }

    /**
     * Appends, so clauses keep the order in which they are added; the queries built for them are
     * matched to the children by index.
     */
    public void addClause(BoolClause clause) {
        children.add(clause);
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
    protected abstract ExprTreeNode copySettings();

    /**
     * The settings of the node besides the query name and the boost, compared by equals.
     */
    protected abstract List<Object> settings();

    /**
     * A node of the same kind and settings holding the given children. This node is unchanged.
     */
    public ExprTreeNode withChildren(List<ExpressionTreeNode> newChildren) {
        // copySettings gives a childless node of the same subclass with its own settings; the
        // shared name and boost are set right after because copySettings does not carry them.
        ExprTreeNode copy = copySettings();
        copy.queryName = queryName;
        copy.boost = boost;
        // The list is copied into the copy's list, but the child nodes themselves are shared with
        // the given list.
        copy.children.addAll(newChildren);
        return copy;
    }

    /**
     * rewriteOperator on entry, then every child, then exitOperator on exit. When a child
     * changes, the node is copied with the new children before exitOperator sees it.
     */
    @Override
    public ExprTreeNode accept(ExpressionTreeRewriter visitor) {
        // rewriteOperator may return another node; from here on the children of that returned
        // node, not of this one, are visited.
        ExprTreeNode node = visitor.rewriteOperator(this);
        List<ExpressionTreeNode> newChildren = new ArrayList<>(node.children().size());
        boolean changed = false;
        for (ExpressionTreeNode child : node.children()) {
            ExpressionTreeNode newChild = child.accept(visitor);
            // Identity, not equals: a visitor that hands back the same instance means no change,
            // while a new but equal node still counts as a change and causes a copy.
            changed |= newChild != child;
            newChildren.add(newChild);
        }
        if (changed) {
            // Copying only on a change keeps an untouched subtree the same instance, so the
            // parent's identity check also sees no change and the copying stops there.
            node = node.withChildren(newChildren);
        }
        // Runs after the clauses and before exitOperator, so any extra parts of the node are
        // visited after its clauses; the query builder relies on that order.
        node = node.acceptOthers(visitor);
        return visitor.exitOperator(node);
    }

    /**
     * Visits the parts of the node that are not clauses. There are none by default.
     */
    protected ExprTreeNode acceptOthers(ExpressionTreeRewriter visitor) {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Nodes of different subclasses are never equal, even with the same settings and children,
        // because the classes must match exactly.
        return o instanceof ExprTreeNode other && getClass() == other.getClass() && Objects.equals(queryName, other.queryName)
                && boost == other.boost && settings().equals(other.settings()) && children.equals(other.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), queryName, boost, settings(), children);
    }

    @Override
    public String toString() {
        // Only the class name and the children are printed; the query name, boost and settings are
        // left out.
        return getClass().getSimpleName() + children;
    }

    /**
     * A bool query: its clauses are the children.
     */
    public static class BoolTreeNode extends ExprTreeNode {
        /**
         * Null means unset; the value is passed as it stands to the built bool query.
         */
        private String minimumShouldMatch;
        /**
         * Starts true and is copied onto the built bool query.
         */
        private boolean adjustPureNegative = true;

        public String getMinimumShouldMatch() {
            return minimumShouldMatch;
        }

        public void setMinimumShouldMatch(String minimumShouldMatch) {
            this.minimumShouldMatch = minimumShouldMatch;
        }

        public boolean isAdjustPureNegative() {
            return adjustPureNegative;
        }

        public void setAdjustPureNegative(boolean adjustPureNegative) {
            this.adjustPureNegative = adjustPureNegative;
        }

        @Override
        protected ExprTreeNode copySettings() {
            BoolTreeNode copy = new BoolTreeNode();
            copy.minimumShouldMatch = minimumShouldMatch;
            copy.adjustPureNegative = adjustPureNegative;
            return copy;
        }

        @Override
        protected List<Object> settings() {
            // Arrays.asList and not List.of, since minimumShouldMatch may be null and List.of
            // throws NullPointerException on a null element.
            return Arrays.asList(minimumShouldMatch, adjustPureNegative);
        }
    }

    /**
     * A boosting query: the children are the positive clause, then the negative clause.
     */
    public static class BoostingNode extends ExprTreeNode {
        /**
         * Zero until set; it is copied onto the built boosting query as it stands.
         */
        private float negativeBoost;

        public float getNegativeBoost() {
            return negativeBoost;
        }

        public void setNegativeBoost(float negativeBoost) {
            this.negativeBoost = negativeBoost;
        }

        public void setPositiveQuery(BoolClause positiveQuery) {
            // The positive query is child 0. If only the negative query has been set, child 0
            // stays null until this is called; the builder takes exactly two clause queries, so
            // both must be set first.
            setChildAt(children, 0, positiveQuery);
        }

        public void setNegativeQuery(BoolClause negativeQuery) {
            // Child 1; setChildAt pads index 0 with null when the list is still empty.
            setChildAt(children, 1, negativeQuery);
        }

        @Override
        protected ExprTreeNode copySettings() {
            BoostingNode copy = new BoostingNode();
            copy.negativeBoost = negativeBoost;
            return copy;
        }

        @Override
        protected List<Object> settings() {
            return List.of(negativeBoost);
        }
    }

    /**
     * A constant_score query: its inner query is the only child.
     */
    public static class ConstantScoreNode extends ExprTreeNode {

        public void setInnerQuery(BoolClause innerQuery) {
            // Child 0; calling again replaces the inner query instead of adding a second child.
            setChildAt(children, 0, innerQuery);
        }

        @Override
        protected ExprTreeNode copySettings() {
            return new ConstantScoreNode();
        }

        @Override
        protected List<Object> settings() {
            return List.of();
        }
    }

    /**
     * A dis_max query: one clause per inner query.
     */
    public static class DisMaxNode extends ExprTreeNode {
        /**
         * Zero until set; it is copied onto the built dis_max query.
         */
        private float tieBreaker;

        public float getTieBreaker() {
            return tieBreaker;
        }

        public void setTieBreaker(float tieBreaker) {
            this.tieBreaker = tieBreaker;
        }

        @Override
        protected ExprTreeNode copySettings() {
            DisMaxNode copy = new DisMaxNode();
            copy.tieBreaker = tieBreaker;
            return copy;
        }

        @Override
        protected List<Object> settings() {
            return List.of(tieBreaker);
        }
    }

    /**
     * A function_score query. Its inner query is the only child; the filters of its functions are
     * visited too, but are not clauses of the node.
     */
    public static class FunctionScoreNode extends ExprTreeNode {
        /**
         * Stored as given in the constructor, not copied; copySettings gives each copy its own
         * list, so acceptOthers can refill a copy's list without touching this node's.
         */
        private final List<FilterFunctionNode> filterFunctions;
        private CombineFunction boostMode;
        private float maxBoost;
        private FunctionScoreQuery.ScoreMode scoreMode;
        /**
         * Boxed so that null means unset; the query builder only sets a minimum score when this is
         * not null.
         */
        private Float minScore;

        public FunctionScoreNode(BoolClause innerQuery, List<FilterFunctionNode> filterFunctions) {
            this.filterFunctions = filterFunctions;
            // A null inner query gives a node with no children; copySettings relies on this to
            // start its copy empty, with withChildren adding the children afterwards.
            if (innerQuery != null) {
                children.add(innerQuery);
            }
        }

        public List<FilterFunctionNode> getFilterFunctions() {
            return filterFunctions;
        }

        public CombineFunction getBoostMode() {
            return boostMode;
        }

        public void setBoostMode(CombineFunction boostMode) {
            this.boostMode = boostMode;
        }

        public float getMaxBoost() {
            return maxBoost;
        }

        public void setMaxBoost(float maxBoost) {
            this.maxBoost = maxBoost;
        }

        public FunctionScoreQuery.ScoreMode getScoreMode() {
            return scoreMode;
        }

        public void setScoreMode(FunctionScoreQuery.ScoreMode scoreMode) {
            this.scoreMode = scoreMode;
        }

        public Float getMinScore() {
            return minScore;
        }

        public void setMinScore(Float minScore) {
            this.minScore = minScore;
        }

        @Override
        protected ExprTreeNode acceptOthers(ExpressionTreeRewriter visitor) {
            // Each function's filter is visited with the same visitor; a filter that comes back as
            // a new instance gets a new FilterFunctionNode with the same score function, and
            // unchanged functions are reused.
            List<FilterFunctionNode> newFunctions = new ArrayList<>(filterFunctions.size());
            boolean changed = false;
            for (FilterFunctionNode function : filterFunctions) {
                ExpressionTreeNode newChild = function.getChild().accept(visitor);
                if (newChild != function.getChild()) {
                    FilterFunctionNode newFunction = new FilterFunctionNode(function.getScoreFunction());
                    newFunction.setChild(newChild);
                    newFunctions.add(newFunction);
                    changed = true;
                } else {
                    newFunctions.add(function);
                }
            }
            if (changed == false) {
                return this;
            }
            // The copy takes its children and settings from this node, including a fresh list
            // holding the old functions, which is then swapped for the new ones; this node's own
            // list stays as it was.
            FunctionScoreNode copy = (FunctionScoreNode) withChildren(children);
            copy.filterFunctions.clear();
            copy.filterFunctions.addAll(newFunctions);
            return copy;
        }

        @Override
        protected ExprTreeNode copySettings() {
            // The null inner query keeps the copy childless, and the new ArrayList gives the copy
            // its own function list.
            FunctionScoreNode copy = new FunctionScoreNode(null, new ArrayList<>(filterFunctions));
            copy.boostMode = boostMode;
            copy.maxBoost = maxBoost;
            copy.scoreMode = scoreMode;
            copy.minScore = minScore;
            return copy;
        }

        @Override
        protected List<Object> settings() {
            // Arrays.asList allows the null boostMode, scoreMode and minScore of unset settings.
            // The functions take part in equality through FilterFunctionNode.equals.
            return Arrays.asList(filterFunctions, boostMode, maxBoost, scoreMode, minScore);
        }
    }

    /**
     * A function of a function_score query with the filter that selects the documents it scores.
     */
    public static class FilterFunctionNode {
        private final ScoreFunctionBuilder<?> scoreFunction;
        /**
         * The filter that selects the documents to score; it is set after construction and
         * replaced only in a new FilterFunctionNode during rewriting.
         */
        private ExpressionTreeNode child;

        public FilterFunctionNode(ScoreFunctionBuilder<?> scoreFunction) {
            this.scoreFunction = scoreFunction;
        }

        public ScoreFunctionBuilder<?> getScoreFunction() {
            return scoreFunction;
        }

        public ExpressionTreeNode getChild() {
            return child;
        }

        public void setChild(ExpressionTreeNode child) {
            this.child = child;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when both the score function and the filter are equal, so FunctionScoreNode
            // settings with the same functions compare equal.
            return o instanceof FilterFunctionNode other && Objects.equals(scoreFunction, other.scoreFunction)
                    && Objects.equals(child, other.child);
        }

        @Override
        public int hashCode() {
            return Objects.hash(scoreFunction, child);
        }
    }

    /**
     * A join query: its inner query, the query of the join's search request, is the only child.
     */
    public static class JoinExprNode extends ExprTreeNode {
        private final JoinQueryBuilder joinQueryBuilder;
        /**
         * Null until setPath; the array is stored and shared by copies, not copied.
         */
        private int[] path;

        public JoinExprNode(JoinQueryBuilder joinQueryBuilder) {
            this.joinQueryBuilder = joinQueryBuilder;
            // The node starts with the join query's name and boost; the query builder writes the
            // node's values back onto the same builder.
            setQueryName(joinQueryBuilder.queryName());
            setBoost(joinQueryBuilder.boost());
        }

        public JoinQueryBuilder getJoinQueryBuilder() {
            return joinQueryBuilder;
        }

        public void setPath(int[] path) {
            this.path = path;
        }

        public DeweyPath getDeweyPath() {
            // A new DeweyPath is made from the stored array on each call.
            return new DeweyPath(path);
        }

        public void setInnerQuery(BoolClause innerQuery) {
            setChildAt(children, 0, innerQuery);
        }

        public SearchRequest getRequest() {
            return joinQueryBuilder.getSearchRequest();
        }

        public JoinQueryBuilder.AlgoType getAlgoType() {
            return joinQueryBuilder.getAlgoType();
        }

        public List<ProjectField> getProjectFields() {
            return joinQueryBuilder.getProjectedFields();
        }

        public List<JoinConditionBuilder> getConditions() {
            return joinQueryBuilder.getConditions();
        }

        @Override
        protected ExprTreeNode copySettings() {
            // The copy shares the same JoinQueryBuilder and path array. The constructor reads the
            // name and boost from the builder, but withChildren then sets this node's values over
            // them.
            JoinExprNode copy = new JoinExprNode(joinQueryBuilder);
            copy.path = path;
            return copy;
        }

        @Override
        protected List<Object> settings() {
            // Arrays compare by identity, so the path is turned into a string to make equal paths
            // compare equal; Arrays.asList allows the null of an unset path.
            return Arrays.asList(joinQueryBuilder, path == null ? null : Arrays.toString(path));
        }
    }

    /**
     * A script_score query: its inner query is the only child.
     */
    public static class ScriptScoreNode extends ExprTreeNode {
        /**
         * Null means unset; the minimum score is only set on the built query when this is not
         * null.
         */
        private Float minScore;
        private Script script;

        public Float getMinScore() {
            return minScore;
        }

        public void setMinScore(Float minScore) {
            this.minScore = minScore;
        }

        public Script getScript() {
            return script;
        }

        public void setScript(Script script) {
            this.script = script;
        }

        public void setInnerQuery(BoolClause innerQuery) {
            setChildAt(children, 0, innerQuery);
        }

        @Override
        protected ExprTreeNode copySettings() {
            ScriptScoreNode copy = new ScriptScoreNode();
            copy.minScore = minScore;
            copy.script = script;
            return copy;
        }

        @Override
        protected List<Object> settings() {
            // Arrays.asList because either minScore or script may be null.
            return Arrays.asList(minScore, script);
        }
    }

    /**
     * Pads the list with nulls up to the index, then sets it. For example, on an empty list, index
     * 1 gives [null, child]; a later call with index 0 replaces that null instead of adding a
     * child.
     */
    private static void setChildAt(List<ExpressionTreeNode> children, int index, ExpressionTreeNode child) {
        while (children.size() <= index) {
            children.add(null);
        }
        children.set(index, child);
    }
}
