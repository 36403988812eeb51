/*
 * sort blocks on the pool until the whole range is done. Each task either finishes its range
 * itself or splits it into two child tasks that do not overlap. Subclasses supply swap and a task
 * type whose cached pivot value drives every comparison. Each task holds its own pivot, so
 * parallel tasks never share one.
 */
package io.siren.federate.core.sort;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;

import org.apache.lucene.util.MathUtil;
import org.apache.lucene.util.Sorter;

/**
 * {@link Sorter} implementation based on a variant of the quicksort algorithm
 * called introsort: when the recursion level exceeds the log of the length of
 * the array to sort, it falls back to heapsort. This prevents quicksort from
 * running into its worst-case quadratic runtime. Small arrays are sorted with
 * insertion sort. Partitions are sorted as tasks on the given {@link ForkJoinPool}.
 * */
public abstract class BufferSorter extends Sorter {
  private final ForkJoinPool pool;
  /** Partitions smaller than this are sorted with insertion sort. */
  static final int INSERTION_SORT_THRESHOLD = 20;

  public BufferSorter(ForkJoinPool forkJoinPool) {
    this.pool = forkJoinPool;
  }

  /**
   * Sort between {@code from} (inclusive) and {@code to} (exclusive).
   */
  public final void sort(int from, int to) {
    checkRange(from, to);
    // The depth budget is twice the floor of log2 of the length; for example, 1000 elements give 2
    // * 9 = 18 levels before heap sort takes over.
    pool.invoke(createTask(from, to, 2 * MathUtil.log(to - from, 2)));
  }

  protected abstract SortTask createTask(int from, int to, int maxDepth);

  protected abstract class SortTask extends RecursiveAction {
    final int from, to;
    int remainingDepth;

    protected SortTask(int from, int to, int maxDepth) {
      this.from = from;
      this.to = to;
      this.remainingDepth = maxDepth;
    }

    @Override
    protected final void compute() {
      if (to - from < INSERTION_SORT_THRESHOLD) {
        insertionSort(from, to);
        return;
      }
      // The budget drops by one here and both children inherit what is left, which bounds the
      // partitions along any path.
      if (--remainingDepth < 0) {
        heapSort(from, to);
        return;
      }
      int mid = (from + to) >>> 1;

      // This is median of three: after these swaps the values at from, mid and to-1 are in
      // ascending order. For example, 7, 2, 5 become 2, 5, 7.
      if (comparePivot(from, mid) > 0) {
        swap(from, mid);
      }

      if (comparePivot(mid, to - 1) > 0) {
        swap(mid, to - 1);
        if (comparePivot(from, mid) > 0) {
          swap(from, mid);
        }
      }

      int left = from + 1;
      int right = to - 2;

      // The pivot value is cached, so later swaps that move the mid slot leave it unchanged. The
      // value at from is no greater than the pivot, which stops the right scan from leaving the
      // range.
      setPivot(mid);
      for (; ; ) {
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

      // invokeAll forks both halves and waits until both are done.
      invokeAll(
          createTask(from, left + 1, remainingDepth),
          createTask(left + 1, to, remainingDepth)
      );
    }

    protected abstract void setPivot(int i);
    protected abstract int compareToPivot(int i);

    final int comparePivot(int i, int j) {
      setPivot(i);
      return compareToPivot(j);
    }

    final void insertionSort(int from, int to) {
      insertionSortFrom(from, to, from + 1);
    }

    final void insertionSortFrom(int from, int to, int i) {
      for (; i < to; ++i) {
        // binarysearch location to avoid recomparing all values
        setPivot(i);
        int l = from;
        int h = i - 1;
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
      buildHeap(from, to);
      // The heap is a max-heap: each round swaps the root to the end of the shrinking range, then
      // sifts the new root down.
      for (int end = to - 1; end > from; --end) {
        swap(from, end);
        siftDown(from, from, end);
      }
    }

    final void buildHeap(int from, int to) {
      for (int i = parentIndex(from, to - 1); i >= from; --i) {
        siftDown(i, from, to);
      }
    }

    final void siftDown(int i, int from, int to) {
      for (int leftChild = leftChildIndex(from, i);
           leftChild < to;
           leftChild = leftChildIndex(from, i)) {
        final int rightChild = leftChild + 1;
        if (comparePivot(i, leftChild) < 0) {
          if (rightChild >= to || comparePivot(leftChild, rightChild) >= 0) {
            swap(i, leftChild);
            i = leftChild;
          } else {
            swap(i, rightChild);
            i = rightChild;
          }
        } else if (rightChild < to && comparePivot(i, rightChild) < 0) {
          swap(i, rightChild);
          i = rightChild;
        } else {
          break;
        }
      }
    }

    /**
     * Indexes are relative to from. With from 10, the left child of 11 is 13 and the parent of 13
     * is 11.
     */
    final int parentIndex(int from, int i) {
      return from + ((i - 1 - from) >>> 1);
    }

    final int leftChildIndex(int from, int i) {
      return from + ((i - from) << 1) + 1;
    }
  }

  static void checkRange(int from, int to) {
    if (to < from) {
      throw new IllegalArgumentException("'to' must be >= 'from', got from=" + from + " and to=" + to);
    }
  }
}
