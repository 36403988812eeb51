/*
 * Walks a query builder with the visitor callbacks, gathers the job id of each data query it
 * reaches into a set, and returns the one id found.
 */
package io.siren.federate.core.planner.aqp.stage;

import io.siren.federate.core.index.query.DataQueryBuilder;
import io.siren.federate.core.planner.aqp.parser.QueryVisitor;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * Extract job id from a query builder assuming only one is used.
 */
public final class JobIdCollector implements QueryVisitor {
    private final Set<String> jobIds;

    private JobIdCollector() {
        jobIds = new HashSet<>();
    }

    public static String extractJobId(QueryBuilder queryBuilder) {
        JobIdCollector visitor = new JobIdCollector();
        visitor.visitQuery(queryBuilder);

        // The set drops repeats, so only distinct ids fail here; for example, ids a, a and b give
        // a set of size two and the exception.
        if (visitor.jobIds.size() > 1) {
            throw new IllegalArgumentException(String.format("The query builder contains several job ids [%s]",
                    visitor.jobIds.stream().collect(Collectors.joining(","))));
        }
        // When no data query was visited, the set is empty and null is returned.
        return visitor.jobIds.stream().findFirst().orElse(null);
    }

    @Override
    public void visitDataQuery(DataQueryBuilder<?> q) {
        jobIds.add(q.getJobId());
    }
}
