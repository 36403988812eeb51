/*
 * Declares the keys, default values and Elasticsearch Setting objects for the connector, and
 * getSettings returns all of them for registration. Settings marked Dynamic can be changed at
 * runtime through cluster settings, which is how SearchJob reads the current maxResultRowsSetting.
 * Filtered settings are hidden from settings output. Each string setting built with an explicit
 * validator rejects an empty value with an IllegalArgumentException naming its key.
 */
package io.siren.federate.connector.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.core.TimeValue;

public class ConnectorSettings {

    /**
     * Default value of encryptionSecretKeySetting when no key is configured.
     */
    public final static String defaultSecretKey = "YWRaOWJqE7xhLnN4EYH9NH==";

    public final static String enabledKey = "siren.connector.enabled";
    public final static String driversPathKey = "siren.connector.path.drivers";
    public final static String usernameKey = "siren.connector.username";
    public final static String passwordKey = "siren.connector.password";
    public final static String encryptionEnabledKey = "siren.connector.encryption.enabled";
    public final static String encryptionSecretKeyName = "siren.connector.encryption.secret_key";
    public final static String datasourcesIndexKey = "siren.connector.datasources.index";
    public final static String ingestionsIndexKey = "siren.connector.ingestions.index";
    public final static String joblogsIndexKey = "siren.connector.joblogs.index";
    public final static String indicesIndexKey = "siren.connector.indices.index";
    public final static String indicesTargetKey = "siren.connector.indices.target";
    public final static String maxResultRowsKey = "siren.connector.query.max_result_rows";
    public final static String maxBucketQueriesKey = "siren.connector.query.max_bucket_queries";
    public final static String queryTimeoutKey = "siren.connector.timeout.query";
    public final static String enableUnionAggregationsKey = "siren.connector.enable_union_aggregations";
    public final static String jdbcConnectionPoolSizeKey = "siren.connector.jdbc.connection_pool_size";
    public final static String connectionTimeoutKey = "siren.connector.timeout.connection";
    public final static String ingestionBulkSizeKey = "siren.connector.ingestion.bulk_size";
    public final static String ingestionFetchSizeKey = "siren.connector.ingestion.fetch_size";
    public final static String ingestionIndexTimeoutKey = "siren.connector.ingestion.index_timeout";
    public final static String poolSizeKey = "siren.connector.pool.size";
    public final static String poolQueueKey = "siren.connector.pool.queue";
    public final static String jobsPoolSizeKey = "siren.connector.jobs.pool.size";
    public final static String jobsPoolQueueKey = "siren.connector.jobs.pool.queue";
    /**
     * Not a setting key on its own; connectorJdbcNodeAttrSetting prefixes it with node.attr. to
     * form node.attr.connector.jdbc.
     */
    public final static String connectorJdbcAttrKey = "connector.jdbc";

    /**
     * Default of indicesTargetSetting.
     */
    public final static String targetIndexSuffix = ".siren-federate-target";
    public final static String datasourcesIndexName = ".siren-federate-datasources";
    public final static String ingestionsIndexName = ".siren-federate-ingestions";
    public final static int defaultBulkSize = 100;
    public final static int defaultFetchSize = 100;
    public final static String joblogsIndexName = ".siren-federate-joblogs";
    public final static String indicesIndexName = ".siren-federate-indices";

    public final static TimeValue defaultShortTimeout = TimeValue.timeValueSeconds(60);
    public final static TimeValue defaultIndexTimeout = TimeValue.timeValueMinutes(30);

    /**
     * Default cap on the hits returned per search in SearchJob.
     */
    public final static int defaultMaxResultRows = 50000;
    public final static boolean defaultEnabled = true;
    public final static boolean defaultUnionAggregationsEnabled = true;
    public final static boolean defaultEncryptionEnabled = true;
    public final static Integer defaultConnectionTimeout = 30;
    public final static Integer defaultQueryTimeout = 30;
    /**
     * Defaults of -1 for the pool size, pool queue and jobs pool queue settings; the names mark
     * them as unset.
     */
    public final static Integer unsetPoolSize = -1;
    public final static Integer unsetPoolQueue = -1;
    public final static Integer defaultMaxBucketQueries = 500;
    public final static Integer defaultJobsPoolSize = 100;
    public final static Integer unsetJobsPoolQueue = -1;
    public final static Integer defaultJdbcConnectionPoolSize = 8;

