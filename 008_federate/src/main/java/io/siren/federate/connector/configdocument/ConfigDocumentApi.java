/*
 * Read side of a configuration document: its id, its properties, and the sequence number and
 * primary term, plus the inherited source and XContent behaviour.
 */
package io.siren.federate.connector.configdocument;

import io.siren.federate.connector.common.DocumentSource;
import org.elasticsearch.xcontent.ToXContentObject;

public interface ConfigDocumentApi<Document extends ConfigDocumentApi<Document, Properties>,
        Properties extends ConfigProperties<Properties>>
    extends DocumentSource<Document>, ToXContentObject {
    String getId();

    Properties getProperties();

    long getSeqNo();

    long getPrimaryTerm();
}
