/*
 * Base for requests that store a configuration, adding a source body to the inherited id and
 * optional version.
 */
package io.siren.federate.connector.index;

import io.siren.federate.connector.action.config.AbstractConfigRequest;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.xcontent.XContentType;

/**
 * A request to index a connector.
 *
 */
public abstract class IndexConfigRequest<Request extends IndexConfigRequest<Request>> extends AbstractConfigRequest<Request> {

    /**
     * Constructor only for internal transport purposes.
     */
    protected IndexConfigRequest() {
    }

    protected IndexConfigRequest(StreamInput in) throws IOException {
        super(in);
    }

    protected IndexConfigRequest(String id, BytesReference source, XContentType xContentType, @Nullable Long version) {
        super(id, version);
        // setSource is called from this constructor, before the subclass's field initializers and
        // constructor body run. An override must therefore not depend on subclass state, and a
        // subclass field initializer would overwrite what it stored.
        setSource(source, xContentType);
    }

    /**
     * Sets the source for the index.
     */
    public abstract Request setSource(BytesReference source, XContentType xContentType);
}
