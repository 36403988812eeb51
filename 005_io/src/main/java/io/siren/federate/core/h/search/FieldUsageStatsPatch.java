/*
 * Makes the field-usage bookkeeping of a shard's directory reader usable from several threads at
 * once. enableUsageConcurrency walks down through FilterDirectoryReader wrappers to the
 * FieldUsageTrackingDirectoryReader. It then reads that reader's notifier and the notifier's
 * usages map through reflection, and swaps the map for a ConcurrentHashMap copy. The two Field
 * handles are resolved once, when the class loads, and every call shares them.
 */
package io.siren.federate.core.h.search;

import io.siren.federate.core.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FilterDirectoryReader;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.search.stats.ShardFieldUsageTracker;
import org.elasticsearch.search.internal.FieldUsageTrackingDirectoryReader;

/**
 * @see <a href="https://github.com/elastic/elasticsearch/issues/78899">original issue</a>
 */
public class FieldUsageStatsPatch {

    private static final Field notifierField;
    private static final Field usagesField;

    private FieldUsageStatsPatch() {
    }

    static {
        notifierField = ReflectionUtil.findField(FieldUsageTrackingDirectoryReader.class,
                "notifier");
        usagesField = ReflectionUtil.findField(ShardFieldUsageTracker.FieldUsageStatsTrackingSession.class, "usages");
    }

    private static FilterDirectoryReader unwrapToFilterReader(DirectoryReader reader) {
        boolean unwrappingPossible = reader instanceof FilterDirectoryReader;
        if (!unwrappingPossible) {
            throw new ElasticsearchException(
                    "Unable to hack around issue https://github.com/elastic/elasticsearch/issues/78899");
        }

        return (FilterDirectoryReader) reader;
    }

    /**
     * Synchronized on the class so two callers cannot both read the old map and each install their
     * own copy. A repeated call does nothing further, because the map is already a
     * ConcurrentHashMap.
     */
    public static synchronized void enableUsageConcurrency(DirectoryReader reader) {
        // Each pass peels one wrapper via getDelegate. A reader in the chain that is neither the
        // tracking reader nor a FilterDirectoryReader makes unwrapToFilterReader throw.
        while (!(reader instanceof FieldUsageTrackingDirectoryReader)) {
            reader = unwrapToFilterReader(reader)
                    .getDelegate();
        }

        try {
            FieldUsageTrackingDirectoryReader trackingReader = (FieldUsageTrackingDirectoryReader) reader;
            FieldUsageTrackingDirectoryReader.FieldUsageNotifier notifier = (FieldUsageTrackingDirectoryReader.FieldUsageNotifier) ReflectionUtil.getFieldValue(
                    notifierField, trackingReader);
            Map<?, ?> usages = (Map<?, ?>) ReflectionUtil.getFieldValue(
                    usagesField, notifier);

            if (!(usages instanceof ConcurrentHashMap)) {
                // The copy keeps the entries recorded so far, so usage counted before the swap is
                // kept.
                final Map<?, ?> usagesConc = new ConcurrentHashMap<>(
                        usages);
                ReflectionUtil.setFieldValue(usagesField, notifier,
                        usagesConc);
            }
        } catch (Throwable t) {
            // Any failure in the reflective steps or casts surfaces as ElasticsearchException with
            // the cause attached.
            throw new ElasticsearchException(
                    "Unable to hack around issue https://github.com/elastic/elasticsearch/issues/78899",
                    t);
        }
    }

}
