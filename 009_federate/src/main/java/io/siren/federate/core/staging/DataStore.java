/*
 * Declares a store of staged data keyed by job id and data id. Each entry holds a header and is
 * split into partitions by path, and each partition keeps packets per source id. Entries and
 * partitions give up their buffers through release.
 */
package io.siren.federate.core.staging;

import io.siren.federate.core.memory.buffer.BufferView;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface DataStore {

    DataEntry getOrCreateEntry(String jobId, String dataId);

    Optional<DataEntry> findEntry(String jobId, String dataId);

    void removeEntry(String jobId, String dataId);

    void removeJobEntries(String jobId);

    void clear();

    int size();

	public static interface DataEntry {

	    String getJobId();

	    String getDataId();

        Set<List<String>> getPaths();

        /**
         * The implementation creates the partition when it is missing, unlike findPartition, which
         * only looks it up.
         */
        DataPartition getPartition(List<String> path);

        Optional<DataPartition> findPartition(List<String> path);

        void setTruncated(boolean isTruncated);

        boolean isTruncated();

        void setHeader(BufferView header);

        BufferView getHeader();

        void release();
	}

	public static interface DataPartition {

	    BufferView getHeader();

		List<String> getPath();

        /**
         * Returns data source identifiers for which at least one packet has been added.
         *
         * @return Array of data source identifiers
         */
		String[] getSourceIds();

		void addPacket(String sourceId, BufferView packet);

		Collection<BufferView> getPackets(String sourceId);

		void release();
	}
}
