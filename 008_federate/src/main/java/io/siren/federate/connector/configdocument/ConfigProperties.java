/*
 * Properties of a configuration document, serialisable over the transport layer and as XContent;
 * declares the include_password rendering parameter name.
 */
package io.siren.federate.connector.configdocument;

import io.siren.federate.connector.common.DocumentSource;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContentObject;

public interface ConfigProperties<Properties extends ConfigProperties<Properties>>
    extends DocumentSource<Properties>, Writeable, ToXContentObject {
  String INCLUDE_PASSWORD_PARAM = "include_password";
}
