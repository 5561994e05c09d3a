package com.pg.service.impl;

import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.Schedule;
import com.pg.graph.helper.ScheduleTO;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

  private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

  private MSUtilDao msUtilDao;

  @Autowired
  private RetryPolicyFactory retryPolicyFactory;


  @Override
  public boolean isBkpAllowed(int cloudId, Device device, String userName, String policyName) {
    boolean alreadyBkpStarted = false;
    DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, device.getDeviceUUID());
    logger.debug("....user backupallaowed..." + deviceBackupOverView);
    if (deviceBackupOverView != null) {
      logger.debug(userName + "....user backupallaowed..." + deviceBackupOverView.getLastBkpStatus() + "..."
          + deviceBackupOverView.getReason());
      if ("INTERRUPTED".equals(deviceBackupOverView.getLastBkpStatus())
          && ("1996").equals(deviceBackupOverView.getReason())) {
        logger.error(".....overload limit reached and deferred so wait..");
        return true;
      }
    }

    BackupBatch lastBkpBatch = getLastBackupOnly(cloudId, userName, device.getDeviceUUID());
    if (lastBkpBatch != null) {

      if ((lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
          || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.PAUSED.toString()))) {

        logger.debug("....user already in " + lastBkpBatch.getStatus() + " so not scheduling..." + userName + "...."
            + device.getDeviceType());

        return true;
      }
    }
    return alreadyBkpStarted;
  }

  @Override
  public List<EventHub> getFailedStartEventHubList(int cloudId, String deviceType) {
    return msUtilDao.getFailedStartEventHubList(cloudId, deviceType);
  }

  @Override
  public List<BackupBatch> getAllIncompleteBatch(int cloudId, String deviceType) {
    return msUtilDao.getAllIncompleteBatch(cloudId, deviceType);
  }

  @Override
  public void updateAllIncompleteBatchQueueStatus(int cloudId, String deviceType) {
    msUtilDao.updateAllIncompleteBatchQueueStatus(cloudId, deviceType);
  }

  @Override
  public BackupBatch getIncompleteBatch(int cloudId, String deviceType) {
    return msUtilDao.getIncompleteBatch(cloudId, deviceType);
  }

  @Override
  public long getNextScheduledMinute(OfficeBackupPolicy oneDriveBackupPolicy) {

    logger.debug(oneDriveBackupPolicy.getPolicyName() + "inside NEXT SCHEDULE TIME IN MINUTES:");

    List<ScheduleTO> list = getSchedulesList(oneDriveBackupPolicy.getSchedules());

    if (list != null && !list.isEmpty()) {

      NavigableSet<Date> dates = new TreeSet<>();
      getAppropriateDatesForSchedules(list, dates, 0);

      Date highestDateUpUntilNow = dates.higher(Calendar.getInstance().getTime());
      NavigableSet<Date> datesToCheckPreviousSchedule = new TreeSet<>();
      getAppropriateDatesForSchedules(list, datesToCheckPreviousSchedule, 1);

      Date currentDate = Calendar.getInstance().getTime();
      currentDate.setSeconds(0);
      Date nextScheduleDate;

      if (highestDateUpUntilNow == null) {
        nextScheduleDate = Collections.min(dates);
      } else {
        nextScheduleDate = highestDateUpUntilNow;
      }

      Calendar currentTime = Calendar.getInstance();
      currentTime.set(Calendar.SECOND, 0);
      long timeDiff = nextScheduleDate.getTime() - currentTime.getTime().getTime();

      logger.debug(oneDriveBackupPolicy.getPolicyName() + ".." + currentTime.getTime().getTime()
          + "...currenttime and scheduel time.." + nextScheduleDate.getTime() + "..diff..." + timeDiff);

      long nextScheduleMinute;
      if (timeDiff <= 0) {
        logger.debug(oneDriveBackupPolicy.getPolicyName() + "...timeDiff <= 0.." + timeDiff);
        nextScheduleMinute = 24 * 60 - TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));

      } else {
        logger.debug(oneDriveBackupPolicy.getPolicyName() + "...timeDiff > 0.." + timeDiff);
        nextScheduleMinute = TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));
      }

      if (nextScheduleMinute == 0) {
        logger.debug(oneDriveBackupPolicy.getPolicyName() + "Next schedule minute is zero");
        nextScheduleMinute = getNextScheduledMinute(oneDriveBackupPolicy);
      }

      logger.debug(oneDriveBackupPolicy.getPolicyName() + "..NEXT SCHEDULE TIME IN MINUTES:" + nextScheduleMinute);
      return nextScheduleMinute;
    } else {
      logger.debug(oneDriveBackupPolicy.getPolicyName() + "..Schedule List is null or empty after retry"
          + " so set default 12 mins");
      return 12;
    }
  }

  private static List<ScheduleTO> getSchedulesList(List<Schedule> schedulesList) {
    List<ScheduleTO> list = new ArrayList<>();
    if (!CollectionUtils.isEmpty(schedulesList)) {
      for (Schedule schedule : schedulesList) {
        ScheduleTO tempFile = new ScheduleTO();
        tempFile.setScheduleName(schedule.getScheduleName());
        tempFile.setStartTime(schedule.getTime());
        tempFile.setDayArray(schedule.getDayArray());
        tempFile.setBackupType(schedule.getBackupType());
        tempFile.setContainerName("");
        list.add(tempFile);
      }
    }

    return list;
  }

  // checkPrevSchedule 0 collects the coming occurrence of each scheduled day, 1 the past one
  private static void getAppropriateDatesForSchedules(List<ScheduleTO> list, NavigableSet<Date> dates,
      int checkPrevSchedule) {

    for (ScheduleTO scheduleTO : list) {
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
      Date date1;
      try {
        date1 = sdf.parse(scheduleTO.getStartTime());
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (!CollectionUtils.isEmpty(scheduleTO.getDayArray())) {
          for (Integer i : scheduleTO.getDayArray()) {
            Calendar calendar1 = Calendar.getInstance();
            int currentSeconds = Calendar.getInstance().getTime().getSeconds();
            if (i > dayOfWeek) {
              if (checkPrevSchedule == 0) {
                calendar1.add(Calendar.DAY_OF_MONTH, i - dayOfWeek);
                calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                calendar1.set(Calendar.MINUTE, date1.getMinutes());
                calendar1.set(Calendar.SECOND, date1.getSeconds());
                dates.add(calendar1.getTime());
              } else if (checkPrevSchedule == 1) {
                calendar1.add(Calendar.DAY_OF_MONTH, i - dayOfWeek - 7);
                calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                calendar1.set(Calendar.MINUTE, date1.getMinutes());
                calendar1.set(Calendar.SECOND, date1.getSeconds());
                dates.add(calendar1.getTime());
              }
            } else if (i < dayOfWeek) {
              if (checkPrevSchedule == 0) {
                calendar1.add(Calendar.DAY_OF_MONTH, 7 - (dayOfWeek - i));
                calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                calendar1.set(Calendar.MINUTE, date1.getMinutes());
                calendar1.set(Calendar.SECOND, date1.getSeconds());
                dates.add(calendar1.getTime());
              } else if (checkPrevSchedule == 1) {
                calendar1.add(Calendar.DAY_OF_MONTH, i - dayOfWeek);
                calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                calendar1.set(Calendar.MINUTE, date1.getMinutes());
                calendar1.set(Calendar.SECOND, date1.getSeconds());
                dates.add(calendar1.getTime());
              }
            } else if (i.intValue() == dayOfWeek) {
              calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
              calendar1.set(Calendar.MINUTE, date1.getMinutes());
              calendar1.set(Calendar.SECOND, currentSeconds);
              if (checkPrevSchedule == 0
                  && Calendar.getInstance().getTime().getTime() > calendar1.getTime().getTime()) {
                // today's time has already passed, so take next week's schedule
                calendar1.add(Calendar.DAY_OF_MONTH, 7);
              } else if (checkPrevSchedule == 1
                      && Calendar.getInstance().getTime().getTime() < calendar1.getTime().getTime()) {
                calendar1.add(Calendar.DAY_OF_MONTH, -7);
              }
              dates.add(calendar1.getTime());
            }
          }
        }
      } catch (ParseException e) {
        logger.trace("" + e);
        logger.error("Exception getting schedules " + e.getMessage());
      }
    }
  }

  public RetryPolicyFactory getRetryPolicyFactory() {
    return retryPolicyFactory;
  }

  public void setRetryPolicyFactory(RetryPolicyFactory retryPolicyFactory) {
    this.retryPolicyFactory = retryPolicyFactory;
  }

}
