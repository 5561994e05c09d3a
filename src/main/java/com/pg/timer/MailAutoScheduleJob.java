/*
 * Runs as a Quartz job that keeps Exchange mail backups queued for users whose active policy is
 * due. The first run that finds cloud 1 licensed and Exchange-enabled sets up a static timer and a
 * one-thread completion service; later runs return early while that timer task exists. Each policy
 * pass finds due policies, keeps users with a usable mail device and no batch in progress, and
 * queues a batch for each on a ten-thread pool. The timer waits for a pass to finish and then
 * submits the next, so passes run one after another without end.
 */
package com.pg.timer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
public class MailAutoScheduleJob extends QuartzJobBean implements Job {

    /**
     * Service for cloud, policy, user, device and batch lookups and for creating queued batches;
     * it is set through the setter below before the job runs.
     */
    private MSService msService;

    public void setMsService(MSService msService) {

	this.msService = msService;

    }

    private static Logger logger = LogManager.getLogger(MailAutoScheduleJob.class);

    // one timer for all runs of the job: Quartz makes a new instance for each run
    private static TimerTask policyTimerTask = null;

    /**
     * Created on first need and shared by all job instances; java.util.Timer runs its tasks on one
     * thread, so a blocked run delays the next one.
     */
    private static Timer policyTimer = null;

    public static final String DD_MMM_YYYY_HH_MM_SS = "dd-MMM-yyyy HH:mm:ss";

    /**
     * Policy type passed to both the policy lookup and the per-policy user lookup.
     */
    private static String EX_POLICY_TYPE = "Exchange";

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

	// for preventing instances of same job to run
	try {
	    // The list includes this run, so only a match on the same trigger with a different job
	    // instance counts as another run.
	    List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
	    if (jobs != null && !jobs.isEmpty()) {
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
	    // A failed check is only logged, and the run goes on as if no other instance were active.
	    logger.debug("" + e);
	    logger.error("" + e.getCause());
	}

	logger.debug("....MailAutoScheduleJob job started...");

	ExecutorService executor = null;
	try {
	    // the schedule task of an earlier run goes on
	    if (policyTimerTask != null) {
		// Once a timer task is set, this run and every later one returns here, because the timer
		// keeps submitting passes.
		return;
	    }
	    // Only cloud 1 is handled.
	    int cloudId = 1;
	    Cloud cloud = msService.getCloud(cloudId);
	    boolean isMailEnabled = isExchangeBackupEnabled(cloud);
	    if (isMailEnabled) {
		if (cloud != null) {
		    logger.debug("......cloud val...." + cloud.getCloudName());
		}

		/*
		 * Check validity of cloud every time it polls
		 */

		boolean licenseActive = vaildatedLicensceStatus(cloud);

		// if cloud status is non active do not proceed with the further crawling
		if (!licenseActive) {
		    logger.debug("....license inactive no crawl....");
		    // Holds this Quartz thread for 20 minutes (1,200,000 ms); with
		    // @DisallowConcurrentExecution no other run of this job starts meanwhile.
		    Thread.sleep(1_200_000);
		    return;
		}
		long threadSize = msService.getThreadSize(cloud.getCloudId(), cloud.getCloudName());
		if (threadSize == 0) {
		    threadSize = PCHelperConstant.getThreadLimit();
		}

		// One thread, so only one policy pass runs at a time.
		executor = Executors.newFixedThreadPool(1);

		CompletionService<String> pool = new ExecutorCompletionService<>(executor);
		// The timer starts before the first pass is submitted; its pool.take() blocks until that
		// pass finishes.
		this.checkThreadStatusAndStartScheduleForPolicy(cloud, executor, pool);

		// Runs once and submits the first pass, marked firstTime true.
		for (int i = 0; i < 1; i++) {
		    logger.debug("Creating thread for first time policy >>>>>>>>> i value::" + i);
		    this.initiatePolicySchedules(cloud, executor, pool, true);
		}
	    } else {
		logger.debug("...mail not enabled.... so sleep for 20 mins...");
		Thread.sleep(1_200_000);
	    }
	    logger.debug(" exit upload part.........." + isMailEnabled);
	} catch (Exception e) {

	    e.printStackTrace();
	    logger.error(" exception in MailAutoScheduleJob......." + e.getMessage());
	    logger.trace("exception in MailAutoScheduleJob ......." + e);

	}
	logger.debug("....MailAutoScheduleJob job ended...");
    }

