/*
 * Turns a pair of bound conditions on one field into a Lucene point range query, with one subclass
 * each for long, int and IP address fields. Binding a tuple batch forwards it to both bound
 * conditions. toQuery, which next also returns, then reads each bound's current value and returns
 * a match-nothing query if either bound is unset. Otherwise it turns each exclusive bound into an
 * inclusive one by stepping one unit inward, then builds an inclusive range query. When a step
 * would pass the type's extreme value, no value can match, so that case also yields a
 * match-nothing query.
 */
package io.siren.federate.core.index.query.condition;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import io.siren.federate.core.index.query.condition.InetAddressConditions.InetAddressAtLeastCondition;
import io.siren.federate.core.index.query.condition.InetAddressConditions.InetAddressAtMostCondition;
import io.siren.federate.core.io.tuple.batch.TupleBatch;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.InetAddressPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;

/**
 * Builds range conditions to be used for a Lucene {@code range} query.
 */
public abstract class RangeCondition extends MultiCondition {

  /**
   * The upper bound's condition; greaterThanCondition below holds the lower bound, and each one's
   * isExclusive decides whether its own value is excluded.
   */
  protected final LessCondition lessThanCondition;
  protected final GreaterCondition greaterThanCondition;

  /**
   * The same two conditions go to the superclass as its sub-conditions and are also kept here for
   * typed access when the bounds are built.
   */
  public RangeCondition(String field, LessCondition lessThanConditionQueryBuilder, GreaterCondition greaterThanConditionQueryBuilder) {
    super(field, lessThanConditionQueryBuilder, greaterThanConditionQueryBuilder);
    this.lessThanCondition = lessThanConditionQueryBuilder;
    this.greaterThanCondition = greaterThanConditionQueryBuilder;
  }

  /**
   * Both bounds get the same batch, so toQuery then works on values taken from one batch.
   */
  @Override
  public void bind(TupleBatch collectionInput) {
    lessThanCondition.bind(collectionInput);
    greaterThanCondition.bind(collectionInput);
  }

  @Override
  public String toString() {
    // Prints the lower bound first, as range(<lower>, <upper>).
    return "range(" + greaterThanCondition + ", " + lessThanCondition + ")";
  }

  @Override
  public String describe(String... fields) {
    return null;
  }

  public static class LongRangeCondition extends RangeCondition {

    public LongRangeCondition(String field, LessCondition lessThanConditionQueryBuilder, GreaterCondition greaterThanConditionQueryBuilder) {
      super(field, lessThanConditionQueryBuilder, greaterThanConditionQueryBuilder);
    }

    @Override
    public Query toQuery() {
      // Each bound is cast to Condition to reach its value, which comes back as a nullable 8-byte
      // holder; isSet == 1 marks a present value.
      NullableUInt8Holder nextLowerBound = ((Condition)(greaterThanCondition)).value.toHolder();
      NullableUInt8Holder nextUpperBound = ((Condition)lessThanCondition).value.toHolder();

      // A missing bound on either side gives a match-nothing query rather than an open-ended
      // range.
      if (nextUpperBound.isSet == 1 && nextLowerBound.isSet == 1) {
        long lowerBound = nextLowerBound.value;
        // An exclusive lower bound x becomes an inclusive x + 1, so > 5 becomes >= 6;
        // Long.MAX_VALUE has no successor, so nothing can match.
        if (greaterThanCondition.isExclusive()) {
          if (lowerBound == Long.MAX_VALUE) {
            return new MatchNoDocsQuery();
          }
          lowerBound += 1;
        }
        long upperBound = nextUpperBound.value;
        // An exclusive upper bound y becomes an inclusive y - 1, so < 10 becomes <= 9;
        // Long.MIN_VALUE has no predecessor.
        if (lessThanCondition.isExclusive()) {
          if (upperBound == Long.MIN_VALUE) {
            return new MatchNoDocsQuery();
          }
          upperBound -= 1;
        }
        // LongPoint.newRangeQuery includes both ends, which is why the exclusive bounds were
        // adjusted first.
        return LongPoint.newRangeQuery(field,
            lowerBound,
            upperBound
        );
      } else {
        return new MatchNoDocsQuery();
      }
    }

    @Override
    public Object next() {
      return toQuery();
    }
  }

  public static class IntRangeCondition extends RangeCondition {

    public IntRangeCondition(String field, LessCondition lessThanConditionQueryBuilder, GreaterCondition greaterThanConditionQueryBuilder) {
      super(field, lessThanConditionQueryBuilder, greaterThanConditionQueryBuilder);
    }

