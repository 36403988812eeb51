package io.siren.federate.core.planner.physical;

import java.io.IOException;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * A projected column read from a stored field. Its name in the row type may be an alias of the
 * original field name.
 */
public class AliasedField extends ProjectField {

    public AliasedField(RelDataTypeField field) {
        super(field);
    }

    public AliasedField(RelDataTypeField field, String originalFieldname) {
        super(field, originalFieldname);
    }

    AliasedField(StreamInput input) throws IOException {
        super(input);
    }
}
