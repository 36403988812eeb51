/*
 * A query rewrite context that copies the parser config, client and clock of an existing context
 * and adds a data staging service, which rewrites can reach through DataStagingServiceProvider.
 */
package org.elasticsearch.action.search;

import java.lang.reflect.Field;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.index.query.QueryRewriteContext;

import io.siren.federate.core.reflection.ReflectionAccessor;
import io.siren.federate.core.staging.DataStagingService;

public class FederateQueryRewriteContext extends QueryRewriteContext implements DataStagingServiceProvider {

    private final DataStagingService dataStagingService;

    private static final Field clientField =
            ReflectionAccessor.getField(QueryRewriteContext.class, "client");

    public FederateQueryRewriteContext(final QueryRewriteContext source, final DataStagingService dataStagingService) {
        // The client is read from the superclass's private field by reflection, and the time
        // supplier asks source for every value instead of fixing one.
        super(source.getParserConfig(),
                (Client) ReflectionAccessor.getFieldValue(clientField, source),
                () -> source.nowInMillis()
        );
        this.dataStagingService = dataStagingService;
    }

    @Override
    public DataStagingService getDataStagingService() {
        return dataStagingService;
    }
}
