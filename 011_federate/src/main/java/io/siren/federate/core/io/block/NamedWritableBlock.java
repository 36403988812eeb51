/*
 * A named, stream-serializable block that also gives name and type strings.
 */
package io.siren.federate.core.io.block;

import org.elasticsearch.common.io.stream.NamedWriteable;

public interface NamedWritableBlock extends NamedWriteable {
  String getName();
  String getType();
}