    @Override
    public Query toQuery() {
      NullableUInt8Holder nextLowerBound = ((Condition)(greaterThanCondition)).value.toHolder();
      NullableUInt8Holder nextUpperBound = ((Condition)(lessThanCondition)).value.toHolder();

      if (nextUpperBound.isSet == 1 && nextLowerBound.isSet == 1) {
        // The long value is narrowed with a plain cast that keeps only its low 32 bits; the edge
        // checks below test the narrowed int.
        int lowerBound = (int) nextLowerBound.value;
        if (greaterThanCondition.isExclusive()) {
          // Same adjustment as the long case but against Integer limits, so > 2147483647 matches
          // nothing.
          if (lowerBound == Integer.MAX_VALUE) {
            return new MatchNoDocsQuery();
          }
          lowerBound += 1;
        }
        int upperBound = (int) nextUpperBound.value;
        // < -2147483648 likewise matches nothing, since Integer.MIN_VALUE has no predecessor.
        if (lessThanCondition.isExclusive()) {
          if (upperBound == Integer.MIN_VALUE) {
            return new MatchNoDocsQuery();
          }
          upperBound -= 1;
        }
        return IntPoint.newRangeQuery(field,
            lowerBound, upperBound
        );
      } else {
        return new MatchNoDocsQuery();
      }
    }

    @Override
    public Object next() {
      return toQuery();
    }
  }

  public static class InetAddressRangeCondition extends RangeCondition {

    /**
     * Typed views of the inherited bound fields that give access to readBytes and the scratch
     * buffer; the constructor casts them, so any other kind of condition fails with
     * ClassCastException on construction.
     */
    private final InetAddressAtLeastCondition greaterThanNode;
    private final InetAddressAtMostCondition lessThanNode;

    public InetAddressRangeCondition(String field, LessCondition lessThanConditionQueryBuilder, GreaterCondition greaterThanConditionQueryBuilder) {
      super(field, lessThanConditionQueryBuilder, greaterThanConditionQueryBuilder);
      this.greaterThanNode = (InetAddressAtLeastCondition) greaterThanCondition;
      this.lessThanNode = (InetAddressAtMostCondition) lessThanCondition;
    }

    @Override
    public Query toQuery() {

      // IP bounds arrive as nullable variable-length binary holders.
      NullableVarBinaryHolder nextLowerBound = greaterThanNode.value.toBinaryHolder();
      NullableVarBinaryHolder nextUpperBound = lessThanNode.value.toBinaryHolder();

      if (nextUpperBound.isSet == 1 && nextLowerBound.isSet == 1) {
        // readBytes fills each node's scratch buffer, and the address bytes are then copied out of
        // scratch from offset to offset + length.
        greaterThanNode.readBytes(nextLowerBound);
        lessThanNode.readBytes(nextUpperBound);

        InetAddress lowerBoundInetAddress, upperBoundInetAddress;
        try {
          // InetAddress.getByAddress accepts 4-byte IPv4 or 16-byte IPv6 arrays and throws
          // UnknownHostException for any other length.
          lowerBoundInetAddress = InetAddress.getByAddress(Arrays.copyOfRange(greaterThanNode.scratch.bytes,
              greaterThanNode.scratch.offset, greaterThanNode.scratch.offset + greaterThanNode.scratch.length));
          upperBoundInetAddress = InetAddress.getByAddress(Arrays.copyOfRange(lessThanNode.scratch.bytes,
              lessThanNode.scratch.offset, lessThanNode.scratch.offset + lessThanNode.scratch.length));
        } catch (UnknownHostException e) {
          // Bounds that are not valid addresses match nothing
          return new MatchNoDocsQuery();
        }

        // nextUp gives the following address, which makes an exclusive lower bound inclusive; the
        // maximum address has no successor.
        if (greaterThanNode.isExclusive()) {
          if (InetAddressPoint.MAX_VALUE.equals(lowerBoundInetAddress)) {
            return new MatchNoDocsQuery();
          }
          lowerBoundInetAddress = InetAddressPoint.nextUp(lowerBoundInetAddress);
        }

        // nextDown moves an exclusive upper bound one address down in the same way; the minimum
        // address has no predecessor.
        if (lessThanNode.isExclusive()) {
          if (InetAddressPoint.MIN_VALUE.equals(upperBoundInetAddress)) {
            return new MatchNoDocsQuery();
          }
          upperBoundInetAddress = InetAddressPoint.nextDown(upperBoundInetAddress);
        }

        return InetAddressPoint.newRangeQuery(field,
            lowerBoundInetAddress,
            upperBoundInetAddress
        );
      } else {
        return new MatchNoDocsQuery();
      }

    }

    @Override
    public Object next() {
      return toQuery();
    }
  }
}
