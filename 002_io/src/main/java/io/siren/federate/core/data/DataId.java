/*
 * Defines a stream-serializable identifier for a piece of data, along with static helpers that
 * read and write identifiers of any concrete type. Each identifier is written as its concrete
 * class name followed by its own writeTo output. Reading looks that name up by reflection and
 * calls the class's StreamInput constructor. For this reason the read helpers must be used in the
 * same order as the matching write helpers. Arrays are written with a variable-length count first,
 * and nullable values with a presence boolean first.
 */
package io.siren.federate.core.data;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;

/**
 * Identifies a piece of data.
 */
public interface DataId extends Writeable {

    String getIdentifier();

    String getTypeName();

    // Serialization and deserialization helpers

    static void writeDataId(StreamOutput out, DataId dataId) throws IOException {
        // Store the data id class name in order to be able to deserialize it properly later on
        out.writeString(dataId.getClass().getName());
        // Serialize the data id object itself into the stream
        dataId.writeTo(out);
    }

    /**
     * The element count is written first so that readDataIds knows how many class-name-plus-body
     * entries follow.
     */
    static void writeDataIds(StreamOutput out, DataId[] dataIds) throws IOException {
        out.writeVInt(dataIds.length);
        for (DataId dataId : dataIds) {
            writeDataId(out, dataId);
        }
    }

    /**
     * A false flag alone stands for null, and a true flag is followed by a full id as written by
     * writeDataId.
     */
    static void writeNullableDataId(StreamOutput out, @Nullable DataId dataId) throws IOException {
        if (dataId == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            writeDataId(out, dataId);
        }
    }

    static void writeNullableDataIds(StreamOutput out, @Nullable DataId[] dataIds) throws IOException {
        if (dataIds == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            writeDataIds(out, dataIds);
        }
    }

    /**
     * Reading only works for a class that can be loaded here, implements DataId and has a public
     * constructor taking a StreamInput, which must consume exactly what its writeTo wrote.
     */
    static DataId readDataId(StreamInput in) throws IOException {
        // First extract the data id class name
        String className = in.readString();
        // Any failure is wrapped in ElasticsearchException, whether the class cannot be found, is
        // not a DataId, lacks the StreamInput constructor or throws from it.
        try {
            // Create a new instance of this class
            return Class.forName(className).asSubclass(DataId.class).getConstructor(StreamInput.class).newInstance(in);
        } catch (Exception e) {
            throw new ElasticsearchException("Cannot deserialize DataId object", e);
        }
    }

    static DataId[] readDataIds(StreamInput in) throws IOException {
        int size = in.readVInt();
        // A zero count returns a new empty array and reads nothing more from the stream.
        if (size == 0) {
            return new DataId[] {};
        }
        DataId[] ret = new DataId[size];
        for (int i = 0; i < size; i++) {
            ret[i] = readDataId(in);
        }
        return ret;
    }

    @Nullable
    static DataId readNullableDataId(StreamInput in) throws IOException {
        // This reads the presence flag written by writeNullableDataId, and an id follows only when
        // it is true.
        boolean exists = in.readBoolean();
        if (exists) {
            return readDataId(in);
        } else {
            return null;
        }
    }

    @Nullable
    static DataId[] readNullableDataIds(StreamInput in) throws IOException {
        boolean exists = in.readBoolean();
        if (exists) {
            return readDataIds(in);
        } else {
            return null;
        }
    }
}
