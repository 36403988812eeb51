package io.siren.federate.core.planner.plan;

import io.siren.federate.core.planner.rewrite.ExpressionConverter;
import io.siren.federate.core.planner.rewrite.ExpressionNode;
import io.siren.federate.core.planner.rewrite.ExpressionTreeBuilder;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.sort.SortBuilders;

public class PlanBuilder
{

    /**
     * Expects the request to have a source. The normal form is chosen from the request before the
     * tree is converted.
     */
    public PlanNode buildPlan(SearchRequest searchRequest)
    {

        // Build expression tree
        ExpressionTreeBuilder expressionTreeBuilder = new ExpressionTreeBuilder();
        ExpressionNode root = expressionTreeBuilder.build(searchRequest.source().query());
        ExpressionConverter.NormalFormType normalFormType = chooseNormalFormType(searchRequest);
        root = ExpressionConverter.toNormalForm(root, normalFormType);

        ParserTreeBuilder parserTreeBuilder = new ParserTreeBuilder(searchRequest);
        return parserTreeBuilder.build(root);
    }

    /**
     * Scores are needed when they are tracked, when any hits are returned, or when results are
     * sorted by score. Only a size of exactly 0 with none of these selects FILTERING.
     */
    private ExpressionConverter.NormalFormType chooseNormalFormType(SearchRequest searchRequest)
    {
        // Decide what normal form to use
        // We can try to decide this from:
        // - if track scores is set
        // - search hits count is zero
        // - if sorting of results by score is set
        if (searchRequest.source().trackScores()) {
            return ExpressionConverter.NormalFormType.SCORING;
        }
        else if (searchRequest.source().size() != 0) {
            return ExpressionConverter.NormalFormType.SCORING;
        }
        else if (searchRequest.source().sorts() != null &&
                searchRequest.source().sorts().contains(SortBuilders.scoreSort()))
        {
            return ExpressionConverter.NormalFormType.SCORING;
        }
        return ExpressionConverter.NormalFormType.FILTERING;
    }


}
