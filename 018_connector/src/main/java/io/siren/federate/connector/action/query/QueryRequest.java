/*
 * Carries an already planned query to a handler as Calcite relational plans. It holds the
 * row-fetching plan, an optional plan for counting, aggregation definitions by name, sort field
 * names, foreign index names and a truncation flag. The constructor swaps each null collection for
 * an empty one. Validation never rejects a request.
 */
package io.siren.federate.connector.action.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.siren.federate.connector.jdbc.query.aggregation.Aggregation;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.core.Nullable;

public class QueryRequest extends ActionRequest {
    /**
     * Plan that produces the result rows; the constructor does not check it for null.
     */
    protected final RelNode search;
    /**
     * Optional plan for counting, and may be null when no count is wanted.
     */
    protected final RelNode count;
    protected final Map<String, Aggregation> aggregations;
    /**
     * The only field that is not final; no setter is declared here.
     */
    protected boolean truncated;
    /**
     * Package-private, so classes in this package can read it directly as well as through the
     * getter.
     */
    final List<String> sortFields;
    final Set<String> foreignIndices;

    public QueryRequest(RelNode search,
                        @Nullable List<String> sortFields,
                        @Nullable RelNode count,
                        @Nullable Map<String, Aggregation> aggregations,
                        @Nullable Set<String> foreignIndices,
                        boolean truncated) {
        this.truncated = truncated;
        this.search = search;
        this.count = count;
        // A null argument becomes an empty mutable collection, so the three collection getters
        // never return null. A non-null argument is kept by reference, and the caller's later
        // changes show through.
        if (aggregations == null) this.aggregations = new HashMap<>();
        else this.aggregations = aggregations;
        if (sortFields == null) this.sortFields = new ArrayList<>();
        else this.sortFields = sortFields;
        if (foreignIndices == null) this.foreignIndices = new HashSet<>();
        else this.foreignIndices = foreignIndices;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Returning null reports no validation errors, so even a null search plan gets through.
        return null;
    }

    public RelNode getSearch() {
        return search;
    }

    public RelNode getCount() {
        return count;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public Map<String, Aggregation> getAggregations() {
        return aggregations;
    }

    public List<String> getSortFields() {
        return sortFields;
    }

    public Set<String> getForeignIndices() {
        return foreignIndices;
    }
}