    private boolean vaildatedLicensceStatus(Cloud cloud) {

	// Both conditions must hold: for example, an "ACTIVE" cloud whose validity period ended
	// yesterday returns false. The status match is case-sensitive.
	if (cloud.getValidityPeriod() >= System.currentTimeMillis()) {
	    if (cloud.getStatusCode().equals("ACTIVE")) {
		return true;
	    }
	}
	return false;
    }

    private boolean isExchangeBackupEnabled(Cloud cloud) {
	boolean isExchangeBackupEnabled = false;

	List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
	// Removes null entries in place from the list the cloud returns, before the name scan.
	list.removeAll(Collections.singleton(null));

	if (!CollectionUtils.isEmpty(list)) {
	    for (CloudCustomisableDetails cloudPluginDetails : list) {
		// True as soon as any entry is named "Exchange Backup Enabled", ignoring case; its value
		// is not read.
		if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName()) && "Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
		    isExchangeBackupEnabled = true;
		    break;
		}
	    }
	}

	return isExchangeBackupEnabled;
    }

    private void initiatePolicySchedules(Cloud cloud, ExecutorService executor, CompletionService<String> pool, boolean firstTime) {
	logger.debug("starting policy schedules ............... :");

	Runnable schedulePolicyJob = () -> {
	    this.schdeuleUsersForPolicy(cloud, executor, pool, firstTime);
	};

	// Submitted with result "", which is what future.get() shows in the timer's log.
	pool.submit(schedulePolicyJob, "");
    }

    private void checkThreadStatusAndStartScheduleForPolicy(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
	if (policyTimer == null) {
	    policyTimer = new Timer();
	}
	if (policyTimerTask == null) {
	    policyTimerTask = new TimerTask() {
		@Override
		public void run() {
		    // Exceptions are caught so none reaches the Timer, where an uncaught one would cancel
		    // the timer and stop all later passes.
		    try {
			logger.error("Check the task is completed schedule policy >>>>>>>>");
			// Blocks until the running pass ends. A future from take() is always done, so the next
			// pass is then submitted with firstTime false.
			Future<String> future = pool.take();
			if (future.isDone()) {
			    logger.debug("Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>" + future.get());
			    initiatePolicySchedules(cloud, executor, pool, false);
			}
		    } catch (Exception e) {
			logger.error("Error in checkThreadStatusAndStartScheduleForPolicy", e);
			logger.trace("" + e);
		    }
		}
	    };
	    logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");
	    // First run after 100 ms, then each second after the previous run; since each run blocks
	    // on take(), a new pass follows about a second after the last one ends.
	    policyTimer.schedule(policyTimerTask, 100L, 1000L);
	}
    }

    private void schdeuleUsersForPolicy(Cloud cloud, ExecutorService executor, CompletionService<String> pool, boolean firstTime) {

	try {
	    int cloudId = cloud.getCloudId();
	    // get policy and users list
	    List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPoliciesForBluKrypt(cloudId, EX_POLICY_TYPE);
	    // check policy and next schedule in minute
	    List<User> usersList = new ArrayList<>();
	    HashedMap map = new HashedMap();
	    List<OfficeBackupPolicy> eligiblePolicy = new ArrayList<>();
	    for (OfficeBackupPolicy officeBackupPolicy : policyList) {
		if (!officeBackupPolicy.isActive()) {
		    continue;
		}
		long nextSchedule = msService.getNextScheduledMinute(officeBackupPolicy);
		logger.debug(officeBackupPolicy.getPolicyName() + "....policy and next schedule..." + nextSchedule);
		// A policy due in one minute or less is picked: 0 or 1 qualifies, 5 does not.
		if (nextSchedule <= 1) {
		    eligiblePolicy.add(officeBackupPolicy);
		    logger.debug("...eligible policy added...." + eligiblePolicy.size());
		}
	    }
	    logger.debug("...eligible policy...." + eligiblePolicy.size());
	    // now get only eligible policy and instantiate one by one for user queue
	    for (OfficeBackupPolicy officeBackupPolicy : eligiblePolicy) {
		List<User> allUsersForOfficeBackupPolicy = msService.getAllUsersForOfficeBackupPolicy(cloud.getCloudId(),
			officeBackupPolicy.getPolicyName(), EX_POLICY_TYPE);
		usersList.addAll(allUsersForOfficeBackupPolicy);
		for (User user : allUsersForOfficeBackupPolicy) {
		    // Maps each user name to the policy used for its batch; a name found under two due
		    // policies keeps the later one.
		    map.put(user.getUserName(), officeBackupPolicy);
		}
	    }

	    usersList.removeAll(Collections.singleton(null));
	    try {
		// Pauses the pass for one minute before the users are checked; an interrupt is swallowed
		// and the pass goes on.
		Thread.sleep(60_000);
	    } catch (InterruptedException e1) {
	    }
	    logger.debug(".... before mail backup..................." + usersList.size());
	    try {
		// One start time shared by every batch queued in this pass.
		long batchStartTime = System.currentTimeMillis();
		List<User> finalList = new ArrayList<>();
		for (User user : usersList) {
		    if (!user.isExchangeBkpEnabled()) {
			continue;
		    }
		    String userName = user.getUserName();
		    Device device = msService.getMailDeviceForUserName(cloud.getCloudId(), userName);
		    boolean userEligible = true;
		    // A user with no mail device, or with a blocked or deleted one, gets no batch.
		    if (device != null && !device.isBlocked() && !device.isDeleted()) {
			BackupBatch lastBkpBatch = msService.getLastBackupOnly(cloud.getCloudId(), userName, device.getDeviceUUID());
			if (lastBkpBatch != null) {
			    // A last batch that is started, paused, queued or scanning means one is still in
			    // progress, so the user is skipped; the match ignores case.
			    if (lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
				    || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.PAUSED.toString())
				    || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())
				    || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString())) {
				logger.debug("....user already in " + lastBkpBatch.getStatus() + " so not scheduling..." + userName + "...." + device.getDeviceType());
				userEligible = false;
			    }
			}
		    } else {
			userEligible = false;
		    }
		    if (userEligible) {
			finalList.add(user);
		    }
		}
		logger.debug("....policy and users....." + finalList.size());
		if (!CollectionUtils.isEmpty(finalList)) {
		    ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder().setNameFormat("MaQueueThread-$$%d$$");
		    // One count per user. createQueueForUser counts down in its finally block, so await
		    // returns once every call has ended, whether normally or by exception.
		    CountDownLatch latch = new CountDownLatch(finalList.size());
		    // At most ten users are queued at once, on threads named from the
		    // "MaQueueThread-$$%d$$" format.
		    ExecutorService executorService = Executors.newFixedThreadPool(10, threadFactoryBuilder.build());
		    for (User user : finalList) {
			Runnable uploadJob = () -> {
			    createQueueForUser(cloud, (OfficeBackupPolicy) map.get(user.getUserName()), batchStartTime, cloudId, user, latch);
			};
			executorService.submit(uploadJob);
		    }
		    try {
			latch.await();
		    } catch (InterruptedException e1) {
			e1.printStackTrace();
		    }
		    // All tasks have ended by now; each pass makes and shuts down its own pool.
		    executorService.shutdown();
		}
	    } catch (Exception e1) {
		logger.error("..error trying to parse user sp..." + e1.getMessage());
	    }
	    logger.debug(".... completed usersList....................");
	} catch (Exception e1) {
	    e1.printStackTrace();
	    logger.error("exception inside SPAutoScheduleJob .... " + e1.getMessage());
	    logger.trace("exception inside SPAutoScheduleJob ...." + e1);
	}
	// Logged at the end of every pass, even a failed one; the timer then submits the next pass.
	logger.error("completed users for schedule wait for next retry>>>>");
    }

    private void createQueueForUser(Cloud cloud, OfficeBackupPolicy officeBackupPolicy, long batchStartTime, int cloudId, User user, CountDownLatch latch) {
	// check full backup or not
	String userName = user.getUserName();
	try {
	    // Looks up the Outlook device, which can differ from the mail device checked during
	    // filtering; a missing, blocked or deleted one means no batch.
	    Device device = msService.getOutlookDeviceForUserName(cloudId, userName);
	    if (device != null && !device.isBlocked() && !device.isDeleted()) {
		// Whether a full backup has started is passed on to createQueuedBatch along with the
		// pass's shared start time.
		boolean isFullBkp = msService.isFullBkpStarted(cloud, device, userName);

		msService.createQueuedBatch(cloud, officeBackupPolicy, batchStartTime, user, isFullBkp, device);
	    } else {
		logger.debug("... no mail device or device blocked for user.. " + userName);
	    }
	} finally {
	    // Counted down on every path, so a failed lookup or batch creation cannot leave the pass
	    // waiting forever.
	    latch.countDown();
	}
    }

}
