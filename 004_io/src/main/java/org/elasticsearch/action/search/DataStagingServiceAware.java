/*
 * Implemented by contexts that hand out the data staging service, such as the search and rewrite
 * contexts.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.staging.DataStagingService;

@FunctionalInterface
public interface DataStagingServiceAware {
    DataStagingService getDataStagingService();
}
