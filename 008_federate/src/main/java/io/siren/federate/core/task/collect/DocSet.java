package io.siren.federate.core.task.collect;

import io.siren.federate.core.index.column.NamedColumn;

import java.util.Optional;

/**
 * Doc ids matched in one segment, optionally with a per-doc column. close releases any memory that
 * column holds.
 */
public interface DocSet {

    DocIterator iterator();

    Optional<NamedColumn> getColumn();

    boolean contains(int docId);

    int firstDoc();

    int lastDoc();

    int size();

    int maxDoc();

    void close();

    /**
     * mark, reset, hitsFromMark and flip are optional. Callers may use them only on iterators that
     * override them.
     */
    interface DocIterator {

        boolean hasNext();


        /**
         * Returns the next document id.
         **/
        int next();

        /**
         * Records the current number of docs that have been replayed so that it can be later "reset".
         * Only a single mark is supported.
         */
        default void mark() {
            throw new UnsupportedOperationException(getClass().getName() + " doesn't support #mark");
        }

        /**
         * Requests "playback" of the documents from the last "mark".
         * Only a single mark is supported.
         */
        default void reset() {
            throw new UnsupportedOperationException(getClass().getName() + " doesn't support #reset");
        }

        /**
         * the total hits from the "mark"
         */
        default int hitsFromMark() {
            throw new UnsupportedOperationException(getClass().getName() + " doesn't support #hitsFromMark");
        }

        /**
         * Toggles membership of docId during iteration.
         */
        default void flip(int docId) {
            throw new UnsupportedOperationException(getClass().getName() + " doesn't support #flip");
        }
    }
}
