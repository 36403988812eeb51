/*
 * Declares a typed, named column container that can be encoded, used as a vector, released and
 * reset, and that reports both its size and its memory size.
 */
package io.siren.federate.core.io.block;

import io.siren.federate.core.io.types.DataTypes;
import io.siren.federate.core.io.vector.Vector;

import java.util.List;

import org.elasticsearch.core.Releasable;

public interface Block extends Encodable, Vector<Block>, Releasable {

    DataTypes.Type getType();

    List<String> getColumnNames();

    NamedWritableBlock getNamedWriteable();


    String getName();

    int getSize();

    long getMemorySize();

    String getLabel();

    String[] getFieldNames();


    void reset();

}
