/*
 * Each task sorts its range in place through the subclass swap and pivot hooks, then forks two
 * subtasks on disjoint halves, so concurrent tasks never touch the same indices. sort blocks in
 * the pool until the whole range is done.
 */
package io.siren.federate.core.io.sort;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;

import org.apache.lucene.util.MathUtil;
import org.apache.lucene.util.Sorter;

/**
 * Introsort whose partitions are sorted as fork-join tasks; small ranges use insertion sort
 * and ranges past the depth limit fall back to heap sort.
 */
public abstract class ParallelSorter extends Sorter {

    private final ForkJoinPool forkJoinPool;
    /**
     * Ranges shorter than this many elements go straight to insertion sort.
     */
    static final int INSERTION_SORT_THRESHOLD = 20;

    public ParallelSorter(ForkJoinPool forkJoinPool) {
        this.forkJoinPool = forkJoinPool;
    }

    @Override
    public final void sort(int from, int to) {
        checkRange(from, to);
        // The depth limit is twice floor(log2(n)): 1000 elements give 2 * 9 = 18 partition levels
        // before heap sort takes over.
        forkJoinPool.invoke(createTask(from, to, 2 * MathUtil.log(to - from, 2)));
    }

    protected abstract SortTask createTask(int from, int to, int maxDepth);

    protected abstract class SortTask extends RecursiveAction {

        final int from, to;
        int depthLimit;

        protected SortTask(int from, int to, int maxDepth) {
            this.from = from;
            this.to = to;
            this.depthLimit = maxDepth;
        }

        @Override
        protected final void compute() {
            if (to - from < INSERTION_SORT_THRESHOLD) {
                sortSmall(from, to);
                return;
            }
            // Decrementing before the test means a task created with limit 0 heap-sorts its range
            // instead of partitioning; both children inherit the decremented value.
            if (--depthLimit < 0) {
                heapSort(from, to);
                return;
            }

            // median of three
            final int mid = (from + to) >>> 1;
            // After these swaps the values at from, mid and to - 1 are in order, so from holds a
            // value no larger than the pivot and stops the right-hand scan before it leaves the
            // range.
            if (compareAt(from, mid) > 0) {
                swap(from, mid);
            }
            if (compareAt(mid, to - 1) > 0) {
                swap(mid, to - 1);
                if (compareAt(from, mid) > 0) {
                    swap(from, mid);
                }
            }

            // from and to - 1 already sit on the correct side of the pivot, so scanning starts
            // inside them.
            int left = from + 1;
            int right = to - 2;

            setPivot(mid);
            for (;;) {
                while (compareToPivot(right) < 0) {
                    --right;
                }
                while (left < right && compareToPivot(left) >= 0) {
                    ++left;
                }
                if (left < right) {
                    swap(left, right);
                    --right;
                } else {
                    break;
                }
            }
            // Elements up to left are no greater than the pivot; invokeAll runs both halves and
            // waits. A range 0 to 30 ending with left at 12 forks 0 to 13 and 13 to 30.
            invokeAll(createTask(from, left + 1, depthLimit), createTask(left + 1, to, depthLimit));
        }

        protected abstract void setPivot(int i);
        protected abstract int compareToPivot(int i);

        /**
         * Overwrites the task's pivot, so it must not run between setPivot(mid) and the end of
         * partitioning.
         */
        final int compareAt(int i, int j) {
            setPivot(i);
            return compareToPivot(j);
        }

        final void sortSmall(int from, int to) {
            insertionSort(from, to, from + 1);
        }

        final void insertionSort(int from, int to, int i) {
            for (; i < to; ++i) {
                setPivot(i);
                int l = from;
                int h = i - 1;
                // Binary search over the sorted prefix; ties move right, so equal values keep
                // their order. For prefix 1,3,3,7 and value 3 the slot found is index 3.
                while (l <= h) {
                    final int mid = (l + h) >>> 1;
                    final int cmp = compareToPivot(mid);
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

        final void heapSort(int from, int to) {
            if (to - from <= 1) {
                return;
            }
            heapify(from, to);
            // Builds a max-heap, then each pass moves the largest value to the end and shrinks the
            // heap by one.
            for (int end = to - 1; end > from; --end) {
                swap(from, end);
                siftDown(from, from, end);
            }
        }

        final void heapify(int from, int to) {
            for (int i = parentOf(from, to - 1); i >= from; --i) {
                siftDown(i, from, to);
            }
        }

        final void siftDown(int i, int from, int to) {
            for (int leftChild = leftChildOf(from, i); leftChild < to; leftChild = leftChildOf(from, i)) {
                final int rightChild = leftChild + 1;
                // Swaps with the larger child as long as that child exceeds the parent.
                if (compareAt(i, leftChild) < 0) {
                    if (rightChild < to && compareAt(leftChild, rightChild) < 0) {
                        swap(i, rightChild);
                        i = rightChild;
                    } else {
                        swap(i, leftChild);
                        i = leftChild;
                    }
                } else if (rightChild < to && compareAt(i, rightChild) < 0) {
                    swap(i, rightChild);
                    i = rightChild;
                } else {
                    break;
                }
            }
        }

        final int parentOf(int from, int i) {
            // Offsets are relative to from: with from 10, index 15 has parent 12, and 12 has left
            // child 15.
            return from + ((i - 1 - from) >>> 1);
        }

        final int leftChildOf(int from, int i) {
            return from + ((i - from) << 1) + 1;
        }
    }

    static void checkRange(int from, int to) {
        if (to < from) {
            throw new IllegalArgumentException("'to' must be >= 'from', got from=" + from + " and to=" + to);
        }
    }
}
