/*
 * Defines the dynamic, node-scoped timeout for internal federate actions, 30 seconds by default,
 * and resolves its current value.
 */
package io.siren.federate.core.action;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;

public class InternalActionSettings {

  public static final TimeValue DEFAULT_TIMEOUT = TimeValue.timeValueSeconds(30L);

  public static final String TIMEOUT_SETTING_KEY = "federate.internal.actions.timeout";
  /**
   * positiveTimeSetting rejects zero or negative durations when the setting is parsed.
   */
  public static final Setting<TimeValue> TIMEOUT_SETTING = Setting.positiveTimeSetting(TIMEOUT_SETTING_KEY, DEFAULT_TIMEOUT,
          Setting.Property.NodeScope, Setting.Property.Dynamic);

  public static TimeValue resolveTimeout(Settings settings, Settings defaultSettings) {
    return TIMEOUT_SETTING.get(settings, defaultSettings);
  }

  /**
   * Cluster metadata settings go in as the primary source and the node's own settings as the
   * fallback. A value set in cluster metadata therefore wins over node configuration, and the
   * 30-second default applies only if neither sets it.
   */
  public static TimeValue resolveTimeout(ClusterService clusterService) {
    var defaultSettings = clusterService.state().metadata().settings();
    var settings = clusterService.getSettings();

    return TIMEOUT_SETTING.get(defaultSettings, settings);
  }

}
