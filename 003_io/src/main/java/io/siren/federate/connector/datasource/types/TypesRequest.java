/*
 * Carries no data: validation always passes, and any two TypesRequest instances are equal and
 * share one constant hash, which keeps equals and hashCode consistent.
 */
package io.siren.federate.connector.datasource.types;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.support.master.MasterNodeRequest;

public class TypesRequest extends MasterNodeRequest<TypesRequest> {

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }

    @Override
    public final int hashCode() {
        return 42;
    }

    @Override
    public final boolean equals(final Object obj) {
        return obj instanceof TypesRequest;
    }
}
