/*
 * Declares the connector's setting keys, defaults and Elasticsearch Setting objects, and
 * getSettings gathers the Setting objects. The index-name and key settings use a parser that
 * throws IllegalArgumentException, naming the key, when the value is empty, so an empty override
 * fails when the setting is read. Dynamic settings can change at runtime, Filtered ones are hidden
 * from settings output, and those with the Deprecated property raise deprecation warnings when
 * used.
 */
package io.siren.federate.connector.settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.core.TimeValue;

public class ConnectorSettings {
  /**
   * Default value of secretKeySetting, used when the key is not configured.
   */
  public static final String secretKeyDefault = "YWRaOWJqE7xhLnN4EYH9NH==";

  public static final String enabledKey = "siren.connector.enabled";
  public static final String usernameKey = "siren.connector.username";
  public static final String passwordKey = "siren.connector.password";
  public static final String encryptionEnabledKey = "siren.connector.encryption.enabled";
  public static final String secretKeyKey = "siren.connector.encryption.secret_key";
  public static final String datasourcesIndexKey = "siren.connector.datasources.index";
  /**
   * Still read through ingestionsIndexSetting by FederateSchedulerService to find the stored
   * ingestions.
   */
  @Deprecated(since = "33.0")
  public static final String ingestionsIndexKey = "siren.connector.ingestions.index";
  public static final String joblogsIndexKey = "siren.connector.joblogs.index";
  public static final String indicesIndexKey = "siren.connector.indices.index";
  public static final String projectMaxSizeKey = "siren.connector.query.project_max_size";
  public static final String projectPageSizeKey = "siren.connector.query.project_page_size";

  @Deprecated
  public static final String maxBucketQueriesKey = "siren.connector.query.max_bucket_queries";
  public static final String queryTimeoutKey = "siren.connector.timeout.query";
  public static final String unionAggregationsKey = "siren.connector.enable_union_aggregations";
  public static final String jdbcPoolSizeKey = "siren.connector.jdbc.connection_pool_size";
  public static final String connectionTimeoutKey = "siren.connector.timeout.connection";
  @Deprecated(since = "33.0")
  public static final String bulkSizeKey = "siren.connector.ingestion.bulk_size";
  @Deprecated(since = "33.0")
  public static final String fetchSizeKey = "siren.connector.ingestion.fetch_size";
  @Deprecated(since = "33.0")
  public static final String indexTimeoutKey = "siren.connector.ingestion.index_timeout";

