/*
 * Runs a join against a Lucene index: each input row yields one query per join condition, the
 * queries for a row are ANDed together and run on one leaf, and every document they hit is set in
 * a shared bit set. Rows arrive in batches from a partition. Each condition turns a batch into an
 * iterator of per-row queries, and these iterators are advanced together so that queries at the
 * same position belong to the same row. A lookup counter grows with each scored row and aborts the
 * join once it passes the configured limit. The bit set is returned as a doc id iterator.
 */
package io.siren.federate.core.index.query.condition;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.index.query.MultiConditionalIndexJoinExecutionException;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.partition.BatchPartition;
import io.siren.federate.core.io.partition.Partition;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.util.BitSetIterator;
import org.apache.lucene.util.FixedBitSet;

public class MultiConditionalIndexJoin {
  protected final List<JoinCondition> conditions;
  private final DataId dataId;
  /**
   * Maximum lookups allowed in one call to join; a negative value turns the check off, as
   * checkLookupLimit shows.
   */
  private final long maxLookups;
  /**
   * Cached size of conditions; each scored row counts as this many lookups.
   */
  private final int conditionCount;

  public MultiConditionalIndexJoin(
      DataId inputDataId, List<JoinCondition> joinConditionIteratorList, long indexJoinMaxLookups) {
    this.dataId = inputDataId;
    this.conditions = joinConditionIteratorList;
    this.maxLookups = indexJoinMaxLookups;
    this.conditionCount = conditions.size();
  }

  public DocIdSetIterator join(LeafReaderContext context, Optional<DataStore.DataPartition> optionalDataPartition)
      throws IOException {
    // An absent partition yields null rather than an empty iterator, so callers must handle a null
    // result.
    if (optionalDataPartition.isPresent()) {
      return join(new BatchPartition(optionalDataPartition.get()), context);
    } else {
      return null;
    }
  }

  protected DocIdSetIterator join(Partition tuplesInput, LeafReaderContext context)
      throws IOException {
    // Queries are rewritten with a searcher over the whole top-level reader, while scoring below
    // runs only on the given leaf.
    IndexReaderContext readerContext = ReaderUtil.getTopLevelContext(context);
    IndexReader topLevelReader = readerContext.reader();
    IndexSearcher indexSearcher = new IndexSearcher(topLevelReader);
    // No query cache: each per-row query is built fresh and scored once, so there is nothing to
    // reuse.
    indexSearcher.setQueryCache(null);
    // Sized by the top-level maxDoc, which is at least the leaf's maxDoc, so any doc id the leaf
    // scorer passes to the collector fits.
    FixedBitSet matches = new FixedBitSet(topLevelReader.maxDoc());
    LeafCollector leafCollector = collector(matches);

    long lookups = 0L;
    // Used only in the limit exception message; e.g. 100 rows and 3 conditions give 300.
    long estimatedRows = (long) tuplesInput.size() * conditionCount;
    for (Batch collectionInput : tuplesInput) {
      List<Iterator<Query>> queryIterators = createIterators(collectionInput, context);
      // one conjunction of all condition queries per input row
      while (allHaveNext(queryIterators)) {
        Query query = combine(queryIterators)
            .rewrite(indexSearcher);
        // Lookups are counted only when the leaf yields a scorer; a row whose query gets no scorer
        // here is not counted.
        boolean scored = scoreQuery(query, context, indexSearcher, leafCollector);
        if (scored) {
          // With 3 conditions and maxLookups 10, the third scored row brings lookups to 9 and
          // passes, and the fourth brings it to 12 and throws.
          lookups += conditionCount;
          checkLookupLimit(lookups, estimatedRows);
        }
      }
    }

    // Passes a cost hint of 0; the iterator walks the set bits in ascending order.
    return new BitSetIterator(matches, 0L);
  }

  private List<Iterator<Query>> createIterators(Batch collectionInput, LeafReaderContext context) throws IOException {
    List<Iterator<Query>> iteratorList = new ArrayList<>(conditions.size());
    for (JoinCondition cond : conditions) {
      iteratorList.add(cond.queryIterator(collectionInput, context));
    }
    return iteratorList;
  }

  private void checkLookupLimit(long lookups, long estimatedLookups)
      throws MultiConditionalIndexJoinExecutionException {
    // a negative limit disables the check
    if (this.maxLookups >= 0 && lookups > this.maxLookups) {
      // The estimate is passed through for the message only; the check itself uses the running
      // count.
      throw new MultiConditionalIndexJoinExecutionException(this.maxLookups, estimatedLookups);
    }
  }

  /**
   * A row is processed only while every condition still has a query, so the shortest iterator ends
   * the batch.
   */
  private boolean allHaveNext(List<Iterator<Query>> iterators) {
    for (Iterator<Query> iterator : iterators) {
      if (iterator.hasNext() == false) {
        return false;
      }
    }
    return true;
  }

  /**
   * Takes the next query from each iterator in list order, so each call advances every iterator by
   * one row. FILTER clauses require all conditions to match without contributing a score.
   */
  private Query combine(List<Iterator<Query>> iterators) {
    BooleanQuery.Builder builder = new BooleanQuery.Builder();
    for (Iterator<Query> iterator : iterators) {
      builder.add(iterator.next(), Occur.FILTER);
    }
    return builder.build();
  }

  @VisibleForTesting
  protected BulkScorer createScorer(Query query, LeafReaderContext context, IndexSearcher indexSearcher)
      throws IOException {
    // Builds a non-scoring weight with boost 1 and asks it for a bulk scorer on the leaf; Lucene
    // returns null when the leaf cannot match.
    return query.createWeight(indexSearcher, ScoreMode.COMPLETE_NO_SCORES, 1.0F).bulkScorer(context);
  }

  protected boolean scoreQuery(
      Query query, LeafReaderContext context, IndexSearcher indexSearcher, LeafCollector leafCollector)
      throws IOException {
    BulkScorer scorer = createScorer(query, context, indexSearcher);
    if (scorer != null) {
      // Null acceptDocs means the scorer itself filters out no documents.
      scorer.score(leafCollector, null);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Every hit is only recorded in the bit set; setScorer ignores the scorer because scores are
   * never read.
   */
  private LeafCollector collector(FixedBitSet matches) {
    return new LeafCollector() {
      @Override
      public void setScorer(Scorable scorer) {
      }

      @Override
      public void collect(int doc) {
        matches.set(doc);
      }
    };
  }


  @Override
  public String toString() {
    return "dataId=" + dataId + ", " + conditions;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MultiConditionalIndexJoin that = (MultiConditionalIndexJoin) obj;
    // Equality and hashCode use dataId and conditions only; maxLookups is not part of either.
    return dataId.equals(that.dataId) && conditions.equals(that.conditions);
  }

  @Override
  public int hashCode() {
    // Seeding with the class name keeps the hashes of different subclasses apart even when their
    // fields are equal.
    int hashcode = getClass().getName().hashCode();
    hashcode = 31 * hashcode + Objects.hash(dataId, conditions);
    return hashcode;

  }

}
