/*
 * Lifecycle methods of a tuple collector manager: configure from settings, add partition writers,
 * start, cancel and close. It also gives access to its schema, collectors, partition count and
 * bytes uploaded.
 */
package io.siren.federate.core.io.upload;

import io.siren.federate.core.io.writer.BatchWriter;

import java.io.Closeable;

import org.apache.arrow.vector.types.pojo.Schema;
import org.elasticsearch.common.settings.Settings;

public interface TupleCollectorManager extends Closeable {

    void configure(Settings settings);

    Schema getSchema();

    TupleCollector getTupleCollector();

    void addPartitions(BatchWriter[] rowsWriters);

    void addPartition(BatchWriter rowsBatchWriter);

    int getPartitionCount();

    long getBytesUploaded();

    void start();

    void cancel();

    @Override
    void close();
}
