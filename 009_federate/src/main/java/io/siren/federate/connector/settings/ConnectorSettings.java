/*
 * Declares the connector's Elasticsearch settings: key names, defaults, and the Setting objects
 * that parse and validate them, plus getSettings, which gathers every Setting into one
 * unmodifiable list. Settings marked Dynamic can be updated at runtime; the rest are fixed per
 * node. Settings marked Filtered are kept out of settings output. The three index-name settings
 * and the secret key share a validator that rejects an empty value.
 */
package io.siren.federate.connector.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.core.TimeValue;

public class ConnectorSettings {

    // node attribute, read through node.attr.X
    public static final String JDBC_NODE_ATTR_KEY = "connector.jdbc";

    /**
     * Default names for the three connector indices, each dot-prefixed.
     */
    public static final String TARGET_INDEX_NAME = ".siren-federate-target";
    public static final String DATASOURCES_INDEX_NAME = ".siren-federate-datasources";
    public static final String INDICES_INDEX_NAME = ".siren-federate-indices";

    /**
     * Setting keys, all under the siren.connector prefix; the Setting constants below use them as
     * their keys.
     */
    public static final String ENABLED_KEY = "siren.connector.enabled";
    public static final String USERNAME_KEY = "siren.connector.username";
    public static final String PASSWORD_KEY = "siren.connector.password";
    public static final String DATASOURCES_INDEX_KEY = "siren.connector.datasources.index";
    public static final String INDICES_INDEX_KEY = "siren.connector.indices.index";
    public static final String INDICES_TARGET_KEY = "siren.connector.indices.target";
    public static final String PATH_DRIVERS_KEY = "siren.connector.path.drivers";
    public static final String MAX_RESULT_ROWS_KEY = "siren.connector.query.max_result_rows";
    public static final String MAX_BUCKET_QUERIES_KEY = "siren.connector.query.max_bucket_queries";
    public static final String UNION_AGGREGATIONS_KEY = "siren.connector.enable_union_aggregations";

    public static final String ENCRYPTION_ENABLED_KEY = "siren.connector.encryption.enabled";
    public static final String SECRET_KEY_KEY = "siren.connector.encryption.secret_key";
    public static final String CONNECTION_TIMEOUT_KEY = "siren.connector.timeout.connection";
    public static final String QUERY_TIMEOUT_KEY = "siren.connector.timeout.query";
    public static final String POOL_SIZE_KEY = "siren.connector.pool.size";
    public static final String POOL_QUEUE_KEY = "siren.connector.pool.queue";

    public static final TimeValue DEFAULT_TIMEOUT = TimeValue.timeValueSeconds(60);
    /**
     * Default for MAX_RESULT_ROWS_SETTING, which SearchJob uses as its search size, so a search
     * returns at most 50000 hits unless overridden.
     */
    public static final int DEFAULT_MAX_RESULT_ROWS = 50000;
    public static final boolean ENABLED_DEFAULT = true;
    public static final boolean UNION_AGGREGATIONS_DEFAULT = true;
    // encryption
    public static final boolean ENCRYPTION_ENABLED_DEFAULT = true;
    public static final String DEFAULT_SECRET_KEY = "YWRaOWJqE7xhLnN4EYH9NH==";
    public static final Integer DEFAULT_CONNECTION_TIMEOUT = 30;
    public static final Integer DEFAULT_QUERY_TIMEOUT = 30;
    /**
     * Pool size and queue default to -1; their settings are node-scoped only and not dynamic.
     */
    public static final Integer DEFAULT_POOL_SIZE = -1;
    public static final Integer DEFAULT_POOL_QUEUE = -1;
    public static final Integer DEFAULT_MAX_BUCKET_QUERIES = 500;

    public static final Setting<Boolean> ENABLED_SETTING = Setting.boolSetting(
            ENABLED_KEY, ENABLED_DEFAULT, Setting.Property.NodeScope);

    /**
     * The full key is node.attr.connector.jdbc, false unless set; because it sits under node.attr
     * it is also published as a node attribute.
     */
    public static final Setting<Boolean> JDBC_NODE_ATTR_SETTING = Setting.boolSetting("node.attr." + JDBC_NODE_ATTR_KEY, false,
            Setting.Property.NodeScope);

    /**
     * Filtered keeps the username out of settings API responses; the password setting below does
     * the same.
     */
    public static final Setting<String> USERNAME_SETTING = Setting.simpleString(
            USERNAME_KEY,
            Setting.Property.NodeScope, Setting.Property.Filtered
    );

    public static final Setting<String> PASSWORD_SETTING = Setting.simpleString(
            PASSWORD_KEY,
            Setting.Property.NodeScope, Setting.Property.Filtered
    );

