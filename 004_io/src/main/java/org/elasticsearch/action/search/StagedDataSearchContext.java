/*
 * Search context whose field lookups read the staged tuples of a job's input data ids. It copies a
 * CachingSearchExecutionContext with a new query cache, and builds a FieldDataSearchLookup over a
 * TuplesFieldDataLookup tied to this context's shard hash and index.
 */
package org.elasticsearch.action.search;

import io.siren.federate.core.io.data.DataId;

import org.apache.lucene.search.QueryCache;
import org.elasticsearch.search.lookup.SearchLookup;

public class StagedDataSearchContext extends CachingSearchExecutionContext {

    private final String jobId;
    private final DataId[] inputDataIds;

    public StagedDataSearchContext(CachingSearchExecutionContext source,
             QueryCache queryCache,
             String jobId,
             DataId[] inputDataIds) {
        super(source, queryCache);
        this.jobId = jobId;
        this.inputDataIds = inputDataIds;
    }

    /**
     * Created on the first lookup() call and reused after that.
     */
    private SearchLookup searchLookup = null;

    @Override
    public SearchLookup createLookup() {
        // Each direct call builds a new lookup, which reads the tuple fields of every input data
        // id again.
        return new org.elasticsearch.search.lookup.FieldDataSearchLookup(this,
                new FieldDataLookup.TuplesFieldDataLookup(getDataStagingService(), jobId, getShardHash(), index(), inputDataIds));
    }

    public SearchLookup lookup() {
        // Built on first use so that the tuple fields are read once per context; later calls
        // return the same lookup.
        if (this.searchLookup == null) {
            this.searchLookup = createLookup();
        }
        return this.searchLookup;
    }

}
