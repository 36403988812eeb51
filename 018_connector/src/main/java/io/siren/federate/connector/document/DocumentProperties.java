package io.siren.federate.connector.document;

import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContentObject;

import io.siren.federate.connector.util.Encryptable;

/**
 * Base document properties type.
 *
 */
public interface DocumentProperties<Properties extends DocumentProperties<Properties>>
		extends Encryptable<Properties>, Writeable, ToXContentObject {

}
