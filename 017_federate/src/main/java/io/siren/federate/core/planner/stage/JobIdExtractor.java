/*
 * Finds the single job id carried by the join-related query builders inside a query. Each visit
 * callback adds its builder's job id to a set, and extractJobId checks that set once the walk
 * ends.
 */
package io.siren.federate.core.planner.stage;

import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder2;
import io.siren.federate.core.planner.plan.QueryVisitor;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.QueryBuilder;

public final class JobIdExtractor implements QueryVisitor {

    private final Set<String> jobIds = new HashSet<>();

    /**
     * The constructor is private, so each extraction starts from a fresh, empty set created inside
     * extractJobId.
     */
    private JobIdExtractor() {
    }

    /**
     * Returns null when no builder carrying a job id is found, and returns the one id when all
     * such builders share it. Two builders with ids "a" and "a" give "a", while "a" and "b" throw,
     * listing both ids in set order.
     */
    public static String extractJobId(QueryBuilder queryBuilder) {
        JobIdExtractor extractor = new JobIdExtractor();
        extractor.visit(queryBuilder);

        if (extractor.jobIds.size() > 1) {
            throw new IllegalArgumentException(String.format("The query builder contains several job ids [%s]",
                    extractor.jobIds.stream().collect(Collectors.joining(","))));
        }

        return extractor.jobIds.stream()
                .findFirst()
                .orElse(null);
    }

    @Override
    public void visitDocIdsQuery(DocIdsQueryBuilder docIdsQueryBuilder) {
        jobIds.add(docIdsQueryBuilder.getJobId());
    }

    @Override
    public void visitDataTermsQuery(DataTermsQueryBuilder dataTermsQueryBuilder) {
        jobIds.add(dataTermsQueryBuilder.getJobId());
    }

    @Override
    public void visitIndexJoinQuery(IndexJoinQueryBuilder indexJoinQueryBuilder) {
        jobIds.add(indexJoinQueryBuilder.getJobId());
    }

    @Override
    public void visitHashSemiJoinQuery(HashSemiJoinQueryBuilder hashSemiJoinQueryBuilder) {
        jobIds.add(hashSemiJoinQueryBuilder.getJobId());
    }

    @Override
    public void visitIndexJoinQueryV2(IndexJoinQueryBuilder2 queryBuilder) {
        jobIds.add(queryBuilder.getJobId());
    }
}
