/*
 * Declares a stream-serializable data payload whose content is exposed as a ByteView.
 */
package io.siren.federate.core.data;

import io.siren.federate.core.memory.ByteView;

import org.elasticsearch.common.io.stream.Writeable;

public abstract class DataPayload implements Writeable {

    public abstract ByteView getBuffer();
}
