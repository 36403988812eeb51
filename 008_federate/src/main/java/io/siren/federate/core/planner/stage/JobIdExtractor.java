package io.siren.federate.core.planner.stage;

import io.siren.federate.core.index.query.DataQueryBuilder;
import io.siren.federate.core.planner.join.QueryTreeVisitor;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * Utility class to extract the job id referred by a {@link QueryBuilder}.
 * <p>
 * This implementation asserts that the query refers to at most a single job id.
 */
public final class JobIdExtractor implements QueryTreeVisitor {

  private final Set<String> jobIds = new HashSet<>();

  private JobIdExtractor() {}

  public static String extractJobId(QueryBuilder queryBuilder) {
    var extractor = new JobIdExtractor();
    extractor.visitQuery(queryBuilder);
    // Counted on a set, so repeated references to one job id pass; only two or more distinct ids
    // fail.
    if (extractor.jobIds.size() > 1) {
      throw new IllegalArgumentException(String.format("The query builder contains several job ids [%s]", extractor.jobIds.stream().collect(Collectors.joining(","))));
    }
    // Returns null when the query holds no data query.
    return extractor.jobIds.stream().findFirst().orElse(null);
  }

  @Override
  public void visitDataQuery(DataQueryBuilder<?> dataQuery) {
    jobIds.add(dataQuery.getJobId());
  }
}
