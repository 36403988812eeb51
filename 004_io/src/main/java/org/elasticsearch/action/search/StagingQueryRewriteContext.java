/*
 * Copies a QueryRewriteContext's parser config, client and clock, and adds the data staging
 * service. The client is private in the parent, so it is read from the source through reflection
 * before the super call.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.util.Reflect;

import java.lang.reflect.Field;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.index.query.QueryRewriteContext;

public class StagingQueryRewriteContext extends QueryRewriteContext implements DataStagingServiceAware {
    private final DataStagingService dataStagingService;

    private static final Field CLIENT_FIELD = Reflect.getField(QueryRewriteContext.class, "client");

    public StagingQueryRewriteContext(QueryRewriteContext source, DataStagingService dataStagingService) {
        // source::nowInMillis defers to the source's clock, so time reads here match the source
        // context.
        super(source.getParserConfig(),
                (Client) Reflect.getFieldValue(CLIENT_FIELD, source),
                source::nowInMillis);
        this.dataStagingService = dataStagingService;
    }

    @Override
    public DataStagingService getDataStagingService() {
        return dataStagingService;
    }
}