  /**
   * The node attribute key for tagging JDBC connector nodes.
   */
  public static final String jdbcNodeAttributePrefix = "connector.jdbc";
  public static final int defaultProjectMaxSize = 50000;
  public static final int defaultProjectPageSize = 10000;
  public static final String datasourcesIndexName = ".siren-federate-datasources";
  @Deprecated(since = "33.0")
  public static final String ingestionsIndexName = ".siren-federate-ingestions";
  @Deprecated(since = "33.0")
  public static final int defaultBulkSize = 100;
  @Deprecated(since = "33.0")
  public static final int defaultFetchSize = 100;
  public static final String joblogsIndexName = ".siren-federate-joblogs";
  public static final String indicesIndexName = ".siren-federate-indices";
  /**
   * The wait limit IngestionJob uses for a run-ingestion request: 60 seconds.
   */
  public static final TimeValue defaultActionTimeout = TimeValue.timeValueSeconds(60);
  /**
   * The default index timeout for ingestion jobs.
   */
  @Deprecated(since = "33.0")
  public static final TimeValue defaultIndexTimeout = TimeValue.timeValueMinutes(30);
  /**
   * Named flags used as boolean setting defaults; for example, jdbcNodeAttributeSetting uses
   * defaultDisabled and enabledSetting uses defaultEnabled.
   */
  public static final boolean defaultDisabled = false;
  public static final boolean defaultEnabled = true;
  public static final boolean defaultEncryptionEnabled = true;
  /**
   * Plain integers without a unit; the code that reads these settings decides what they count.
   */
  public static final Integer defaultConnectionTimeout = 30;
  public static final Integer defaultQueryTimeout = 30;
  public static final Integer defaultMaxBucketQueries = 500;
  public static final Integer defaultJdbcPoolSize = 8;
  /**
   * The connector is on unless a node sets this key to false; it is NodeScope only, so a change
   * needs a restart.
   */
  public static final Setting<Boolean> enabledSetting = Setting.boolSetting(enabledKey, defaultEnabled, Setting.Property.NodeScope);
  /**
   * A node is tagged as a JDBC connector node only when it sets this attribute to true.
   */
  public static final Setting<Boolean> jdbcNodeAttributeSetting = Setting.boolSetting("node.attr." + jdbcNodeAttributePrefix, defaultDisabled, Setting.Property.NodeScope);
  /**
   * Dynamic, so these sizes can be updated through the cluster settings API without a restart.
   */
  public static final Setting<Integer> projectMaxSizeSetting = Setting.intSetting(projectMaxSizeKey, defaultProjectMaxSize,
      Setting.Property.NodeScope, Setting.Property.Dynamic);
  public static final Setting<Integer> projectPageSizeSetting = Setting.intSetting(projectPageSizeKey, defaultProjectPageSize,
          Setting.Property.NodeScope, Setting.Property.Dynamic);
  /**
   * Filtered, so user names and passwords are kept out of settings output.
   */
  public static final Setting<String> usernameSetting = Setting.simpleString(usernameKey, Setting.Property.NodeScope, Setting.Property.Filtered);
  public static final Setting<String> passwordSetting = Setting.simpleString(passwordKey, Setting.Property.NodeScope, Setting.Property.Filtered);
  /**
   * For example, setting this key to "" throws "siren.connector.datasources.index is required.".
   * When the key is absent, the default index name is used.
   */
  public static final Setting<String> datasourcesIndexSetting = new Setting<>(datasourcesIndexKey, datasourcesIndexName,
      v -> {
        if (v.isEmpty()) {
          throw new IllegalArgumentException(String.format("%s is required.", datasourcesIndexKey));
        }
        return v;
      }, Setting.Property.NodeScope);
  /**
   * Carries both the Java annotation and the Deprecated setting property, so using the key also
   * raises a deprecation warning.
   */
  @Deprecated(since = "33.0")
  public static final Setting<String> ingestionsIndexSetting = new Setting<>(
      ingestionsIndexKey, ingestionsIndexName,
      v -> {
        if (v.isEmpty()) {
          throw new IllegalArgumentException(String.format("%s is required.", ingestionsIndexKey));
        }
        return v;
      }, Setting.Property.NodeScope, Setting.Property.Deprecated);
  /**
   * Dynamic and deprecated: these settings can still change at runtime, and each use is flagged.
   */
  @Deprecated(since = "33.0")
  public static final Setting<Integer> bulkSizeSetting = Setting.intSetting(bulkSizeKey,
      defaultBulkSize, Setting.Property.NodeScope, Setting.Property.Dynamic, Setting.Property.Deprecated);
  @Deprecated(since = "33.0")
  public static final Setting<Integer> fetchSizeSetting = Setting.intSetting(fetchSizeKey,
      defaultFetchSize, Setting.Property.NodeScope, Setting.Property.Dynamic, Setting.Property.Deprecated);
  @Deprecated(since = "33.0")
  public static final Setting<TimeValue> indexTimeoutSetting = Setting.timeSetting(indexTimeoutKey,
      defaultIndexTimeout, Setting.Property.NodeScope, Setting.Property.Dynamic, Setting.Property.Deprecated);
  public static final Setting<String> joblogsIndexSetting = new Setting<>(joblogsIndexKey, joblogsIndexName,
      v -> {
        if (v.isEmpty()) {
          throw new IllegalArgumentException(String.format("%s is required.", joblogsIndexKey));
        }
        return v;
      }, Setting.Property.NodeScope);
  public static final Setting<String> indicesIndexSetting = new Setting<>(indicesIndexKey, indicesIndexName,
      v -> {
        if (v.isEmpty()) {
          throw new IllegalArgumentException(String.format("%s is required.", indicesIndexKey));
        }
        return v;
      }, Setting.Property.NodeScope);

