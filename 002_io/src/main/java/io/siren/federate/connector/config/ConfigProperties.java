package io.siren.federate.connector.config;

import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContentObject;

import io.siren.federate.connector.search3.SecretCodec;

/**
 * Properties can be encoded with a secret, written to transport streams and rendered as XContent.
 */
public interface ConfigProperties<Properties extends ConfigProperties<Properties>> extends
        SecretCodec<Properties>,
        Writeable,
        ToXContentObject {
    String INCLUDE_PASSWORD = "include_password";
}
