/*
 * Builds Elasticsearch settings for byte sizes and bounded longs, and resolves a value across two
 * Settings sources. The byte-size parsers read a bare number as bytes by appending the unit b
 * before parsing.
 */
package io.siren.federate.core.util;

import java.util.Arrays;
import java.util.function.Function;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;

public final class SettingUtils {

    private SettingUtils() {

    }

    public static Setting<ByteSizeValue> powerOfTwoByteSizeSetting(String key, long defaultValue, Setting.Property... properties) {
        return new Setting<>(key, Long.toString(defaultValue), (s) -> {
            // A value ending in a digit has no unit, so 1024 becomes 1024b, while 4kb is left
            // unchanged.
            if (s.matches(".*[0-9]$")) {
                s = s + "b";
            }

            return ByteSizeValue.parseBytesSizeValue(s, key);
        }, (value) -> {
            // Rejects negatives with a positivity message, then any value without exactly one set
            // bit: 0 and 3000 fail, 4096 passes.
            if (value.getBytes() < 0L) {
                throw new IllegalArgumentException(String.format("[%s] setting value must be positive", key));
            } else if (Long.bitCount(value.getBytes()) != 1) {
                throw new IllegalArgumentException(String.format("Invalid value [%s] for setting [%s], it must be a power of 2", value, key));
            }
        }, properties);
    }

    public static Setting<ByteSizeValue> byteSizeSetting(String key, Function<Settings, String> defaultValue,
                                                         Setting.Validator<ByteSizeValue> validator, Setting.Property... properties) {

        return new Setting<>(key, defaultValue, (s) -> {
            if (s.matches(".*[0-9]$")) {
                s = s + "b";
            }

            return ByteSizeValue.parseBytesSizeValue(s, key);
        }, validator, properties);
    }

    public static Setting<ByteSizeValue> fallbackByteSizeSetting(String key, Setting<ByteSizeValue> fallBackSetting,
                                                                 Setting.Validator<ByteSizeValue> validator, Setting.Property... properties) {

        // When key is absent, the value comes from fallBackSetting.
        return new Setting<>(key, fallBackSetting, (s) -> {
            if (s.matches(".*[0-9]$")) {
                s = s + "b";
            }

            return ByteSizeValue.parseBytesSizeValue(s, key);
        }, validator, properties);
    }

    /**
     * Precedence: the setting in primary, then the setting in secondary, then fallbackSetting read
     * from primary with secondary behind it.
     */
    public static <T> T resolveSetting(Setting<T> setting, Setting<T> fallbackSetting, Settings primary, Settings secondary) {
        if (setting.exists(primary)) return setting.get(primary);
        if (setting.exists(secondary)) return setting.get(secondary);
        return fallbackSetting.get(primary, secondary);
    }

    public static Setting<Long> minLongSetting(String key, Setting<Long> fallbackSetting, long minValue, Setting.Property... properties) {
        // Parses with Long.parseLong, so a non-numeric value throws NumberFormatException; a value
        // below minValue throws IllegalArgumentException.
        return new Setting<>(key, fallbackSetting, (s) -> parseMinLong(s, minValue, key, isFiltered(properties)), properties);
    }

    /**
     * Null properties count as not filtered.
     */
    private static boolean isFiltered(Setting.Property[] properties) {
        return properties != null && Arrays.asList(properties).contains(Setting.Property.Filtered);
    }

    private static long parseMinLong(String s, long minValue, String key, boolean isFiltered) {
        long value = Long.parseLong(s);
        if (value < minValue) {
            // For Filtered settings the raw value is left out, giving e.g. Failed to parse value
            // for setting [k] must be >= 1.
            throw new IllegalArgumentException("Failed to parse value" + (isFiltered ? "" : " [" + s + "]") + " for setting [" + key + "] must be >= " + minValue);
        } else {
            return value;
        }
    }
}
