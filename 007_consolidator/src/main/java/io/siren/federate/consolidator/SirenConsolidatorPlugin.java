/*
 * Elasticsearch plugin that registers the siren-consolidator ingest processor and supplies it with
 * a node client and two size limits. The constructor reads the limits from node settings, and
 * getSettings declares them so the node accepts them. createComponents stores the client.
 * Processors read the client and limits from this shared instance each time they execute, so the
 * client must be set before the first document is processed.
 */
package io.siren.federate.consolidator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.routing.allocation.AllocationService;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.plugins.IngestPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.repositories.RepositoriesService;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.telemetry.tracing.Tracer;
import org.elasticsearch.watcher.ResourceWatcherService;
import org.elasticsearch.xcontent.NamedXContentRegistry;

public class SirenConsolidatorPlugin extends Plugin implements IngestPlugin{

    /**
     * Null until createComponents runs. Processors fetch it through getClient on every document
     * rather than keeping their own copy.
     */
    Client client;
    private static final Logger logger = LogManager.getLogger(SirenConsolidatorPlugin.class);

    /**
     * Cache size at which process flushes a cache to the index. The default is 10000 documents.
     */
    long maxCacheSize;
    /**
     * Upper bound used by merge on the length of a merged multi-value field. The default is 50.
     */
    long maxMergeSize;

    public SirenConsolidatorPlugin(Settings settings){
        // The keys and defaults here match those declared in getSettings, so an unset setting
        // gives the same value either way.
        this.maxMergeSize = settings.getAsLong("siren.consolidator.max_merge_size", 50L);
        this.maxCacheSize = settings.getAsLong("siren.consolidator.max_cache_size", 10000L);
        logger.debug("siren.consolidator.max_merge_size: " + this.maxMergeSize);
        logger.debug("siren.consolidator.max_cache_size: " + this.maxCacheSize);
    }

    public Map<String,Processor.Factory> getProcessors(Processor.Parameters parameters){
        // One factory is registered under the processor type. It passes this plugin to every
        // processor it creates, so all of them share the same client and limits.
        return Map.of(SirenConsolidatorProcessor.TYPE, new SirenConsolidatorProcessor.Factory(this));

    }

    public Client getClient(){
        return this.client;
    }

    public long getMaxCacheSize() {
        return maxCacheSize;
    }

    public long getMaxMergeSize(){
        return maxMergeSize;
    }

    /**
     * Unpacks the services bundle into the long overload, which keeps only the client.
     */
    @Override
    public Collection<?> createComponents(PluginServices services) {
        return createComponents(services.client(), services.clusterService(), services.threadPool(),
                services.resourceWatcherService(), services.scriptService(), services.xContentRegistry(),
                services.environment(), services.nodeEnvironment(), services.namedWriteableRegistry(),
                services.indexNameExpressionResolver(), services.repositoriesServiceSupplier(),
                services.telemetryProvider().getTracer(), services.allocationService());
    }

//Keeps the client for use by the processors
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService, ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry, Environment environment,
                                               NodeEnvironment nodeEnvironment, NamedWriteableRegistry namedWriteableRegistry,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               Supplier<RepositoriesService> repositoriesServiceSupplier,
                                               Tracer tracer, AllocationService allocationService){
        this.client = client;
        // Registers no components of its own with the node.
        return Collections.emptyList();
    }


    /**
     * Declaring these node-scope settings lets them be set in the node configuration. A minimum of
     * 1 rejects zero and negative values.
     */
    public List<Setting<?>> getSettings() {
        Setting<Long> mergeSize =
                Setting.longSetting("siren.consolidator.max_merge_size", 50, 1, Setting.Property.NodeScope);

        Setting<Long> cacheSize =
                Setting.longSetting("siren.consolidator.max_cache_size", 10000, 1, Setting.Property.NodeScope);

        return Arrays.asList(mergeSize, cacheSize);
    }
}
