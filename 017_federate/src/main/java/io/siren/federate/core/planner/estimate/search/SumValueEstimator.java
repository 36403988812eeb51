/*
 * Estimates how many values a field holds across the documents a scan matches. It multiplies the
 * hit count by the average values per document, both obtained through the metadata query, and
 * looks through exchange nodes to the node they wrap.
 */
package io.siren.federate.core.planner.estimate.search;

import io.siren.federate.core.planner.optimizer.cost.ExecutionContext;
import io.siren.federate.core.planner.optimizer.rel.LogicalExchange;
import io.siren.federate.core.planner.optimizer.rel.LogicalScan;

import org.apache.calcite.rel.RelNode;

public class SumValueEstimator extends Estimator {

    @Override
    public double estimate(ExecutionContext context, RelNode rel, MetadataQuery mq, String field) {
        if (rel instanceof LogicalScan) {
            return estimateSum(context, (LogicalScan) rel, mq, field);
        } else if (rel instanceof LogicalExchange) {
            return estimateWrapped(context, (LogicalExchange) rel, mq, field);
        } else {
            throw new IllegalArgumentException("Illegal RelNode (" + rel.getClass().getSimpleName()
                    + ") passed to " + this.getClass().getSimpleName());
        }
    }

    public double estimateWrapped(ExecutionContext context, LogicalExchange rel, MetadataQuery mq, String field) {
        // Recursing through estimate unwraps chains of exchanges until a scan is reached or an
        // unsupported node throws.
        return estimate(context, (RelNode) rel.getInput(), mq, field);
    }

    public double estimateSum(ExecutionContext context, LogicalScan rel, MetadataQuery mq, String field) {
        // assumes a uniform distribution of values: the number of values is the number of matching documents
        // times the average number of values per document on the target field

        double totalHits = mq.totalHits(context, rel, field);
        double avg = mq.average(context, rel, field);
        // Example: 1,000 hits at 1.5 values per document give 1,500 values.
        return totalHits * avg;
    }

}
