package io.siren.federate.connector.config;

import org.elasticsearch.xcontent.ToXContentObject;

import io.siren.federate.connector.search3.SecretCodec;

/**
 * A stored config document: it can be encoded with a secret and rendered as an XContent object.
 */
public interface ConfigDocument<
                Document extends ConfigDocument<Document, Properties>,
                Properties extends ConfigProperties<Properties>
            > extends SecretCodec<Document>, ToXContentObject
{
    String getId();

    Properties getProperties();
}
