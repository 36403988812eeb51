/*
 * Lets a value report the byte size of a slice of a given length and write that slice to a stream,
 * with a stripForNull option.
 */
package io.siren.federate.core.io.block;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamOutput;

public interface Encodable {

    long sizeOf(int length, boolean stripForNull);

    void writeSlice(int length, int capacity, boolean stripForNull, final StreamOutput out) throws IOException;

}
