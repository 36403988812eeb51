/*
 * Base for Lucene queries fed by input data, naming that data by its DataId's identifier.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.data.DataId;

import org.apache.lucene.search.Query;

public abstract class InputDataQuery extends Query {
    abstract protected DataId  getInputDataId();
    public String getInputDataName() {
        return getInputDataId().getIdentifier();
    }
}