    /**
     * Node-scoped settings without Dynamic come only from node configuration and cannot be changed
     * through a cluster settings update.
     */
    public final static Setting<Boolean> enabledSetting = Setting.boolSetting(enabledKey, defaultEnabled, Setting.Property.NodeScope);
    /**
     * Defaults to false, so a node carries this attribute only when it is configured.
     */
    public final static Setting<Boolean> connectorJdbcNodeAttrSetting = Setting.boolSetting("node.attr"+"."+connectorJdbcAttrKey, false, Setting.Property.NodeScope);
    /**
     * Username and password have no validator and are Filtered, which keeps them out of exposed
     * settings output.
     */
    public final static Setting<String> usernameSetting = Setting.simpleString(usernameKey, Setting.Property.NodeScope, Setting.Property.Filtered);
    public final static Setting<String> passwordSetting = Setting.simpleString(passwordKey, Setting.Property.NodeScope, Setting.Property.Filtered);
    /**
     * The validator checks the resolved value. An explicitly empty value fails with the key name
     * followed by "is required.", while an absent key falls back to the default index name.
     */
    public final static Setting<String> datasourcesIndexSetting = new Setting<String>(datasourcesIndexKey, datasourcesIndexName, v -> {
        if (v.isEmpty()) {
            throw new IllegalArgumentException(String.format("%s is required.", datasourcesIndexKey));
        }
        return v;
    }, Setting.Property.NodeScope);
    public final static Setting<String> ingestionsIndexSetting = new Setting<String>(ingestionsIndexKey, ingestionsIndexName, v -> {
        if (v.isEmpty()) {
            throw new IllegalArgumentException(String.format("%s is required.", ingestionsIndexKey));
        }
        return v;
    }, Setting.Property.NodeScope);
    /**
     * Bulk and fetch size both default to 100 and, being Dynamic, can be updated without a
     * restart.
     */
    public final static Setting<Integer> ingestionBulkSizeSetting = Setting.intSetting(ingestionBulkSizeKey, defaultBulkSize, Setting.Property.NodeScope, Setting.Property.Dynamic);
    public final static Setting<Integer> ingestionFetchSizeSetting = Setting.intSetting(ingestionFetchSizeKey, defaultFetchSize, Setting.Property.NodeScope, Setting.Property.Dynamic);
    public final static Setting<TimeValue> ingestionIndexTimeoutSetting = Setting.timeSetting(ingestionIndexTimeoutKey, defaultIndexTimeout, Setting.Property.NodeScope, Setting.Property.Dynamic);
    public final static Setting<String> joblogsIndexSetting = new Setting<String>(joblogsIndexKey, joblogsIndexName, v -> {
        if (v.isEmpty()) {
            throw new IllegalArgumentException(String.format("%s is required.", joblogsIndexKey));
        }
        return v;
    }, Setting.Property.NodeScope);
    public final static Setting<String> indicesIndexSetting = new Setting<String>(indicesIndexKey, indicesIndexName, v -> {
        if (v.isEmpty()) {
            throw new IllegalArgumentException(String.format("%s is required.", indicesIndexKey));
        }
        return v;
    }, Setting.Property.NodeScope);
    /**
     * Defaults to the suffix string rather than to a full index name.
     */
    public final static Setting<String> indicesTargetSetting = new Setting<String>(indicesTargetKey, targetIndexSuffix, v -> {
        if (v.isEmpty()) {
            throw new IllegalArgumentException(String.format("%s is required.", indicesTargetKey));
        }
        return v;
    }, Setting.Property.NodeScope);
    public final static Setting<String> driversPathSetting = Setting.simpleString(driversPathKey, Setting.Property.NodeScope);

