package io.siren.federate.core.index;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.unit.ByteSizeValue;

/**
 * Settings of the Federate query cache (IndexQueryCache): whether an index uses it, and how much
 * memory and how many queries the node-level cache may hold.
 */
public final class IndexSettings2 {

    /**
     * Per index: the Federate query cache is used only when this and the index query cache are on.
     */
    public static final Setting<Boolean> PRIMARY_SETTING =
            Setting.boolSetting("index.federate.query_cache.enabled", true, Setting.Property.IndexScope);

    /**
     * Per node: the memory the query cache may use, as a size or a share of the heap.
     */
    public static final Setting<ByteSizeValue> SECONDARY_SETTING =
            Setting.memorySizeSetting("federate.query_cache.size", "5%", Setting.Property.NodeScope);

    /**
     * Per node: the number of queries the query cache may hold.
     */
    public static final Setting<Integer> TERTIARY_SETTING =
            Setting.intSetting("federate.query_cache.count", 10_000, 1, Setting.Property.NodeScope);

    private IndexSettings2() {
    }
}
