/*
 * Builds Elasticsearch Setting objects with custom parsing and checks: byte-size settings where a
 * bare number counts as bytes, and long settings bounded from below that fall back to another
 * setting.
 */
package io.siren.federate.core.util;

import java.util.Arrays;
import java.util.function.Function;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;

public final class SettingFactory {
  private SettingFactory() {}

  public static Setting<ByteSizeValue> byteSizeSetting(
      String key, long defaultValue, Setting.Property... properties) {
    return new Setting<>(
        key,
        Long.toString(defaultValue),
        s -> {
          // A value ending in a digit has no unit, so "b" is appended; "4096" parses as 4096 bytes
          // while "4kb" stays as is.
          if (s.matches(".*[0-9]$")) s = s + "b";
          return ByteSizeValue.parseBytesSizeValue(s, key);
        },
        v -> {
          if (v.getBytes() < 0) {
            throw new IllegalArgumentException(
                String.format("[%s] setting value must be positive", key));
          }
          // A power of two has exactly one bit set: 4096 passes, 3000 fails.
          if (Long.bitCount(v.getBytes()) != 1) {
            throw new IllegalArgumentException(
                String.format("Invalid value [%s] for setting [%s], it must be a power of 2", v, key));
          }
        },
        properties);
  }

  public static Setting<ByteSizeValue> byteSizeSetting(
      String key,
      Function<Settings, String> defaultValue,
      Setting.Validator<ByteSizeValue> validator,
      Setting.Property... properties) {
    return new Setting<>(
        new Setting.SimpleKey(key),
        defaultValue,
        s -> {
          if (s.matches(".*[0-9]$")) s = s + "b";
          return ByteSizeValue.parseBytesSizeValue(s, key);
        },
        validator,
        properties);
  }

  public static Setting<Long> longSetting(
      String key, Setting<Long> fallbackSetting, long minValue, Setting.Property... properties) {
    // When key is absent the value is taken from fallbackSetting, then checked against minValue.
    return new Setting<>(
        key,
        fallbackSetting,
        s -> parseBoundedLong(s, minValue, key, isFiltered(properties)),
        properties);
  }

  private static boolean isFiltered(Setting.Property[] properties) {
    return properties != null && Arrays.asList(properties).contains(Setting.Property.Filtered);
  }

  private static long parseBoundedLong(String s, long minValue, String key, boolean isFiltered) {
    // Non-numeric input throws NumberFormatException here, before the bound is checked.
    long value = Long.parseLong(s);
    if (value < minValue) {
      // For a Filtered setting the raw value is left out of the message; with minValue 1 and input
      // "0" an unfiltered setting reports "Failed to parse value [0] for setting [key] must be >=
      // 1".
      String err =
          "Failed to parse value"
              + (isFiltered ? "" : " [" + s + "]")
              + " for setting ["
              + key
              + "] must be >= "
              + minValue;
      throw new IllegalArgumentException(err);
    }
    return value;
  }
}
