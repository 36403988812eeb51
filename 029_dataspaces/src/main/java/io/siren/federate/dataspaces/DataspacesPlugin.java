/*
 * Plugs the siren_dataspaces query into Elasticsearch search and declares the node setting that
 * the query reads. getQueries pairs the query name with the stream constructor and the JSON
 * parser. getSettings registers the public-key setting so that the node accepts it.
 */
package io.siren.federate.dataspaces;

import io.siren.federate.dataspaces.query.SirenDataspacesQueryBuilder;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.SearchPlugin;

/**
 * Registers the dataspaces query and its settings.
 */
public class DataspacesPlugin extends Plugin implements SearchPlugin, ActionPlugin {

    /**
     * Request header that the query rewrite reads on the shard. Its value must start with the
     * prefix below, followed by a comma.
     */
    public final static String SIREN_DATASPACE_HEADER = "X-Opaque-Id";
    public final static String SIREN_DATASPACE_HEADER_PREFIX = "DS1";

    public DataspacesPlugin(final Settings settings) {

    }

    public List<QuerySpec<?>> getQueries() {
        return Collections.singletonList(
                new SearchPlugin.QuerySpec<>(
                        SirenDataspacesQueryBuilder.NAME, SirenDataspacesQueryBuilder::new, SirenDataspacesQueryBuilder::fromXContent
                )
        );
    }

    @Override
    public List<Setting<?>> getSettings() {
        return Collections.singletonList(DataspacesSettings.SIREN_JWS_PUBLIC_KEY_SETTING);
    }
}