  /**
   * Deprecated only by annotation. Without the Deprecated setting property, configuring it raises
   * no warning.
   */
  @Deprecated
  public static final Setting<Integer> maxBucketQueriesSetting = Setting.intSetting(maxBucketQueriesKey,
      defaultMaxBucketQueries,
      Setting.Property.NodeScope, Setting.Property.Dynamic);

  /**
   * Union aggregations are off by default and can be switched on at runtime.
   */
  public static final Setting<Boolean> unionAggregationsSetting = Setting.boolSetting(unionAggregationsKey, false,
      Setting.Property.NodeScope, Setting.Property.Dynamic);
  public static final Setting<Boolean> encryptionEnabledSetting = Setting.boolSetting(encryptionEnabledKey,
      defaultEncryptionEnabled, Setting.Property.NodeScope, Setting.Property.Filtered);
  /**
   * Filtered and never empty: an empty override throws when read, and an absent key falls back to
   * secretKeyDefault.
   */
  public static final Setting<String> secretKeySetting = new Setting<>(secretKeyKey, secretKeyDefault,
      v -> {
        if (v.isEmpty()) {
          throw new IllegalArgumentException(String.format("%s is required.", secretKeyKey));
        }
        return v;
      }, Setting.Property.NodeScope, Setting.Property.Filtered);
  /**
   * Defaults to 8 connections and is dynamic, so the pool size can change at runtime.
   */
  public static final Setting<Integer> jdbcPoolSizeSetting = Setting.intSetting(jdbcPoolSizeKey, defaultJdbcPoolSize,
      Setting.Property.NodeScope, Setting.Property.Dynamic);
  public static final Setting<Integer> connectionTimeoutSetting = Setting.intSetting(connectionTimeoutKey, defaultConnectionTimeout,
      Setting.Property.NodeScope, Setting.Property.Dynamic);
  public static final Setting<Integer> queryTimeoutSetting = Setting.intSetting(queryTimeoutKey, defaultQueryTimeout,
      Setting.Property.NodeScope, Setting.Property.Dynamic);
  /**
   * Sizes of the connector query and jobs pools and of their queues. A value of zero or less
   * leaves the pool size computed from the processors, and the queue size at its default.
   */
  public static final Integer DEFAULT_QUERY_POOL_QUEUE_SIZE = 1000;
  public static final Integer DEFAULT_JOBS_POOL_QUEUE_SIZE = 1000;
  /**
   * These pool settings have no Dynamic property, so a change takes effect only after a node
   * restart.
   */
  public static final Setting<Integer> QUERY_POOL_SIZE = Setting.intSetting("siren.connector.pool.size", -1,
      Setting.Property.NodeScope);
  public static final Setting<Integer> QUERY_POOL_QUEUE_SIZE = Setting.intSetting("siren.connector.pool.queue", -1,
      Setting.Property.NodeScope);
  public static final Setting<Integer> JOBS_POOL_SIZE = Setting.intSetting("siren.connector.jobs.pool.size", -1,
      Setting.Property.NodeScope);
  public static final Setting<Integer> JOBS_POOL_QUEUE_SIZE = Setting.intSetting("siren.connector.jobs.pool.queue", -1,
      Setting.Property.NodeScope);

  /**
   * Lists each Setting declared in this class, 24 in all. A new Setting must be added here too to
   * be part of the returned list.
   */
  public static List<Setting<?>> getSettings() {
    List<Setting<?>> settings = Arrays.asList(enabledSetting, jdbcNodeAttributeSetting, usernameSetting, passwordSetting,
        datasourcesIndexSetting, ingestionsIndexSetting, bulkSizeSetting, fetchSizeSetting, indexTimeoutSetting,
        joblogsIndexSetting, indicesIndexSetting,
        maxBucketQueriesSetting, unionAggregationsSetting, encryptionEnabledSetting, secretKeySetting,
        connectionTimeoutSetting, queryTimeoutSetting, jdbcPoolSizeSetting, projectMaxSizeSetting, projectPageSizeSetting,
        QUERY_POOL_SIZE, QUERY_POOL_QUEUE_SIZE, JOBS_POOL_SIZE, JOBS_POOL_QUEUE_SIZE
    );
    // The wrapper makes the fixed-size list read-only, so callers cannot replace its entries.
    return Collections.unmodifiableList(settings);
  }
}
