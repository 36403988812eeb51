/*
 * Contract for collector managers: they are configured from settings, take row-id sequences,
 * expose schema, packet size and collector count, create collectors, and are started, stopped and
 * closed.
 */
package io.siren.federate.core.tuple.manager;

import io.siren.federate.core.tuple.TupleSchema;
import io.siren.federate.core.tuple.LongSequence;

import java.io.Closeable;

import org.elasticsearch.common.settings.Settings;

public interface TupleCollectorManagerBase extends Closeable {

    void configure(Settings settings);

    TupleSchema getTupleSchema();

    TupleCollector createCollector();

    void setSequences(LongSequence... rowIds);

    int getPacketSize();

    long getCollectorCount();

    void start();

    void stop();

    @Override
    void close();
}
