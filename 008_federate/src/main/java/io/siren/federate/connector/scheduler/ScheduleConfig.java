package io.siren.federate.connector.scheduler;

import java.text.ParseException;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;

public interface ScheduleConfig {
  /**
   * The key for the schedule setting.
   */
  String scheduleSetting = "schedule";

  /**
   * The key for the flag to enable or disable the scheduler.
   */
  String enableSchedulerSetting = "enable_scheduler";

  /**
   * Validate the schedule.
   *
   * @param errorMessage The {@link Consumer} to get error message if validation fails
   * @return true if validation succeeds
   */
  default boolean validate(Consumer<String> errorMessage) {

    try {
      var schedule = this.getSchedule();

      // A blank schedule means no schedule and counts as valid.
      if (StringUtils.isBlank(schedule)) {
        return true;
      }
      CronExpression.validateExpression(schedule);
      return true;
    } catch (IllegalArgumentException | ParseException e) {
      // errorMessage may be null when only the boolean result is wanted.
      if (errorMessage != null) {
        errorMessage.accept(e.getMessage());
      }

      return false;
    }
  }

  String getSchedule();

  Boolean isEnabled();

  /**
   * Returns an empty string unless the flag is exactly TRUE, so a null flag counts as disabled.
   * scheduleJob treats the blank result as "unschedule".
   */
  default String getActiveSchedule() {
    if (Boolean.TRUE.equals(this.isEnabled())) {
      return this.getSchedule();
    }

    return "";
  }

}