    /**
     * Read through ClusterSettings at each SearchJob run, so a dynamic update applies to the next
     * search.
     */
    public final static Setting<Integer> maxResultRowsSetting = Setting.intSetting(maxResultRowsKey, defaultMaxResultRows, Setting.Property.NodeScope, Setting.Property.Dynamic);
    public final static Setting<Integer> maxBucketQueriesSetting = Setting.intSetting(maxBucketQueriesKey, defaultMaxBucketQueries, Setting.Property.NodeScope, Setting.Property.Dynamic);
    public final static Setting<Boolean> enableUnionAggregationsSetting = Setting.boolSetting(enableUnionAggregationsKey, defaultUnionAggregationsEnabled, Setting.Property.NodeScope, Setting.Property.Dynamic);
    /**
     * Encryption enabled and the secret key are Filtered, which keeps them out of settings output.
     */
    public final static Setting<Boolean> encryptionEnabledSetting = Setting.boolSetting(encryptionEnabledKey, defaultEncryptionEnabled, Setting.Property.NodeScope, Setting.Property.Filtered);
    /**
     * Validated like the index names, so an empty key is rejected.
     */
    public final static Setting<String> encryptionSecretKeySetting = new Setting<String>(encryptionSecretKeyName, defaultSecretKey, v -> {
        if (v.isEmpty()) {
            throw new IllegalArgumentException(String.format("%s is required.", encryptionSecretKeyName));
        }
        return v;
    }, Setting.Property.NodeScope, Setting.Property.Filtered);
    public final static Setting<Integer> jdbcConnectionPoolSizeSetting = Setting.intSetting(jdbcConnectionPoolSizeKey, defaultJdbcConnectionPoolSize, Setting.Property.NodeScope, Setting.Property.Dynamic);
    public final static Setting<Integer> connectionTimeoutSetting = Setting.intSetting(connectionTimeoutKey, defaultConnectionTimeout, Setting.Property.NodeScope, Setting.Property.Dynamic);
    public final static Setting<Integer> queryTimeoutSetting = Setting.intSetting(queryTimeoutKey, defaultQueryTimeout, Setting.Property.NodeScope, Setting.Property.Dynamic);
    /**
     * The pool and jobs pool settings are not Dynamic, so only node configuration sets them.
     */
    public final static Setting<Integer> poolSizeSetting = Setting.intSetting(poolSizeKey, unsetPoolSize, Setting.Property.NodeScope);
    public final static Setting<Integer> poolQueueSetting = Setting.intSetting(poolQueueKey, unsetPoolQueue, Setting.Property.NodeScope);
    public final static Setting<Integer> jobsPoolSizeSetting = Setting.intSetting(jobsPoolSizeKey, defaultJobsPoolSize, Setting.Property.NodeScope);
    public final static Setting<Integer> jobsPoolQueueSetting = Setting.intSetting(jobsPoolQueueKey, unsetJobsPoolQueue, Setting.Property.NodeScope);

    /**
     * Builds a fresh list on each call that holds every Setting declared above, 25 in all. It is
     * wrapped as unmodifiable so callers cannot alter the registration list.
     */
    public static List<Setting<?>> getSettings() {
        List<Setting<?>> settings = new ArrayList<>();
        settings.add(enabledSetting);
        settings.add(connectorJdbcNodeAttrSetting);
        settings.add(driversPathSetting);
        settings.add(usernameSetting);
        settings.add(passwordSetting);
        settings.add(datasourcesIndexSetting);
        settings.add(ingestionsIndexSetting);
        settings.add(ingestionBulkSizeSetting);
        settings.add(ingestionFetchSizeSetting);
        settings.add(ingestionIndexTimeoutSetting);
        settings.add(joblogsIndexSetting);
        settings.add(indicesIndexSetting);
        settings.add(indicesTargetSetting);
        settings.add(maxResultRowsSetting);
        settings.add(maxBucketQueriesSetting);
        settings.add(enableUnionAggregationsSetting);
        settings.add(encryptionEnabledSetting);
        settings.add(encryptionSecretKeySetting);
        settings.add(connectionTimeoutSetting);
        settings.add(queryTimeoutSetting);
        settings.add(poolSizeSetting);
        settings.add(poolQueueSetting);
        settings.add(jobsPoolSizeSetting);
        settings.add(jobsPoolQueueSetting);
        settings.add(jdbcConnectionPoolSizeSetting);
        return Collections.unmodifiableList(settings);
    }
}
