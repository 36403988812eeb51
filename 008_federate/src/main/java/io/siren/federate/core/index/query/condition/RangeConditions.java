/*
 * Helpers for conditions whose input column holds encoded ranges. One turns a binary column into a
 * per-row iterator of decoded Range lists; the other turns such a list into one Lucene query that
 * matches any usable range.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.support.VarBinaryHolders;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.mapper.RangeFieldMapper.Range;

public class RangeConditions {

  /**
   * decodeRanges receives the same BytesRef object for every row, refilled by copyToBytesRef;
   * initHolderSize is only its starting capacity.
   */
  public static VectorValueIterator<List<Range>> rangeIterator(
      Batch collectionInput, String field, Function<BytesRef, List<Range>> decodeRanges, int initHolderSize) {
    return new VectorValueIterator<>(collectionInput, field) {
      private final BytesRef bytesRef = new BytesRef(initHolderSize);

      private List<Range> nextRanges() {
        try {
          return decodeNext();
        } catch (IOException e) {
          // Iterator.next cannot throw checked exceptions, so the IOException is rethrown wrapped
          // in ElasticsearchException.
          throw new ElasticsearchException(e);
        }
      }

      private List<Range> decodeNext() throws IOException {
        NullableVarBinaryHolder nextBinary = holders.nextHolder();
        // A null cell gives an empty list, which toQuery turns into MatchNoDocsQuery.
        if (nextBinary.isSet == 0) {
          return Collections.emptyList();
        } else {
          VarBinaryHolders.copyToBytesRef(nextBinary, bytesRef);
          return decodeRanges.apply(bytesRef);
        }
      }

      @Override
      public List<Range> next() {
        return nextRanges();
      }

    };
  }


  public static <T> Query toQuery(String leftField, List<Range> ranges, Function<Range, Boolean> canMatch,
      RangeQueryFactory<T> function) {
    // Identity cast, for callers whose range endpoints already have the factory's type.
    return RangeConditions.<T, T>toQuery(leftField, ranges, canMatch, function, t -> t);
  }

  @SuppressWarnings("unchecked")
  public static <T, L> Query toQuery(String leftField, List<Range> ranges, Function<Range, Boolean> canMatch,
      RangeQueryFactory<T> function, Function<L, T> castFunction) {

    BooleanQuery.Builder builder = new BooleanQuery.Builder();
    for (Range range : ranges) {
      // Ranges rejected by canMatch are dropped, and the rest become SHOULD clauses, so a document
      // matches if it falls in any kept range.
      if (canMatch.apply(range)) {
        // Example: ranges [1, 5] and [10, 20], with canMatch rejecting the second, leave a single
        // clause, and that range query is returned on its own.
        builder.add(function.apply(leftField, castFunction.apply((L) range.getFrom()), castFunction.apply((L) range.getTo())), Occur.SHOULD);
      }
    }
    BooleanQuery query = builder.build();
    // Two or more kept ranges return the Boolean disjunction; none returns MatchNoDocsQuery.
    int size = query.clauses().size();
    // a single clause is returned unwrapped
    if (size == 0) {
      return new MatchNoDocsQuery();
    } else if (size == 1) {
      return query.clauses().getFirst().getQuery();
    } else {
      return query;
    }

  }

  /**
   * Builds the query for one range on the given field from its converted endpoints.
   */
  @FunctionalInterface
  interface RangeQueryFactory<T> {
    Query apply(String leftField, T lowerBound, T upperBound);
  }
}
