/*
 * Runs an introsort over an index range on a fork-join pool. Each task insertion-sorts small
 * ranges, heap-sorts once its depth budget runs out, and otherwise partitions around a
 * median-of-three pivot and forks two subtasks. Subclasses supply swap and a task type whose
 * setPivot and compareToPivot cache and compare a pivot value, so every key access goes through
 * them.
 */
package io.siren.federate.core.sort;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;

import org.apache.lucene.util.MathUtil;
import org.apache.lucene.util.Sorter;

/**
 * Base class for sorters that run their work on a {@link ForkJoinPool}.
 */
public abstract class ParallelSorter extends Sorter {

    private final ForkJoinPool sortPool;

    public ParallelSorter(ForkJoinPool forkJoinPool) {
        sortPool = forkJoinPool;
    }

    @Override
    public final void sort(int from, int to) {
        checkRange(from, to);
        // The depth budget is 2 * floor(log2(n)), so 1000 elements allow 18 levels of partitioning
        // before heap sort takes over. invoke blocks until the whole task tree completes.
        sortPool.invoke(createTask(from, to, 2 * MathUtil.log(to - from, 2)));
    }

    /**
     * Creates an instance of {@link SortTask}.
     */
    protected abstract SortTask createTask(int from, int to, int i);

    /**
     * Mimics {@link org.apache.lucene.util.IntroSorter} using the
     * {@link ForkJoinPool}
     */
    protected abstract class SortTask extends RecursiveAction {

        final int fromIndex, toIndex;
        /**
         * Decremented once per partition step, and the two subtasks inherit the reduced value.
         */
        int depthBudget;

        protected SortTask(int from, int to, int maxDepth) {
            this.fromIndex = from;
            this.toIndex = to;
            this.depthBudget = maxDepth;
        }

        @Override
        protected final void compute() {

            // Ranges of fewer than 20 elements go straight to binary insertion sort.
            if ((toIndex - fromIndex) < INSERTION_SORT_THRESHOLD) {
                insertionSort(fromIndex, toIndex);
                return;
            }

            // depth budget exhausted: fall back to heap sort
            if (--depthBudget < 0) {
                heapSort(fromIndex, toIndex);
                return;
            }

            // do quick sort
            // Use the median of the first, middle and last items as the pivot.
            int mid = (fromIndex + toIndex) >>> 1;

            // comparePivot(a, b) is positive when a's key is greater, so these steps put the
            // first, middle and last keys in ascending order.
            if (comparePivot(fromIndex, mid) > 0) {
                swap(fromIndex, mid);
            }

            if (comparePivot(mid, toIndex - 1) > 0) {
                swap(mid, toIndex - 1);
                if (comparePivot(fromIndex, mid) > 0) {
                    swap(fromIndex, mid);
                }
            }

            // Partition the list
            int left = fromIndex + 1;
            // The first and last slots already hold keys no larger and no smaller than the median,
            // so the scan starts one slot inside each end.
            int right = toIndex - 2;

            // comparePivot overwrote the cached pivot, so the median is loaded again here. Because
            // it is a copied value, it stays valid when swaps move the element at mid.
            setPivot(mid);

            while (true) {
                // right moves past keys greater than the pivot, and left moves past keys not
                // greater than it.
                while (compareToPivot(right) < 0) {
                    --right;
                }

                while ((left < right) && (compareToPivot(left) >= 0)) {
                    ++left;
                }

                if (left < right) {
                    swap(left, right);
                    --right;
                } else {
                    break;
                }
            }

            // The two subranges are disjoint, so the subtasks never swap each other's slots;
            // invokeAll runs both and waits for them.
            invokeAll(createTask(fromIndex, left + 1, depthBudget), createTask(left + 1, toIndex, depthBudget));
            return;

        }

        protected abstract void setPivot(int i);

        protected abstract int compareToPivot(int i);

        final int comparePivot(int i, int j) {
            setPivot(i);
            return compareToPivot(j);
        }

        final void insertionSort(int fromIndex, int toIndex) {

            binaryInsertionSort(fromIndex, toIndex, fromIndex + 1);

        }

        /**
         * For each i, a binary search over the sorted prefix finds the slot after any equal keys,
         * then adjacent swaps move the element there so the addresses move with it. For example,
         * keys 1,3,5,2 with i = 3 find slot 1, and two swaps give 1,2,3,5.
         */
        final void binaryInsertionSort(int fromIndex, int toIndex, int i) {

            for (; i < toIndex; ++i) {

                setPivot(i);

                int l = fromIndex;
                int h = i - 1;

                while (l <= h) {
                    int mid = (l + h) >>> 1;
                    int cmp = compareToPivot(mid);

                    if (cmp < 0) {
                        h = mid - 1;
                    } else {
                        l = mid + 1;
                    }
                }

                for (int j = i; j > l; --j) {
                    swap(j - 1, j);
                }
            }

        }

        /**
         * Builds a max-heap, then repeatedly swaps the root to the end of the shrinking range and
         * restores the heap.
         */
        final void heapSort(int fromIndex, int toIndex) {
            if (toIndex - fromIndex <= 1) {
                return;
            }

            buildHeap(fromIndex, toIndex);

            for (int i = toIndex - 1; i > fromIndex; --i) {
                swap(fromIndex, i);
                siftDown(fromIndex, fromIndex, i);
            }

        }

        final void buildHeap(int from, int to) {
            for (int i = parentIndex(from, to - 1); i >= from; --i) {
                siftDown(i, from, to);
            }
        }

        /**
         * Swaps i with its larger child while that child's key is greater, stopping when neither
         * child is larger or i has no child below to.
         */
        final void siftDown(int i, int from, int to) {
            for (int leftChild = leftChildIndex(from, i); leftChild < to; leftChild = leftChildIndex(from, i)) {
                final int rightChild = leftChild + 1;
                if (comparePivot(i, leftChild) < 0) {
                    if ((rightChild < to) && (comparePivot(leftChild, rightChild) < 0)) {
                        swap(i, rightChild);
                        i = rightChild;
                    } else {
                        swap(i, leftChild);
                        i = leftChild;
                    }
                } else if ((rightChild < to) && (comparePivot(i, rightChild) < 0)) {
                    swap(i, rightChild);
                    i = rightChild;
                } else {
                    break;
                }
            }
        }

        /**
         * Heap indices are relative to from. For example, with from = 10, node 11 has left child
         * 13, and parentIndex(10, 13) returns 11.
         */
        final int parentIndex(int from, int i) {
            return ((i - 1 - from) >>> 1) + from;
        }

        final int leftChildIndex(int from, int i) {
            return ((i - from) << 1) + 1 + from;
        }

    }

    /**
     * from == to is an empty range and passes.
     */
    static void checkRange(int from, int to) {
        if (to < from) {
            throw new IllegalArgumentException("'to' must be >= 'from', got from=" + from + " and to=" + to);
        }
    }

    static final int INSERTION_SORT_THRESHOLD = 0x14;

}
