/*
 * Lets a context expose the data staging service it was built with; FederateQueryRewriteContext
 * and FederateQueryShardContext implement it.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.staging.DataStagingService;

@FunctionalInterface
public interface DataStagingServiceProvider {
    DataStagingService getDataStagingService();
}
