/*
 * Registers the field-caps action as one shared instance under its transport name, with responses
 * rebuilt through a's StreamInput constructor.
 */
package io.siren.federate.connector.field.mapping;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.fieldcaps.a;

public class FieldCapsAction extends ActionType<a> {

    public static final String NAME = "indices:data/read/federate/connector/field_caps";
    public static final FieldCapsAction INSTANCE = new FieldCapsAction();

    private FieldCapsAction() {
        super(NAME, a::new);
    }
}
