/*
 * Turns each inet address value read from the right field of a collection input into a Lucene
 * query, or an encoded bound, against the left field. Each condition returns an iterator whose
 * next call reads one VarBinary cell from the inherited reader, decodes it through RangeEncoder
 * into a scratch buffer owned by that iterator, and builds one result from it. Exact, greater and
 * less conditions go through InetBoundValue.fromHolder, which maps an unset cell or an exclusive
 * bound with no successor to null. Query iterators then yield a match-nothing query, while bound
 * iterators yield null. Range conditions instead decode a count-prefixed list of IP ranges with
 * decodeRanges and build the query from those.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.index.query.BytesPair;
import io.siren.federate.core.io.data.collection.CollectionInput;
import io.siren.federate.core.io.vector.VectorAccessor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.InetAddressPoint;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.ByteArrayStreamInput;
import org.elasticsearch.index.mapper.RangeFieldMapper;
import org.elasticsearch.index.mapper.RangeType;

/** Join conditions over inet address values. */
public abstract class InetAddressCondition extends FieldPair {
  /** The inet bound value. */
  public static record InetBoundValue(InetAddress value) {
    public static InetBoundValue fromHolder(VectorAccessor.Reader reader,
        Function<InetAddress, InetAddress> nextValueFunction, InetAddress limit,
        BytesRef bytesRef) {
      NullableVarBinaryHolder holder = reader.readVarBinary();

      if (holder.isSet == 0) {
        return null;
      }
      try {
        // Decodifica o valor VarBinary para um byte array
        RangeEncoder.decodeInto(holder, bytesRef);
        // getByAddress accepts only 4 or 16 byte arrays; any other length raises
        // UnknownHostException, which is rethrown below as an unchecked exception.
        InetAddress address = InetAddress.getByAddress(bytesRef.bytes);

        // The limit is tested before nextFunction runs, so the step function is never applied to
        // the one address it cannot move past.
        if (limit != null && limit.equals(address)) {
          return null;
        }
        address = nextValueFunction.apply(address);
        return new InetBoundValue(address);
      } catch (UnknownHostException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /** Iterates over the bound values of an inet address field. */
  static class InetBoundIterator extends CollectionFieldIterator {
    /**
     * Reused for every cell this iterator decodes, so nothing built from it may keep a reference
     * across calls.
     */
    private final BytesRef scratch;
    private final Function<InetAddress, InetAddress> nextFunction;
    private final InetAddress limit;

    public InetBoundIterator(CollectionInput collectionInput, String rightField,
        Function<InetAddress, InetAddress> nextFunction, InetAddress limit) {
      super(collectionInput, rightField);
      this.scratch = new BytesRef();
      this.nextFunction = nextFunction;
      this.limit = limit;
    }

    /**
     * Applies the same null and step rules as fromHolder, so consumers must expect null entries
     * for unset cells and unrepresentable bounds.
     */
    public InetBoundValue nextValue() {
      return InetBoundValue.fromHolder(reader, nextFunction, limit, scratch);
    }

    @Override
    public Object next() {
      return nextValue();
    }
  }

  public InetAddressCondition(String joinField, String rightField) {
    super(joinField, rightField);
  }

  public static class InetEqualsCondition extends InetAddressCondition implements QueryProducer {
    public InetEqualsCondition(String joinField, String rightField) {
      super(joinField, rightField);
    }

    @Override
    public Iterator<Query> queries(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {
        private final BytesRef scratch = new BytesRef();

        public Query nextQuery() {
          // Equality uses the identity step and no limit, so only an unset cell gives null; it
          // becomes a match-nothing query, which keeps one query per value read.
          InetBoundValue value = InetBoundValue.fromHolder(reader, Function.identity(), null,
              scratch);

          if (value == null) {
            return new MatchNoDocsQuery();
          }

          return InetAddressPoint.newExactQuery(leftField, value.value);
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }
  }

  /** A condition that matches rows where the inet value is greater than some specified value. */
  public static class InetGreaterThanCondition extends InetAddressCondition
      implements GreaterBoundable<InetBoundValue> {
    /** Indicates whether this condition is exclusive (>) or inclusive (>=). */
    private final boolean exclusive;

    /**
     * The upper end of every encoded greater-than pair, so each pair spans from the bound to the
     * end of the address space.
     */
    private static final byte[] MAX_ENCODED = InetAddressPoint.encode(InetAddressPoint.MAX_VALUE);
    private final Function<InetAddress, InetAddress> nextFunction;
    private final InetAddress limit;

    public InetGreaterThanCondition(String joinField, String rightField, boolean exclusive) {
      super(joinField, rightField);
      this.exclusive = exclusive;
      // An exclusive > v is rewritten as the inclusive >= nextUp(v). The maximum address is the
      // limit because nothing lies above it, and fromHolder returns null for it instead of
      // stepping.
      this.nextFunction = exclusive ? InetAddressPoint::nextUp : Function.identity();
      this.limit = exclusive ? InetAddressPoint.MAX_VALUE : null;
    }

    @Override
    public boolean isExclusive() {
      return exclusive;
    }

    @Override
    public Iterator<BytesPair> encodedBounds(CollectionInput collectionInput) {
      // Cria o iterator de pares de bytes
      return new CollectionFieldIterator(collectionInput, rightField) {
        private final BytesRef scratch = new BytesRef();

        public BytesPair nextBounds() {
          InetBoundValue boxedValue = InetBoundValue.fromHolder(reader, nextFunction, limit,
              scratch);
          // No bound exists, either because the cell is unset or because the condition is
          // exclusive on the maximum address, so this iterator yields null rather than a pair.
          if (boxedValue == null) {
            return null;
          }

          // Both ends are 16-byte encodings from InetAddressPoint.encode, matching valueLength.
          return new BytesPair(InetAddressPoint.encode(boxedValue.value()), MAX_ENCODED);
        }

        @Override
        public Object next() {
          return nextBounds();
        }
      };
    }

    @Override
    public Iterator<InetBoundValue> boundValues(CollectionInput collectionInput) {
      return new InetBoundIterator(collectionInput, rightField, nextFunction, limit);
    }

    @Override
    public int valueLength() {
      // InetAddressPoint encodes every address, IPv4 included, in 16 bytes, which is the size of
      // each encoded bound.
      return 16;
    }

    @Override
    public Iterator<Query> queries(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {
        private final BytesRef scratch = new BytesRef();

        public Query nextQuery() {
          InetBoundValue boxedValue = InetBoundValue.fromHolder(reader, nextFunction, limit,
              scratch);

          if (boxedValue == null) {
            return new MatchNoDocsQuery();
          }

          // After the nextUp step the bound is already inclusive, so an inclusive range up to the
          // maximum address gives the strict or non-strict match the condition asked for.
          return InetAddressPoint.newRangeQuery(leftField, boxedValue.value, InetAddressPoint.MAX_VALUE);
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }
  }

  /** A condition that matches rows where the inet value is less than some specified value. */
  public static class InetLessThanCondition extends InetAddressCondition
      implements LessBoundable<InetBoundValue> {
    /** Indicates whether this condition is exclusive (<) or inclusive (<=). */
    private final boolean exclusive;

    /** The minimum encoded InetAddress. */
    private static final byte[] MIN_ENCODED = InetAddressPoint.encode(InetAddressPoint.MIN_VALUE);

    private final Function<InetAddress, InetAddress> nextFunction;
    private final InetAddress limit;

    public InetLessThanCondition(String joinField, String rightField, boolean exclusive) {
      super(joinField, rightField);
      this.exclusive = exclusive;
      // An exclusive < v becomes the inclusive <= nextDown(v). The minimum address is the limit
      // because nothing lies below it.
      this.nextFunction = exclusive ? InetAddressPoint::nextDown : Function.identity();
      this.limit = exclusive ? InetAddressPoint.MIN_VALUE : null;
    }

    @Override
    public Iterator<Query> queries(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {
        private final BytesRef scratch = new BytesRef();

        public Query nextQuery() {
          InetBoundValue boxedValue = InetBoundValue.fromHolder(reader, nextFunction, limit,
              scratch);

          if (boxedValue == null) {
            return new MatchNoDocsQuery();
          }

          // The range runs from the minimum address to the stepped, inclusive upper bound.
          return InetAddressPoint.newRangeQuery(leftField, InetAddressPoint.MIN_VALUE, boxedValue.value);
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }

    @Override
    public boolean isExclusive() {
      return exclusive;
    }

    @Override
    public int valueLength() {
      return 16;
    }

    @Override
    public Iterator<BytesPair> encodedBounds(CollectionInput collectionInput) {
      return new CollectionFieldIterator(collectionInput, rightField) {
        private final BytesRef scratch = new BytesRef();

        public BytesPair nextBounds() {
          InetBoundValue boxedValue = InetBoundValue.fromHolder(reader, nextFunction, limit,
              scratch);
          // A null bound, from an unset cell or an exclusive < on the minimum address, is passed
          // through as null instead of a pair.
          if (boxedValue != null) {
            // The encoded minimum is the fixed lower end, and the stepped value is the 16-byte
            // upper end.
            return new BytesPair(MIN_ENCODED, InetAddressPoint.encode(boxedValue.value()));
          }
          return null;
        }

        @Override
        public Object next() {
          return nextBounds();
        }
      };
    }

    @Override
    public Iterator<InetBoundValue> boundValues(CollectionInput collectionInput) {
      return new InetBoundIterator(collectionInput, rightField, nextFunction, limit);
    }
  }

  /**
   * A condition that matches rows where the inet value is contained within a specified range of
   * values.
   */
  public static class InetRangeContainsCondition extends InetAddressCondition
      implements RangeContainable {
    /**
     * Supplies containsQuery; the caller chooses which range field type it is.
     */
    private final RangeType rangeType;

    public InetRangeContainsCondition(RangeType rangeType, String joinField, String rightField) {
      super(joinField, rightField);
      this.rangeType = rangeType;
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
          InetAddress valueInetAddress;
          try {
            // This decodes the same way as fromHolder but applies no step or limit, since
            // containment needs the address exactly as read.
            RangeEncoder.decodeInto(holder, scratch);
            valueInetAddress = InetAddress.getByAddress(scratch.bytes);
          } catch (UnknownHostException ex) {
            throw new RuntimeException(ex);
          }

          // A degenerate range [v, v] with both ends inclusive asks for documents whose left range
          // field contains the single address v.
          return rangeType.containsQuery(leftField, valueInetAddress, valueInetAddress, true, true);
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }
  }

  /**
   * Gera uma consulta que representa o conjunto de IPs em um intervalo do tipo IP.
   */
  public static class InetRangeIntersectsCondition extends InetAddressCondition
      implements RangeIntersectable {
    private final RangeType rangeType;

    public InetRangeIntersectsCondition(RangeType rangeType, String joinField, String rightField) {
      super(joinField, rightField);
      this.rangeType = rangeType;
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

          // Here the cell holds a serialized list of IP ranges rather than one address;
          // decodeRanges parses it from the scratch bytes.
          RangeEncoder.decodeInto(holder, scratch);

          List<RangeFieldMapper.Range> decoded;
          try {
            decoded = decodeRanges(scratch);
          } catch (IOException e) {
            // Decoding failures are wrapped in an unchecked ElasticsearchException, so next can
            // throw without declaring IOException.
            throw new ElasticsearchException(e);
          }
          // RangeQueryBuilder builds the query from the decoded ranges using this factory, which
          // turns each from/to pair into an inclusive intersects query on the left field.
          return RangeQueryBuilder.build(leftField, decoded,
              (f, from, to) -> {
                return rangeType.intersectsQuery(leftField, from, to, true, true);
              });
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }
  }

  /**
   * Gera uma consulta que representa o conjunto de IPs em um intervalo do tipo IP.
   */
  public static class InetRangeWithinCondition extends InetAddressCondition
      implements RangeWithinable {
    public InetRangeWithinCondition(String joinField, String rightField) {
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

          List<RangeFieldMapper.Range> decoded;
          try {
            decoded = decodeRanges(scratch);
          } catch (IOException e) {
            throw new ElasticsearchException(e);
          }

          // Here the left field holds single addresses, so each decoded range becomes a point
          // range query over [from, to] that matches addresses lying within it.
          return RangeQueryBuilder.build(leftField, decoded,
              (f, from, to) -> {
                return InetAddressPoint.newRangeQuery(leftField, (InetAddress) from, (InetAddress) to);
              });
        }

        @Override
        public Object next() {
          return nextQuery();
        }
      };
    }
  }

  /**
   * The layout is a variable-length int count, then for each range its from and to addresses, each
   * spanning as many bytes as RangeType.IP.lengthType reads at the current offset. Every range is
   * built inclusive at both ends, and a count of zero returns an empty list.
   */
  private static List<RangeFieldMapper.Range> decodeRanges(BytesRef encodedRanges) throws IOException {
    ByteArrayStreamInput in = new ByteArrayStreamInput();
    in.reset(encodedRanges.bytes, encodedRanges.offset, encodedRanges.length);

    int numRanges = in.readVInt();
    final List<RangeFieldMapper.Range> ranges = new ArrayList<>(numRanges);

    // 获取编码的字节数组
    byte[] bytes = encodedRanges.bytes;
    // Byte-level parsing continues from the stream position just after the count, reading directly
    // from the backing array.
    int offset = in.getPosition();

    for (int i = 0; i < numRanges; ++i) {
      // 读取 from 值
      int length = RangeType.IP.lengthType.readLength(bytes, offset);
      // Copying the slice hands decode an array of exactly the length that was read.
      InetAddress from = InetAddressPoint.decode(Arrays.copyOfRange(bytes, offset, offset + length));
      offset += length;

      // 读取 to 值
      length = RangeType.IP.lengthType.readLength(bytes, offset);
      InetAddress to = InetAddressPoint.decode(Arrays.copyOfRange(bytes, offset, offset + length));
      offset += length;

      final RangeFieldMapper.Range decodedRange = new RangeFieldMapper.Range(RangeType.IP, from, to, true, true);
      ranges.add(decodedRange);
    }

    return ranges;
  }
}
