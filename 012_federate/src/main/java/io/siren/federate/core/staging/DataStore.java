/*
 * Describes a three-level store: entries keyed by job id and data id, partitions inside an entry
 * keyed by a path of strings, and packets inside a partition grouped by source id.
 */
package io.siren.federate.core.staging;

import io.siren.federate.core.memory.buffer.Buffer;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface DataStore {

    public interface DataEntry {
        public String getJobId();
        public String getDataId();
        public Set<List<String>> getPaths();
        public DataPartition getOrCreatePartition(List<String> path);
        public Optional<DataPartition> getPartition(List<String> path);
        public void setTruncated(boolean isTruncated);
        public boolean isTruncated();
        public void setHeader(Buffer header);
        public Buffer getHeader();
        /**
         * In the in-memory implementation, releasing an entry releases every partition and then
         * empties it.
         */
        public void release();
    }

    public interface DataPartition {
        public Buffer getHeader();
        public List<String> getPath();
        public String[] getSourceIds();
        public void addPacket(String sourceId, Buffer packet);
        public Collection<Buffer> getPackets(String sourceId);
        public void release();
    }

    public DataEntry getOrCreateDataEntry(String jobId, String dataId);
    public Optional<DataEntry> getDataEntry(String jobId, String dataId);
    public void deleteDataEntry(String jobId, String dataId);
    /**
     * Removes and releases every entry of one job at once, unlike deleteDataEntry, which handles a
     * single entry.
     */
    public void deleteJobEntries(String jobId);
    public void clear();
    public int getJobCount();

}