    /**
     * Defaults to .siren-federate-datasources. The validator passes any non-empty value through
     * unchanged and rejects an empty one with "siren.connector.datasources.index is required.".
     */
    public static final Setting<String> DATASOURCES_INDEX_SETTING = new Setting<>(
            DATASOURCES_INDEX_KEY, DATASOURCES_INDEX_NAME, v -> {
        if (v.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    "%s is required.", DATASOURCES_INDEX_KEY));
        }
        return v;
    }, Setting.Property.NodeScope);

    /**
     * Same rule as the datasources setting, applied to the indices index name.
     */
    public static final Setting<String> INDICES_INDEX_SETTING = new Setting<>(
            INDICES_INDEX_KEY, INDICES_INDEX_NAME, v -> {
        if (v.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    "%s is required.", INDICES_INDEX_KEY));
        }
        return v;
    }, Setting.Property.NodeScope);

    /**
     * Same rule again, defaulting to the target index name.
     */
    public static final Setting<String> INDICES_TARGET_SETTING = new Setting<>(
            INDICES_TARGET_KEY, TARGET_INDEX_NAME, v -> {
        if (v.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    "%s is required.", INDICES_TARGET_KEY));
        }
        return v;
    }, Setting.Property.NodeScope);

    public static final Setting<String> PATH_DRIVERS_SETTING = Setting.simpleString(
            PATH_DRIVERS_KEY,
            Setting.Property.NodeScope);

    /**
     * Dynamic, so a cluster settings update changes the size of the next SearchJob search without
     * a node restart.
     */
    public static final Setting<Integer> MAX_RESULT_ROWS_SETTING = Setting.intSetting(
            MAX_RESULT_ROWS_KEY, DEFAULT_MAX_RESULT_ROWS, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * Dynamic integer defaulting to 500; no bounds are given, so any int, including 0 or a
     * negative, parses.
     */
    public static final Setting<Integer> MAX_BUCKET_QUERIES_SETTING = Setting.intSetting(
            MAX_BUCKET_QUERIES_KEY, DEFAULT_MAX_BUCKET_QUERIES, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * Dynamic boolean, true unless set.
     */
    public static final Setting<Boolean> UNION_AGGREGATIONS_SETTING = Setting.boolSetting(UNION_AGGREGATIONS_KEY,
            UNION_AGGREGATIONS_DEFAULT, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * Filtered, so the flag is hidden from settings output; it defaults to true and is not
     * dynamic.
     */
    public static final Setting<Boolean> ENCRYPTION_ENABLED_SETTING = Setting.boolSetting(
            ENCRYPTION_ENABLED_KEY, ENCRYPTION_ENABLED_DEFAULT,
            Setting.Property.NodeScope, Setting.Property.Filtered
    );

    /**
     * Requires a non-empty value like the index settings, and is Filtered so it does not appear in
     * settings output.
     */
    public static final Setting<String> SECRET_KEY_SETTING = new Setting<>(
            SECRET_KEY_KEY, DEFAULT_SECRET_KEY, v -> {
        if (v.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    "%s is required.", SECRET_KEY_KEY));
        }
        return v;
    }, Setting.Property.NodeScope, Setting.Property.Filtered);

    /**
     * Both timeouts default to 30 and are dynamic; the value is a plain int with no unit attached
     * here.
     */
    public static final Setting<Integer> CONNECTION_TIMEOUT_SETTING = Setting.intSetting(
            CONNECTION_TIMEOUT_KEY, DEFAULT_CONNECTION_TIMEOUT, Setting.Property.NodeScope, Setting.Property.Dynamic);

    public static final Setting<Integer> QUERY_TIMEOUT_SETTING = Setting.intSetting(
            QUERY_TIMEOUT_KEY, DEFAULT_QUERY_TIMEOUT, Setting.Property.NodeScope, Setting.Property.Dynamic);

    public static final Setting<Integer> POOL_SIZE_SETTING = Setting.intSetting(
            POOL_SIZE_KEY, DEFAULT_POOL_SIZE, Setting.Property.NodeScope);

    public static final Setting<Integer> POOL_QUEUE_SETTING = Setting.intSetting(
            POOL_QUEUE_KEY, DEFAULT_POOL_QUEUE, Setting.Property.NodeScope);

    /**
     * Returns all 17 Setting constants declared above in an unmodifiable list; a new setting must
     * also be added here to be part of it.
     */
    public static List<Setting<?>> getSettings() {
        List<Setting<?>> settings = new ArrayList<>();
        settings.add(ENABLED_SETTING);
        settings.add(JDBC_NODE_ATTR_SETTING);
        settings.add(PATH_DRIVERS_SETTING);
        settings.add(USERNAME_SETTING);
        settings.add(PASSWORD_SETTING);
        settings.add(DATASOURCES_INDEX_SETTING);
        settings.add(INDICES_INDEX_SETTING);
        settings.add(INDICES_TARGET_SETTING);
        settings.add(MAX_RESULT_ROWS_SETTING);
        settings.add(MAX_BUCKET_QUERIES_SETTING);
        settings.add(UNION_AGGREGATIONS_SETTING);
        settings.add(ENCRYPTION_ENABLED_SETTING);
        settings.add(SECRET_KEY_SETTING);
        settings.add(CONNECTION_TIMEOUT_SETTING);
        settings.add(QUERY_TIMEOUT_SETTING);
        settings.add(POOL_SIZE_SETTING);
        settings.add(POOL_QUEUE_SETTING);
        return Collections.unmodifiableList(settings);
    }
}
