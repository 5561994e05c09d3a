package com.pg.timer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.service.MSService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ODBAutoScheduleJob extends QuartzJobBean implements Job {
  private MSService msService;

  public void setMsService(MSService msService) {
    this.msService = msService;
  }

  private static Logger logger = LogManager.getLogger(ODBAutoScheduleJob.class);

  private static List<OfficeBackupPolicy> officeBackupPolicyList = null;

  // one timer for all runs of the job: Quartz makes a new instance for each run
  private static TimerTask policyTimerTask = null;

  private static Timer policyTimer = null;

  CompletionService<String> userPool = null;
  
  private static String OD_POLICY_TYPE = "ODB";
  
  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

    try {
      List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
      // Another instance on the same trigger is still executing, so this one leaves without doing
      // anything.
      if (null != jobs && !jobs.isEmpty()) {
        for (JobExecutionContext job : jobs) {
          if (job.getTrigger().equals(context.getTrigger())) {
            if (!job.getJobInstance().equals(this)) {
              logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
              return;
            }
          }
        }
      }
    } catch (SchedulerException e) {
      logger.debug("" + e);
      logger.error("" + e.getCause());
    }
    logger.debug("....msDownload job started...");

    ExecutorService executor = null;
    
    try {
      // the schedule task of an earlier run goes on
      if (policyTimerTask != null) {
        // policyTimerTask is never set back to null, so once the chain has started every later
        // trigger ends here.
        return;
      }
      int cloudId=1;
          Cloud cloud = msService.getCloud(cloudId);
          boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);
          if(isOneDriveForBusinessBackupEnabled) {
            if (cloud != null) {
              logger.debug("......cloud val...." + cloud.getCloudName());
            }
            boolean licenseActive = vaildatedLicensceStatus(cloud);
            if (!licenseActive) {
              logger.debug("....license inactive no crawl....");
              // Holds this Quartz thread for 20 minutes. With concurrent execution disallowed, the
              // next run of this job waits until it returns.
              Thread.sleep(20 * 60 * 1000);
              return;
            }
            // One thread, so at most one policy pass runs at a time.
            executor = Executors.newFixedThreadPool(1);
            CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
            
            ExecutorService userExecutor = Executors.newCachedThreadPool();
            userPool = new ExecutorCompletionService<String>(userExecutor);
            officeBackupPolicyList = new ArrayList<>();
            logger.debug("... get officeBackupPolicyList list ... "+officeBackupPolicyList.size() );
            checkThreadStatusAndStartScheduleForPolicy(cloud, executor, pool);
            
          //Read Policy and Users if any users ready for backup share them with threads for creating queue [upload purpose]
          for (int i = 0; i < 1; i++) {
            logger.debug("Creating thread for first time policy >>>>>>>>> i value::"+i);
            // Seeds the chain: without this first submit the timer task would wait on take()
            // forever.
            initiatePolicySchedules(cloud, executor, pool, true);
          }
        }else {
          logger.debug("...odb not enabled.... so sleep for 20 mins...");
          Thread.sleep(20 * 60 * 1000);
        }
     logger.debug(" exit upload part.........." + isOneDriveForBusinessBackupEnabled);
      } catch (Exception e) {
         logger.error(" exception in backup upload job......." + e.getMessage());
         logger.trace("exception in backup upload job ......." + e);
      }
     logger.debug("....msDownload job ended...");
    }

  private boolean vaildatedLicensceStatus(Cloud cloud) {
    // Active only while the validity time, in epoch milliseconds, is not past and the status is
    // exactly "ACTIVE".
    if (cloud.getValidityPeriod() >= System.currentTimeMillis() && cloud.getStatusCode().equals("ACTIVE")) {
      return true;
    } else {
      return false;
    }
  }
  
  private boolean isOneDriveForBusinessBackupEnabled(Cloud cl) {
    boolean isOneDriveForBusinessBackupEnabled = false;
    List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
    list.removeAll(Collections.singleton(null));
    if (!CollectionUtils.isEmpty(list)) {
      for (CloudCustomisableDetails cloudPluginDetails : list) {
        if (cloudPluginDetails != null) {
          // The entry's presence alone enables backup; the name is matched ignoring case and no
          // value is read.
          if (!StringUtils.isEmpty(cloudPluginDetails.getName()) && "OneDrive Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
            isOneDriveForBusinessBackupEnabled = true;
            break;
          }
        }
      }
    }
    return isOneDriveForBusinessBackupEnabled;
  }


  
  private void initiatePolicySchedules(final Cloud cloud, ExecutorService executor,
      final CompletionService<String> pool, boolean firstTime) {
    logger.debug("starting policy schedules ............... :");
    Runnable schedulePolicyJob = () -> {
      schdeuleUsersForPolicy(cloud, executor, pool, firstTime);
    };
    pool.submit(schedulePolicyJob, "");

  }

  private void checkThreadStatusAndStartScheduleForPolicy(final Cloud cloud, final ExecutorService executor,
      final CompletionService<String> pool) {
    if (policyTimer == null) {
      policyTimer = new Timer();
    }
    if (policyTimerTask == null) {
      policyTimerTask = new TimerTask() {

          public void run() {
            try {
              logger.error("Check the task is completed schedule policy >>>>>>>>");
              // take() blocks the timer thread until the running pass ends. So passes run one
              // after another, never overlapping, and a new one is submitted only when the last is
              // done.
              Future<String> future = pool.take();
              if (future.isDone()) {
                logger.debug(
                    "Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>" + future.get());
                initiatePolicySchedules(cloud, executor, pool, false);
              }
            } catch (Exception e) {
              logger.error("Error in checkThreadStatusAndStartScheduleForPolicy", e);
              logger.trace("" + e);

            }
          }
      };
      logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");
      // First check after 100 ms, then 1000 ms after each check returns. Since each check waits
      // for a whole pass, the pause between passes is about one second.
      policyTimer.schedule(policyTimerTask, 100, 1000);
    }

  }

  private void schdeuleUsersForPolicy(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
      boolean firstTime) {
    try {
      int cloudId = cloud.getCloudId();
      List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPoliciesForBluKrypt(cloudId, OD_POLICY_TYPE);
      List<User> usersList = new ArrayList<>();
      
      Map<String, OfficeBackupPolicy> map = new HashedMap();
      
      List<OfficeBackupPolicy> eligiblePolicy = new ArrayList<OfficeBackupPolicy>();
      for(OfficeBackupPolicy officeBackupPolicy:policyList) {
        
        if(!officeBackupPolicy.isActive()) {
          continue;
        }

        long nextSchedule = msService.getNextScheduledMinute(officeBackupPolicy);
        // A policy counts as due when this returns 1 or less, so 0 or negative values also
        // qualify.
        if(nextSchedule <=1) {
          eligiblePolicy.add(officeBackupPolicy);
        }
      }
      for (OfficeBackupPolicy officeBackupPolicy : eligiblePolicy) {
        List<User> allUsersForOfficeBackupPolicy = msService.getAllUsersForOfficeBackupPolicy(cloud.getCloudId(), officeBackupPolicy.getPolicyName(), OD_POLICY_TYPE);
        usersList.addAll(allUsersForOfficeBackupPolicy);

        for(User user:allUsersForOfficeBackupPolicy) {
          // A user in several due policies is mapped to the last of them in list order.
          map.put(user.getUserName(),officeBackupPolicy);
        }
      }
      //remove any null entries to avoid empty entries when iterating for thread pass
      usersList.removeAll(Collections.singleton(null));
      try {
        // Every pass lasts at least one minute. An interrupt only ends the wait early.
        Thread.sleep(60000);
      } catch (InterruptedException e1) {
      }
      logger.debug(".... before odb backup..................." + usersList.size());
      try{
      // One start time is shared by every batch queued in this pass.
      long batchStartTime=System.currentTimeMillis();  
      List<User> finalList = new ArrayList<>();
      for (User user : usersList) {
        if(!user.isOnedriveBkpEnabled()) {
          continue;
        }
        String userName = user.getUserName();
        Device device = msService.getODDeviceForUserName(cloud.getCloudId(), userName);
        boolean userEligible = true;
        if (device == null || device.isBlocked() || device.isDeleted()) {
          userEligible = false;
        }else {
            BackupBatch lastBkpBatch = msService.getLastBackupOnly(cloud.getCloudId(), userName, device.getDeviceUUID());
            // Users whose last batch is still STARTED, PAUSED, QUEUED or SCANNING get no new
            // batch. The status is compared ignoring case.
            if (lastBkpBatch != null && (lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
                || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.PAUSED.toString())
                || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())
                || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString()))) {
              logger.debug("....user already in " + lastBkpBatch.getStatus() + " so not scheduling..." + userName + "...." + device.getDeviceType());
              userEligible = false;
            }
      }
        if(userEligible) {
          finalList.add(user);
        }
      }
      logger.debug("....policy and users....." + finalList.size());
      if(!CollectionUtils.isEmpty(finalList)) {
        ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder().setNameFormat("ODBQueueThread-$$%d$$");
        // One count per user. createQueueForUser counts down in finally, so await() returns even
        // when a user has no device or queueing throws.
        final CountDownLatch latch = new CountDownLatch(finalList.size());
        // Up to 10 users are queued in parallel. The pool is new for each pass and shut down once
        // all users are done.
        ExecutorService executorService = Executors.newFixedThreadPool(10, threadFactoryBuilder.build());
        for (User user : finalList) {
          Runnable uploadJob = () -> {
            createQueueForUser(cloud, map.get(user.getUserName()), batchStartTime, cloudId, user, latch);
          };
          executorService.submit(uploadJob);
        }
        try {
          latch.await();
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }
        executorService.shutdown();
      }
      }catch (Exception e1) {
        e1.printStackTrace();
        logger.error("..error trying to parse user sp..." + e1.getMessage());
        }
      logger.debug(".... completed usersList....................");
      } catch (Exception e1) {
      e1.printStackTrace();
      logger.error("exception inside SPAutoScheduleJob .... " + e1.getMessage());
      logger.trace("exception inside SPAutoScheduleJob ...." + e1);
    }
    logger.error("completed users for schedule wait for next retry>>>>");

  }



  private void createQueueForUser(Cloud cloud, OfficeBackupPolicy officeBackupPolicy, long batchStartTime, int cloudId,
      User user, CountDownLatch latch) {
    String userName = user.getUserName();
    try {
      Device device = msService.getODDeviceForUserName(cloudId, userName);
      // The device is read again here, so a device blocked or deleted after the eligibility check
      // is skipped.
      if (device == null || device.isBlocked() || device.isDeleted()) {
        logger.debug("... no o device or device blocked for user.. " + userName);
        return;
      }
      boolean isFullBkp = msService.isFullBkpStarted(cloud, device, userName);
      msService.createQueuedBatch(cloud, officeBackupPolicy, batchStartTime, user, isFullBkp, device);
    } finally {
      latch.countDown();
    }

  }
}
