/*
 * Runs SharePoint site backups for cloud 1 when the cloud has SharePoint backup enabled and a
 * valid license. A run starts a fixed pool of worker threads. Each worker takes one incomplete
 * SharePoint batch, prepares the site's device and policy, starts a delta backup under a new event
 * hub record, then ends. A static timer task, created only once per JVM, takes each finished
 * worker's future from the shared completion service and submits a replacement, so the pool stays
 * full. Workers stop taking batches once the isJobRunning flag in MemoryStore becomes false.
 */
package com.pg.timer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.PrivacyGateway;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.MSService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz holds the next firing of this job until the current run returns, and keeps job data
 * changes after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SharePointCrawlJob extends QuartzJobBean implements Job {

	private static Logger logger = LogManager.getLogger(SharePointCrawlJob.class);

	/**
	 * MemoryStore key read by every worker before it takes a batch; a missing entry counts as
	 * true, so only an explicit false stops work.
	 */
	private static final String IS_JOB_RUNNING = "isJobRunning";

	/**
	 * Passed as the policy type when looking up a site's office backup policy.
	 */
	private final String POLICY_TYPE = "Sharepoint";

	/**
	 * Set through setMsService; every backend read and write in this job goes through it.
	 */
	private MSService msService;

	public void setMsService(MSService msService) {
		this.msService = msService;
	}

	// one timer for all runs of the job: Quartz makes a new instance for each run
	private static TimerTask crawlTimerTask = null;

	/**
	 * Created on first use and never replaced; its single background thread runs crawlTimerTask
	 * for the life of the JVM.
	 */
	private static Timer crawlTimer = null;

	protected void executeInternal(final JobExecutionContext context) throws JobExecutionException {
		try {
			// Skips this run when another running job shares this trigger; a scheduler error is
			// only logged and the run goes on.
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
			if (jobs != null && (!jobs.isEmpty())) {
				Iterator<JobExecutionContext> iterator = jobs.iterator();
				while (iterator.hasNext()) {
					JobExecutionContext job = iterator.next();
					if (job.getTrigger().equals(context.getTrigger()) && (!job.getJobInstance().equals(this))) {
						logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
						return;
					}
				}
			}
		} catch (SchedulerException e) {
			logger.debug("" + e);
			logger.error("" + e.getCause());
		}
		logger.debug("....SPAutoCrawlJob job started...");
		final ExecutorService executor;
		try {
			// the workers of an earlier run go on polling for batches
			if (crawlTimerTask != null) {
				// Only checkThreadStatusAndStartUpload sets crawlTimerTask, and nothing clears it,
				// so once workers exist every later run returns here.
				return;
			}
			// The cloud id is fixed at 1.
			int cloudId = 1;
			final Cloud cloud = msService.getCloud(cloudId);

			boolean isSharePointBackupEnabled = isSharePointBackupEnabled(cloud);

			final String deviceType = Device.TYPE.SHAREPOINT.name();
			// Resets unfinished SharePoint batch queue entries on every run that reaches this
			// line, even when backup turns out to be disabled.
			msService.updateAllIncompleteBatchQueueStatus(cloud.getCloudId(), deviceType);
			if (isSharePointBackupEnabled) {
				if (cloud != null) {
					logger.debug("......cloud val...." + cloud.getCloudName());
				}
				boolean licenseActive = vaildatedLicensceStatus(cloud);
				if (!licenseActive) {
					logger.debug("....license inactive no crawl....");
					// Waits 1,200,000 ms, which is 20 minutes, before returning; Quartz holds the
					// next firing until then.
					Thread.sleep(1200000);
					return;
				}

				// Uses 50 workers unless the configured limit is positive; a limit of zero or less
				// keeps 50.
				int crawlThreads = 50;
				if (PCHelperConstant.getCrawlThreadsLimit() > 0) {
					crawlThreads = PCHelperConstant.getCrawlThreadsLimit();
				}
				logger.debug(" threads val........" + crawlThreads);

				// Worker threads are named SPCrawl-0, SPCrawl-1 and so on.
				ThreadFactoryBuilder factoryBuilder = new ThreadFactoryBuilder().setNameFormat("SPCrawl-%d");

				executor = Executors.newFixedThreadPool(crawlThreads, factoryBuilder.build());
				// Finished workers' futures queue in this completion service, where the timer task
				// takes them.
				final CompletionService<String> pool = new ExecutorCompletionService<String>(executor);

				// The timer starts before seeding, so replacing workers begins as soon as the
				// first one ends.
				checkThreadStatusAndStartUpload(cloud, executor, pool);

				// Seeds one worker per thread, each after a 3-second pause; with 50 threads
				// seeding takes about 150 seconds.
				for (int i = 0; i < crawlThreads; i++) {
					delay();
					logger.debug("Creating thread for first time>>>>>>>>> i value::" + i);
					callUploadFiles(cloud, executor, pool);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" exception in SPAutoCrawlJob......." + e.getMessage());
			logger.trace("exception in SPAutoCrawlJob ......." + e);
		}
		logger.debug("....SPAutoCrawlJob job ended...");
	}

	/**
	 * An interrupt during the pause is printed and otherwise ignored.
	 */
	private void delay() {
		try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(3));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Valid only when the validity period, compared as epoch milliseconds, has not passed and the
	 * status code is exactly ACTIVE.
	 */
	private boolean vaildatedLicensceStatus(Cloud cloud) {
		return (cloud.getValidityPeriod() >= System.currentTimeMillis()
				&& cloud.getStatusCode().equals("ACTIVE"));
	}

	private void callUploadFiles(final Cloud cloud, final ExecutorService executor,
			final CompletionService<String> pool) {
		// The submitted future holds an empty string; the timer task only waits for it to
		// complete.
		Runnable r = () -> uploadFiles(cloud, executor, pool);
		pool.submit(r, "");
	}

	/**
	 * One unit of worker work: check the stop flag, then process at most one batch or sleep one
	 * minute. Returning completes the future, and the timer then submits a new worker.
	 */
	private void uploadFiles(final Cloud cloud, final ExecutorService executor,
			final CompletionService<String> pool) {
		logger.debug("....inside while loop..........", PCHelperConstant.isBrevityLogging());
		BackupBatch backupBatch = null;
		try {
			boolean isTomcatRunning = true;
			// The stored value must be a Boolean for this cast; an error is logged and the worker
			// carries on as if running.
			if (MemoryStore.get(IS_JOB_RUNNING) != null) {
				isTomcatRunning = (boolean) MemoryStore.get(IS_JOB_RUNNING);
			}
			logger.debug("........Is tomcat job running........." + isTomcatRunning);
			if (!isTomcatRunning) {
				logger.error("..Tomcat job is going to be stopped.. so stopping upload ....");
				return;
			}
		} catch (Exception e) {
			logger.error("Exception While stopping :" + e.getMessage());
		}
		try {
			logger.debug("........Before getFileForProcessing.........");
			backupBatch = getFileForProcessing(cloud);
			if (backupBatch != null) {
				logger.debug("...assigning batch......" + backupBatch.getUserName());
				User user = msService.getUserInfo(cloud.getCloudId(), backupBatch.getUserName());

				crawlIndUserData(cloud, user, backupBatch.getBatchStartTimestamp());

				logger.error(backupBatch.getId().toString() + " %%%%%%% batch completed for user ...." + backupBatch.getUserName());
			} else {
				logger.debug("....no batch wit for 1 mins ....");
				// An idle worker stays busy for one minute, so each idle thread polls for a batch
				// about once a minute.
				Thread.sleep(TimeUnit.MINUTES.toMillis(1));
			}
			logger.debug("Thread ready for next batch .... ");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("exception inside SPAutoCrawlJob .... " + e.getMessage());
			logger.trace("exception inside SPAutoCrawlJob ...." + e);
		}
		// Logged on every path except the early return for a stopped job.
		logger.error("no batch to upload so wait and then retry>>>>");

	}

	/**
	 * Passes the batch start timestamp through to delta processing.
	 */
	private void crawlIndUserData(final Cloud cloud, User user, final long batchStartTime) {
		logger.debug(user.getExchangePolicyName() + "...sp process started user...." + user.getUserName());
		uploadSPFilesForSite(cloud, batchStartTime, user);
		logger.debug(user.getExchangePolicyName() + "...sp process ended user...." + user.getUserName());
	}

	/**
	 * Prepares and runs one site's backup. Returns early when the site has no device or a restore
	 * has suspended backup. Merges the user-defined folders into the fetched policy, then saves it
	 * locally when needed.
	 */
	private void uploadSPFilesForSite(Cloud cloud, long batchStartTime, User user) {
		boolean isPolicyModified = false;
		int cloudId = cloud.getCloudId();

		logger.debug("....inside for sp loopss.........." + user.getUserName());

		String userName = user.getUserName();
		Device device = msService.getSharePointDeviceForUserName(cloudId, userName);
		if (device == null) {
			return;
		}
		RestoreEvents restoreEvents = msService.getRestoreEventsByUUID(cloudId, device.getDeviceUUID());
		if (restoreEvents != null) {
			if (restoreEvents.isSuspendBackup()) {
				logger.error(".....restore is running so backup cannot continue...  ");
				return;
			}
		}
		OfficeBackupPolicy officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(), user.getUserName(), POLICY_TYPE);

		// The local copy is looked up by the fetched policy's name.
		OfficeBackupPolicy officeBackupPolicyFromLocal = msService.getOfficeBackupPolicyFromLocal(cloud.getCloudId(), officeBackupPolicy.getPolicyName());

		if (device != null) {
			// Each user-defined folder becomes a policy folder entry that keeps its id and path.
			List<BackupFolders> inclusionbackupFolders = new ArrayList<>();
			List<UserDefinedFolders> userDefinedFoldersList = msService.getAllUserDefinedInclusionFolders(cloudId, device.getDeviceUUID(), userName);
			if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {
				for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
					BackupFolders backupFolderElement = new BackupFolders();
					backupFolderElement.setId(userDefinedFolders.getId());
					backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
					inclusionbackupFolders.add(backupFolderElement);
				}
			}
			List<ExcludedFolders> exclusionbackupFolders = new ArrayList<>();
			List<UserDefinedFolders> exclusionuserDefinedFoldersList = msService.getAllUserDefinedExclusionFolders(cloudId, device.getDeviceUUID(), userName);
			if (!CollectionUtils.isEmpty(exclusionuserDefinedFoldersList)) {
				for (UserDefinedFolders userDefinedFolders : exclusionuserDefinedFoldersList) {
					ExcludedFolders backupFolderElement = new ExcludedFolders();
					backupFolderElement.setId(userDefinedFolders.getId());
					backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
					exclusionbackupFolders.add(backupFolderElement);
				}
			}
			// Null or empty folder lists are replaced with new lists so the addAll calls below
			// work.
			if (CollectionUtils.isEmpty(officeBackupPolicy.getBackupFolders())) {
				officeBackupPolicy.setBackupFolders(new ArrayList<>());
			}
			if (CollectionUtils.isEmpty(officeBackupPolicy.getExcludedFolders())) {
				officeBackupPolicy.setExcludedFolders(new ArrayList<>());
			}
			// The merged folders are part of the object saved below and passed to processSite.
			officeBackupPolicy.getBackupFolders().addAll(inclusionbackupFolders);
			officeBackupPolicy.getExcludedFolders().addAll(exclusionbackupFolders);
		}

		if (officeBackupPolicyFromLocal == null) {
			logger.debug(user.getUserName() + "..... policy local .... null..");
		}
		logger.debug(user.getUserName() + "...officeBackupPolicyFromLocal...");
		try {
			// Example: local timestamp 100 and fetched 120 saves the policy with isPolicyModified
			// true; no local copy saves it with false; equal timestamps save nothing.
			if (officeBackupPolicyFromLocal == null
					|| officeBackupPolicy.getLastModifiedTimestamp() != officeBackupPolicyFromLocal.getLastModifiedTimestamp()) {
				if (officeBackupPolicyFromLocal != null) {
					isPolicyModified = true;
				}
				msService.saveOfficeBackupPolicy(cloudId, officeBackupPolicy);
			}
		} catch (Exception e) {
			// A failed save is only logged; the backup still runs with isPolicyModified as already
			// set.
			logger.error("...error trying to save local policy");
		}
		try {
			logger.debug(user.getUserName() + "site list1......................................." + user.isActive());
			// Only users that are active and marked as sites are backed up.
			if (user != null && user.isActive() && user.isSite()) {
				logger.error(user.getUserName() + " %%%%%%% process started for site ...");
				processSite(user, cloudId, officeBackupPolicy, isPolicyModified, batchStartTime);
				logger.error(user.getUserName() + " %%%%%%% process ended for site ...");
			}
			logger.debug("Thread ready for next user11 .... ");
		} catch (

		Exception e) {
			e.printStackTrace();
			logger.error(user.getUserName() + "exception inside SPAutoScheduleJob .... " + e.getMessage());
			logger.trace("exception inside SPAutoScheduleJob ...." + e);
		}
	}

	/**
	 * Reads the device again and skips blocked or deleted devices. Checks the policy's agent, and
	 * when backup is allowed, records an event hub and runs delta processing. Errors are logged,
	 * not thrown.
	 */
	public void processSite(User user, int cloudId, OfficeBackupPolicy spPolicy, boolean isPolicyModified, long batchStartTime) {
		try {

			String userName = user.getUserName();
			logger.debug("Processing site " + userName);

			Device device = msService.getSharePointDeviceForUserName(cloudId, userName);

			if (device == null) {
				logger.debug("... no sp device for site... " + userName);
				return;
			}
			if (device != null && (device.isBlocked() || device.isDeleted())) {
				logger.debug("... device blocked for site... " + userName);
				return;
			}
			List<PrivacyGateway> list = spPolicy.getPrivacyGateways();
			Set<String> gateWays = new HashSet<>();
			for (PrivacyGateway gateway : list) {
				gateWays.add(gateway.getGatewayName());
			}

			// The policy's MsAppBluKrypt value must match this component's name, ignoring case, or
			// the site is skipped.
			if (!PCHelperConstant.getComponentName().equalsIgnoreCase(spPolicy.getMsAppBluKrypt())) {
				logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + spPolicy.getMsAppBluKrypt());
				return;
			}
			// A true result means backup was already started, so nothing new is launched.
			boolean alreadyBkpStarted = msService.isBkpAllowed(cloudId, device, userName, spPolicy.getPolicyName());
			if (!alreadyBkpStarted) {
				boolean isFullBkp = isFullBkpStarted(cloudId, device, userName);
				ObjectId eventHubId = updateEventHub(cloudId, device);
				if (eventHubId == null) {
					// the failed save is logged; without its event hub the backup cannot start
					return;
				}

				// The event hub id goes in as a string. The event's status is updated only after
				// delta processing returns without throwing.
				msService.processDeltaChangesForSite(user, cloudId, spPolicy, isPolicyModified, isFullBkp, eventHubId.toString(), batchStartTime, user.getSiteId());
				msService.updateEventHubOdStatus(cloudId, eventHubId);
			} else {
				logger.debug("... backup already forced....");
			}

			logger.debug(" processed user .............. " + userName);
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("" + e);
			logger.error("Exception inside SPAutoScheduleJob Processor PooledConnectionFactory !" + e.getMessage());
		}
	}

	/**
	 * Saves a START_BACKUP event for the device's user with actionBy Schedule, status CREATED and
	 * od status STARTED. Returns the saved id, or null when anything throws.
	 */
	public ObjectId updateEventHub(int cloudId, Device device) {
		logger.debug("calling updateEventHub ....");
		ObjectId eventHubId = null;
		try {
			String deviceUUID = device.getDeviceUUID();
			String userName = device.getUserName();
			String actionByUserName = "Schedule";

			logger.debug("... creating event hub....");
			EventHub eventHub = new EventHub();
			eventHub.setActionBy(actionByUserName);
			eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
			eventHub.setActionToUserName(userName);
			eventHub.setActionToDeviceUUID(deviceUUID);
			eventHub.setOdStatus(EventHub.ODSTATUS.STARTED.toString());
			String action = PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString();
			eventHub.setAction(action);
			eventHubId = msService.saveEventHubAction(cloudId, eventHub);

		} catch (Exception e) {
			logger.error("... exception trying to save eventhub ..." + e.getMessage());
		}
		return eventHubId;
	}

	/**
	 * True as soon as any non-null event hub for the device has action FULL_BACKUP, ignoring case;
	 * an empty or null list gives false.
	 */
	private boolean isFullBkpStarted(int cloudId, Device device, String userName) {

		boolean fullBkpStarted = false;
		List<EventHub> list = msService.getEventHubForDeviceUUID(cloudId, device.getDeviceUUID());
		if (!CollectionUtils.isEmpty(list)) {
			for (EventHub eventHub : list) {
				if (eventHub == null) {
					continue;
				}
				if ("FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
					fullBkpStarted = true;
					break;
				}
			}
		}
		return fullBkpStarted;
	}

	/**
	 * Synchronized on this job instance; all workers of one run share it, so their batch fetches
	 * happen one at a time.
	 */
	private synchronized BackupBatch getFileForProcessing(final Cloud cloud) {
		BackupBatch backupBatch = msService.getIncompleteBatch(cloud.getCloudId(), Device.TYPE.SHAREPOINT.name());
		if (backupBatch == null) {
			logger.debug("...no batch to process ...");
		}
		return backupBatch;
	}

	/**
	 * Creates the static timer and task only once. The task keeps the cloud, executor and pool of
	 * the run that created it, so later runs never get their own replacements.
	 */
	public void checkThreadStatusAndStartUpload(final Cloud cloud, final ExecutorService executor,
			final CompletionService<String> pool) {
		if (crawlTimer == null) {
			crawlTimer = new Timer();
		}
		if (crawlTimerTask == null) {
			crawlTimerTask = new TimerTask() {
				public void run() {
					try {
						logger.debug("Check the task is completed>>>>>>>>", PCHelperConstant.isBrevityLogging());
						// take blocks until some worker finishes, so each timer run replaces
						// exactly one finished worker; a future from take is already done.
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							callUploadFiles(cloud, executor, pool);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}
				}
			};
			// Fixed-delay schedule starting after one second: each run begins one second after the
			// previous one returns, including time spent blocked in take.
			crawlTimer.schedule(crawlTimerTask, 1000, 1000);
		}
	}

	/**
	 * Enabled when any customisable detail is named Sharepoint Backup Enabled, ignoring case; the
	 * detail's value is not read.
	 */
	private boolean isSharePointBackupEnabled(Cloud cl) {
		boolean isSharePointBackupEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		// Removes null entries in place from the list the cloud returns.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails == null || StringUtils.isEmpty(cloudPluginDetails.getName())) {
					continue;
				}
				if ("Sharepoint Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
					isSharePointBackupEnabled = true;
					break;
				}
			}
		}
		return isSharePointBackupEnabled;
	}
}
