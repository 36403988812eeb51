/*
 * Turns string values read from the right field of a collection input into exact-match queries on
 * the left field, one per call to next. Both conditions decode the VarBinary cell into a scratch
 * BytesRef reused by the iterator, and both give a match-nothing query for an unset cell.
 * TermEqualsCondition searches the indexed terms with a TermQuery, while DocValuesTermCondition
 * matches against sorted-set doc values with Lucene's slow exact query.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.io.data.collection.CollectionInput;

import java.util.Iterator;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;

public abstract class TermCondition extends FieldPair {
  public TermCondition(String joinField, String rightField) {
    super(joinField, rightField);
  }

  /** The equals condition on string values. */
  public static class TermEqualsCondition extends TermCondition implements QueryProducer {
    public TermEqualsCondition(String joinField, String rightField) {
      super(joinField, rightField);
    }

    @Override
    public Iterator<Query> queries(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {
        private final BytesRef scratch = new BytesRef();

        public Query nextQuery() {
          NullableVarBinaryHolder holder = reader.readVarBinary();
          if (holder.isSet == 0) {
            return new MatchNoDocsQuery();
          }
          RangeEncoder.decodeInto(holder, scratch);
          // deepCopyOf is required because the next call overwrites scratch, while the returned
          // query keeps its term bytes.
          return new TermQuery(new Term(leftField, BytesRef.deepCopyOf(scratch)));
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }
  }

  /** The equals condition on doc_values. */
  public static class DocValuesTermCondition extends TermCondition implements QueryProducer {
    public DocValuesTermCondition(String field, String rightField) {
      super(field, rightField);
    }

    @Override
    public Iterator<Query> queries(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {
        private final BytesRef scratch = new BytesRef();

        public Query nextQuery() {
          NullableVarBinaryHolder holder = reader.readVarBinary();

          if (holder.isSet == 0) {
            return new MatchNoDocsQuery();
          }
          RangeEncoder.decodeInto(holder, scratch);
          // A copy is needed here for the same reason. This query checks each document's doc
          // values instead of using a terms index.
          return SortedSetDocValuesField.newSlowExactQuery(leftField, BytesRef.deepCopyOf(scratch));
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }
  }
}
