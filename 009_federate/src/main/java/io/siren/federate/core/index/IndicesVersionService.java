package io.siren.federate.core.index;

import java.io.IOException;

import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.index.shard.IndexShard;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.indices.IndicesService;

/**
 * Gives the version of a local shard: the version of the reader its searches see, which changes
 * whenever a refresh makes new changes visible.
 */
public class IndicesVersionService {

    private final IndicesService indicesService;

    @Inject
    public IndicesVersionService(IndicesService indicesService) {
        this.indicesService = indicesService;
    }

    public long getVersion(ShardId shardId) throws IOException {
        IndexShard shard = indicesService.indexServiceSafe(shardId.getIndex()).getShard(shardId.id());
        try (Engine.Searcher searcher = shard.acquireSearcher("federate_version")) {
            return searcher.getDirectoryReader().getVersion();
        }
    }
}
