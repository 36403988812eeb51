/*
 * Describes a configuration document as an id with typed properties, usable as a document source
 * and rendered as an XContent object when stored.
 */
package io.siren.federate.connector.config;

import org.elasticsearch.xcontent.ToXContentObject;

import io.siren.federate.connector.common.DocumentSource;

public interface ConfigDocument<
                Document extends ConfigDocument<Document, Properties>,
                Properties extends io.siren.federate.connector.configdocument.ConfigProperties<Properties>
            > extends DocumentSource<Document>, ToXContentObject
{
    String getId();

    Properties getProperties();
}
