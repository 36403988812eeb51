/*
 * Wraps an IP term condition so that documents lacking the left field also pass. Each per-row
 * query from the wrapped condition becomes a disjunction of (field exists AND original query) with
 * (field missing), one output query per wrapped query. Field names, row iteration and formatting
 * all come from the wrapped condition.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.io.partition.Batch;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FieldExistsQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

public class OptionalFieldCondition extends BaseJoinCondition {
  private final IpTermCondition condition;

  /**
   * The wrapped condition's fields go to the base class and are also served directly by the
   * getters below.
   */
  public OptionalFieldCondition(IpTermCondition original) {
    super(original.getLeftField(), original.getRightField());
    this.condition = original;
  }

  @Override
  public String getLeftField() {
    return condition.getLeftField();
  }

  @Override
  public Iterator<Query> queryIterator(Batch collectionInput, LeafReaderContext context) throws IOException {
    return new Iterator<>() {
      final Iterator<Query> iterator = condition.queryIterator(collectionInput, context);

      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      private Query nextQuery() {
        Query originalQuery = iterator.next();
        // documents that have the field and match the original query
        BooleanQuery fieldExistsQuery = new BooleanQuery.Builder()
            .add(new FieldExistsQuery(getLeftField()), Occur.FILTER)
            .add(originalQuery, Occur.FILTER)
            .build();
        // fields that are not present
        BooleanQuery fieldNotExistsQuery = new BooleanQuery.Builder()
            .add(new MatchAllDocsQuery(), Occur.FILTER)
            .add(new FieldExistsQuery(getLeftField()), Occur.MUST_NOT)
            .build();

        // The second branch needs MatchAllDocsQuery because a Boolean query with only MUST_NOT
        // clauses matches nothing. Requiring at least 1 SHOULD clause makes this an OR of the two
        // branches, so a document with no value in the left field passes this condition for every
        // row.
        BooleanQuery optionalFieldQuery = new BooleanQuery.Builder()
            .add(fieldExistsQuery, Occur.SHOULD)
            .add(fieldNotExistsQuery, Occur.SHOULD)
            .setMinimumNumberShouldMatch(1)
            .build();
        // Query should be
        // or(
        // and(eq(ip1, 'ip2'), exists(ip1)),
        // and(matchall(), not(exists(ip1)))
        // )
        return optionalFieldQuery;
      }

      @Override
      public Query next() {
        return nextQuery();
      }

    };
  }

  @Override
  public String getRightField() {
    return condition.getRightField();
  }

  @Override
  public String format(String... fields) {
    // Renders the field-missing branch as an equality with null next to the wrapped condition's
    // own format.
    return "or(" + condition.format(fields) + ", " + "eq(" + condition.getLeftField() + ", null)" + ")";
  }

}
