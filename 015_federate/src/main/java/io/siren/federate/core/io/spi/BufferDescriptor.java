/*
 * Describes a releasable, vector-writable buffer: its schema config, field names, data type, name,
 * value count, capacity and description, plus a reset operation.
 */
package io.siren.federate.core.io.spi;

import io.siren.federate.core.io.schema.Schema;
import io.siren.federate.core.io.vector.VectorWritable;

import java.util.List;

import org.elasticsearch.core.Releasable;

public interface BufferDescriptor extends BufferBase, VectorWritable<BufferDescriptor>, Releasable {

    Schema.BufferConfig getConfig();
    List<String> getFieldNames();
    String[] getFieldNamesArray();
    DataId getType();
    String getName();
    int getValueCount();
    long getCapacity();
    String getDescription();

    void reset();
}
