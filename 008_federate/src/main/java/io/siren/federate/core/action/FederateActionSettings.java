package io.siren.federate.core.action;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;

public class FederateActionSettings {
    public static final TimeValue defaultTimeout = TimeValue.timeValueSeconds(30);

    public static final String timeoutSettingKey = "federate.internal.actions.timeout";

    /**
     * Dynamic node-scoped setting. It must be positive and defaults to 30 seconds.
     */
    public static final Setting<TimeValue> timeoutSetting = Setting.positiveTimeSetting(timeoutSettingKey, defaultTimeout, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * Get the timeout as defined in the given settings
     */
    public static TimeValue getTimeout(Settings primary, Settings secondary) {
        // The primary settings win. The secondary settings are used only when the key is absent,
        // and then the 30 second default.
        return timeoutSetting.get(primary, secondary);
    }

    /**
     * Get the actions timeout from the cluster state settings, falling back to the node settings.
     */
    public static TimeValue getTimeout(ClusterService clusterService) {
        // Cluster-level settings from the cluster state override node settings, so dynamic updates
        // apply to the next call.
        Settings dynamicSettings = clusterService.state().metadata().settings();
        Settings nodeSettings = clusterService.getSettings();
        return FederateActionSettings.getTimeout(dynamicSettings, nodeSettings);
    }
}
