/*
 * Collects into a DocIdSetBuilder the ids of documents whose point value in the first dimension
 * falls in any of a sequence of ranges, while Lucene walks the points tree. The visitor holds one
 * current range and only moves forward through the iterator. compare skips ranges lying wholly
 * below a cell and classifies the cell against the current range, and the per-value visit methods
 * test values the same way. Because a passed range is never revisited, the ranges must be sorted
 * and non-overlapping, and cells and values must arrive in ascending order. grow must run before
 * any visit, since it supplies the bulk adder.
 */
package io.siren.federate.core.index.query;

import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.lucene.index.PointValues;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.DocIdSetBuilder;

/**
 * An IntersectVisitor that makes use of the information available
 * in indexed {@link PackedRangeClause}.
 */
public class RangeIntersectVisitor
        implements org.apache.lucene.index.PointValues.IntersectVisitor {
    private final DocIdSetBuilder docIdSetBuilder;
    private final Iterator<PackedRangeClause> rangeIterator;
    private final int bytesPerDim;
    /**
     * The first range not yet passed; it becomes null once every range has been passed, after
     * which nothing matches.
     */
    private PackedRangeClause currentRange;
    /**
     * Null until grow is called; both visit paths add documents through it.
     */
    private DocIdSetBuilder.BulkAdder bulkAdder;

    public RangeIntersectVisitor(final Iterable<PackedRangeClause> sortedMergedRanges, final DocIdSetBuilder result, final int bytesPerDim) {
        this.docIdSetBuilder = result;
        this.rangeIterator = sortedMergedRanges.iterator();
        // Null when the iterable is empty, so every cell is then outside the query.
        this.currentRange = Iterators.getNext(rangeIterator, null);
        this.bytesPerDim = bytesPerDim;
    }

    @Override
    public void grow(int count) {
        this.bulkAdder = docIdSetBuilder.grow(count);
    }

    @Override
    public void visit(final int docID) {
        bulkAdder.add(docID);
    }

    private void addDocs(final DocIdSetIterator iterator) throws IOException {
        int docID;
        while ((docID = iterator.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
            bulkAdder.add(docID);
        }
    }

    @Override
    public void visit(final int docID, final byte[] packedValue) {
        if (matchesAnyRange(packedValue)) {
            this.visit(docID);
        }
    }

    @Override
    public void visit(final DocIdSetIterator iterator, final byte[] packedValue) throws IOException {
        if (matchesAnyRange(packedValue)) {
            addDocs(iterator);
        }
    }

    private boolean matchesAnyRange(final byte[] packedValue) {
        // Ranges ending below the value are dropped for good. With ranges [10,20] and [30,40],
        // value 25 drops the first range, stops at the second and returns false.
        while (currentRange != null) {
            int cmp = compareRange(currentRange, packedValue);
            if (cmp == 0) {
                return true;
            } else if (cmp > 0) {
                // Not matched
                return false;
            }
            currentRange = Iterators.getNext(rangeIterator, null);
        }
        return false;
    }

    @Override
    public org.apache.lucene.index.PointValues.Relation compare(final byte[] minPackedValue, final byte[] maxPackedValue) {
        while (currentRange != null) {
            final int cmpMin = compareRange(currentRange, minPackedValue);
            // The current range ends below the cell's minimum, so no cell that comes later in
            // ascending order can reach it either.
            if (cmpMin < 0) {
                currentRange = Iterators.getNext(rangeIterator, null);
                continue;
            }
            // With ranges [10,20] and [30,40], a cell spanning 12 to 18 is inside, one spanning 15
            // to 35 crosses, and one spanning 22 to 25 drops the first range and is outside the
            // second.
            final int cmpMax = compareRange(currentRange, maxPackedValue);
            if (cmpMax > 0) {
                return org.apache.lucene.index.PointValues.Relation.CELL_OUTSIDE_QUERY;
            } else if (cmpMin == 0 && cmpMax == 0) {
                return org.apache.lucene.index.PointValues.Relation.CELL_INSIDE_QUERY;
            } else {
                return org.apache.lucene.index.PointValues.Relation.CELL_CROSSES_QUERY;
            }
        }
        return org.apache.lucene.index.PointValues.Relation.CELL_OUTSIDE_QUERY;
    }

    /**
     * Compare a packed value with a query range.
     *
     *
     * @param queryRange query range
     * @param packedValue packed value
     * @return 0 when value is equal or located within the range,
     *         1 when the range is located after the value,
     *         -1 when it's located before.
     */
    private int compareRange(final PackedRangeClause queryRange, final byte[] packedValue) {
        // Only the first bytesPerDim bytes are compared, as unsigned bytes, which is the sort
        // order of Lucene's packed point values.
        if (Arrays.compareUnsigned(packedValue, 0, bytesPerDim, queryRange.lowerPoint(), 0, bytesPerDim) < 0) {
            return 1;
        } else if (Arrays.compareUnsigned(packedValue, 0, bytesPerDim, queryRange.upperPoint(), 0, bytesPerDim) > 0) {
            return -1;
        } else {
            return 0;
        }
    }
}
