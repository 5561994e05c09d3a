/*
 * Runs a Quartz job that starts a pool of worker threads on its first run where OneDrive backup is
 * enabled and the license is valid for cloud 1. The workers keep pulling incomplete OneDrive
 * backup batches and back up each batch's user. A static Timer task waits on the pool's completion
 * queue and submits a new worker for each one that finishes, so the pool stays full after the
 * Quartz run returns. Later runs see that static task and return at once. Each worker loads one
 * user's device and backup policy and merges user-defined inclusion and exclusion folders into the
 * policy. It then decides whether the folder lists differ from the local copy and hands the user
 * to the service for delta processing under a new event hub record.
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
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.MSService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
 * Quartz does not start a second execution of this job detail while one is running, and it stores
 * the job data map back after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ODBAutoCrawlJob extends QuartzJobBean implements Job {

	/**
	 * Shared by every instance and by the pool and timer threads.
	 */
	private static Logger logger = LogManager.getLogger(ODBAutoCrawlJob.class);

	/**
	 * Policy type passed to the service when a user's OneDrive policy is looked up.
	 */
	private static String OD_POLICY_TYPE = "ODB";

	/**
	 * Key of a Boolean flag in MemoryStore that workers read before each batch; an absent key
	 * counts as running.
	 */
	private static final String IS_JOB_RUNNING = "isJobRunning";

	/**
	 * Set as a bean property, which QuartzJobBean fills from the job data or scheduler context
	 * before executeInternal runs.
	 */
	private MSService msService;

	public void setMsService(MSService msService) {
		this.msService = msService;
	}

	/**
	 * Per-instance set that is not synchronised; the shown code only removes users from it and
	 * logs its size.
	 */
	private Set<String> userUnderProcess = new HashSet<String>();

	// one timer for all runs of the job: Quartz makes a new instance for each run
	private static TimerTask crawlTimerTask = null;

	/**
	 * Created once and never replaced; a Timer made with the no-argument constructor runs its
	 * tasks on one non-daemon background thread.
	 */
	private static Timer crawlTimer = null;

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		try {
			// iterate all currentlyexecution job. Check for another instance .
			List<JobExecutionContext> jobs = context.getScheduler()
					.getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {
				// skip this run if another instance of the same trigger is running
				for (JobExecutionContext job : jobs) {
					// The list of executing jobs includes this run's own context, so the identity
					// check on the next line keeps the job from skipping itself.
					if (job.getTrigger().equals(context.getTrigger())) {
						if (!job.getJobInstance().equals(this)) {
							logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : "
									+ this);
							return;
						}
					}
				}
			}
		} catch (SchedulerException e) {
			logger.debug("" + e);
			logger.error("" + e.getCause());
		}
		logger.debug("....odbAutoCrawlJob job started...");
		ExecutorService executor = null;
		try {
			// the workers of an earlier run go on polling for batches
			if (crawlTimerTask != null) {
				return;
			}
			// Only cloud id 1 is ever crawled.
			int cloudId = 1;
			Cloud cloud = msService.getCloud(cloudId);

			boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);
			String deviceType = Device.TYPE.ONEDRIVE.name();
			// Called on every run that gets past the timer check, before the enabled check, so it
			// also happens when OneDrive backup is off.
			msService.updateAllIncompleteBatchQueueStatus(
					cloud.getCloudId(), deviceType);

			if (isOneDriveForBusinessBackupEnabled) {
				if (cloud != null) {
					logger.debug("......cloud val...." + cloud.getCloudName());
				}

				boolean licenseActive = vaildatedLicensceStatus(cloud);
				if (!licenseActive) {
					logger.debug("....license inactive no crawl....");
					// 20*60*1000 = 1,200,000 ms, so an unlicensed run holds its Quartz thread for
					// 20 minutes; with concurrent execution disallowed, later firings wait behind
					// it.
					Thread.sleep(20*60*1000);
					return;
				}
				// A configured limit of 0 or less keeps the default of 50; a limit of 10 gives a
				// pool of 10 threads.
				int crawlThreads = 50;
				if (PCHelperConstant.getCrawlThreadsLimit() > 0) {
					crawlThreads = PCHelperConstant.getCrawlThreadsLimit();
				}
				logger.debug(" threads val........" + crawlThreads);
				ThreadFactoryBuilder factoryBuilder = new ThreadFactoryBuilder()
						.setNameFormat("ODBCrawl-%d");

				 executor = Executors.newFixedThreadPool(crawlThreads, factoryBuilder.build());
				// Each finished task's future goes onto this queue, which the timer task drains in
				// completion order.
				final CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
			
				// Loop and Timer for checking the status of the tasks
				checkThreadStatusAndStartUpload(cloud, executor, pool);
				
				// Workers start 3 seconds apart, so 50 threads take about 150 seconds to launch
				// and this Quartz run lasts that long. The timer was started first, so a worker
				// that ends early is replaced while the loop is still running.
				for (int i = 0; i < crawlThreads; i++) {
					delay();
						logger.debug("Creating thread for first time>>>>>>>>> i value::"+i);
						callUploadFiles(cloud, executor, pool);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" exception in odbAutoCrawlJob......."
					+ e.getMessage());
			logger.trace("exception in odbAutoCrawlJob ......." + e);
		}
		logger.debug("....odbAutoCrawlJob job ended...");
	}
	
	/**
	 * An interrupt only prints the stack trace and cuts that pause short.
	 */
	private void delay() {
		try {
			Thread.sleep(TimeUnit.SECONDS
					.toMillis(3));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Builds the timer and its task only once per JVM; a second call keeps the first task, which
	 * still holds the cloud, executor and pool it was created with.
	 */
	public void checkThreadStatusAndStartUpload(final Cloud cloud,  final ExecutorService executor,final CompletionService<String> pool) {
		if(crawlTimer==null){
			crawlTimer = new Timer();
		}
		if(crawlTimerTask ==null){
			crawlTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {

						logger.debug(
								"Check the task is completed>>>>>>>>",
								PCHelperConstant.isBrevityLogging());

						// take() blocks the single timer thread until some worker ends. The
						// 1-second period therefore only spaces out takes, and at most one
						// replacement is submitted per finished worker.
						Future<String> future = pool.take(); // blocks if none available
						// A future returned by take() is already complete, so each finished worker
						// leads to exactly one new submission.
						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							callUploadFiles(cloud, executor, pool);
						}
					} catch (Exception e) {
						logger.error(
								"Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}

				}
			};
			// Fixed-delay schedule: the first check runs after 1 s, and each following one runs 1
			// s after the previous run() returns.
			crawlTimer.schedule(crawlTimerTask, 1000, 1000);
		}		
	}

	/**
	 * Wraps one uploadFiles pass as a task of the pool; the lambda captures this instance, so
	 * every worker uses the fields and the lock of the run that built the pool.
	 */
	private void callUploadFiles(Cloud cloud,
			ExecutorService executor,
			CompletionService<String> pool) {
		Runnable uploadJob = () -> {
			uploadFiles(cloud, executor, pool);
		};
		// The empty string is only the value carried by the completed future; the timer never
		// reads it.
		pool.submit(uploadJob, "");
	}

	/**
	 * One worker pass: it handles at most one batch and then returns, and the timer task submits
	 * the next pass.
	 */
	private void uploadFiles(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		logger.debug("....inside while loop..........",
				PCHelperConstant.isBrevityLogging());
		BackupBatch backupBatch = null;
		try {
			boolean isTomcatRunning = true;
			// A missing flag leaves the worker running; a stored false makes it return before
			// fetching a batch.
			if (MemoryStore.get(IS_JOB_RUNNING) != null) {
				isTomcatRunning = (boolean) MemoryStore.get(IS_JOB_RUNNING);
			}
			logger.debug("........Is tomcat job running........."
					+ isTomcatRunning);
			// Returning here still completes the task, so the timer submits a new one that checks
			// the flag again.
			if (!isTomcatRunning) {
				logger.error("..Tomcat job is going to be stopped.. so stopping upload ....");
				return;
			}
		} catch (Exception e) {
			logger.error("Exception While stopping :" + e.getMessage());
		}
		try {
			logger.debug("........Before getFileForProcessing........."
					+ Device.TYPE.ONEDRIVE.name());
			// Goes through the synchronised fetch, so workers ask the service for a batch one at a
			// time.
			backupBatch = this.getFileForProcessing(cloud);
			if (backupBatch != null) {
				logger.debug("...assigning batch......"
						+ backupBatch.getUserName());
				User user = msService.getUserInfo(
						cloud.getCloudId(), backupBatch.getUserName());
				this.crawlIndUserData(cloud, user,
						backupBatch.getBatchStartTimestamp());
				logger.error(backupBatch.getId().toString()
						+ " %%%%%%% batch completed for user ...."
						+ backupBatch.getUserName());
			} else {
				logger.debug("....no batch wit for 1 mins ....");
				// With no batch available the worker idles for 60,000 ms before it ends, so each
				// worker polls at most once a minute.
				Thread.sleep(TimeUnit.MINUTES
						.toMillis(1));
			}
			logger.debug("Thread ready for next batch .... ");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(
					"exception inside odbAutoCrawlJob .... " + e.getMessage());
			logger.trace("exception inside odbAutoCrawlJob ...." + e);
		}
		// Logged at error level on every pass that gets past the flag check, including passes that
		// finished a batch.
		logger.error("no batch to upload so wait and then retry>>>>");
	}

	private void crawlIndUserData(Cloud cloud, User user, long batchStartTime) {
		logger.debug(user.getExchangePolicyName()
				+ "...odb process started user...." + user.getUserName());
		uploadUserFiles(cloud, user, batchStartTime);
		logger.debug(user.getExchangePolicyName()
				+ "...odb process ended user...." + user.getUserName());
	}

	/**
	 * Locks on the job instance that built the pool, which all workers share through their
	 * captured reference.
	 */
	private synchronized BackupBatch getFileForProcessing(Cloud cloud) {
		BackupBatch backupBatch = msService.getIncompleteBatch(
				cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());
		if (backupBatch == null) {
			logger.debug("...no batch to process ...");
		}
		return backupBatch;
	}

	/**
	 * Returns true only if one entry of the cloud's customisable details has the name "OneDrive
	 * Backup Enabled", ignoring case.
	 */
	private boolean isOneDriveForBusinessBackupEnabled(Cloud cloud) {
		boolean isOneDriveForBusinessBackupEnabled = false;
		List<CloudCustomisableDetails> list = cloud
				.getCloudCustomisableDetails();
		// Removes nulls from the cloud's own list in place. A null list throws, and
		// executeInternal catches and logs the exception.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null
						&& !StringUtils.isEmpty(cloudPluginDetails.getName())) {
					if ("OneDrive Backup Enabled"
							.equalsIgnoreCase(cloudPluginDetails.getName())) {
						isOneDriveForBusinessBackupEnabled = true;
						break;
					}
				}
			}
		}
		return isOneDriveForBusinessBackupEnabled;
	}

	/**
	 * Any exception thrown before the try block near the end, such as a missing policy, propagates
	 * to uploadFiles, which logs it.
	 */
	private void uploadUserFiles(Cloud cloud, User user, long batchStartTime) {
		OfficeBackupPolicy officeBackupPolicy = null;
		logger.debug("....inside for loopslatest.........." + user.getUserName());
		boolean isPolicyModified = false;
		String userName = user.getUserName();
		Device device = msService.getODDeviceForUserName(
				cloud.getCloudId(), userName);
		if (device == null) {
			logger.debug("...device does not exist for user ... " + userName);
			return;
		}

		RestoreEvents restoreEvents = msService.getRestoreEventsByUUID(
				cloud.getCloudId(), device.getDeviceUUID());
		// A restore that suspends backup for this device makes the whole batch for the user return
		// without processing.
		if (restoreEvents != null && restoreEvents.isSuspendBackup()) {
			logger.error(".....restore is running so backup cannot continue...  ");
			return;
		}

		int cloudId = cloud.getCloudId();

		// The policy is still null at this point, so the lookup always runs.
		if (officeBackupPolicy == null) {
			officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(
					cloud.getCloudId(), user.getUserName(), OD_POLICY_TYPE);
		}
		// The local copy is found by the policy name of the user's policy, so a null user policy
		// throws here.
		OfficeBackupPolicy officeBackupPolicyFromLocal = msService
				.getOfficeBackupPolicyFromLocal(cloud.getCloudId(),
						officeBackupPolicy.getPolicyName());
		logger.debug(userName + "... policy..local.. "
				+ officeBackupPolicyFromLocal);

		if (device != null) {
			List<BackupFolders> inclusionbackupFolders = new ArrayList<BackupFolders>();
			List<UserDefinedFolders> userDefinedFoldersList = msService
					.getAllUserDefinedInclusionFolders(cloudId,
							device.getDeviceUUID(), userName);
			if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {
				for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
					BackupFolders backupFolderElement = new BackupFolders();
					backupFolderElement.setId(userDefinedFolders.getId());
					backupFolderElement.setFolderPath(userDefinedFolders
							.getFolderPath());
					inclusionbackupFolders.add(backupFolderElement);
				}

			}

			List<ExcludedFolders> exclusionbackupFolders = new ArrayList<ExcludedFolders>();
			List<UserDefinedFolders> exclusionuserDefinedFoldersList = msService
					.getAllUserDefinedExclusionFolders(cloudId,
							device.getDeviceUUID(), userName);
			if (!CollectionUtils.isEmpty(exclusionuserDefinedFoldersList)) {
				for (UserDefinedFolders userDefinedFolders : exclusionuserDefinedFoldersList) {
					ExcludedFolders backupFolderElement = new ExcludedFolders();
					backupFolderElement.setId(userDefinedFolders.getId());
					backupFolderElement.setFolderPath(userDefinedFolders
							.getFolderPath());
					exclusionbackupFolders.add(backupFolderElement);
				}

			}
			// Null or empty folder lists on the fetched policy are replaced first, so the addAll
			// calls below have a list to append to.
			if (CollectionUtils
					.isEmpty(officeBackupPolicy
							.getBackupFolders())) {
				officeBackupPolicy.setBackupFolders(new ArrayList<>());
			}
			if (CollectionUtils
					.isEmpty(officeBackupPolicy
							.getExcludedFolders())) {
				officeBackupPolicy.setExcludedFolders(new ArrayList<>());
			}

			// The user-defined folders are appended in memory. For example, policy folders [A, B]
			// plus a user-defined [C] become [A, B, C] before the comparison.
			officeBackupPolicy.getBackupFolders()
					.addAll(inclusionbackupFolders);
			officeBackupPolicy.getExcludedFolders().addAll(
					exclusionbackupFolders);
		}

		if (officeBackupPolicyFromLocal == null) {
			logger.debug("..... policy local .... null..");
		}

		// Same modification timestamp: only the folder paths are compared, and the policy is not
		// saved in this branch.
		if (officeBackupPolicyFromLocal != null
				&& officeBackupPolicy.getLastModifiedTimestamp() == officeBackupPolicyFromLocal
						.getLastModifiedTimestamp()) {
			List<BackupFolders> backupFolders = officeBackupPolicy
					.getBackupFolders();

			List<BackupFolders> backupFoldersLocal = officeBackupPolicyFromLocal
					.getBackupFolders();

			if (CollectionUtils.isEmpty(backupFolders))
				backupFolders = new ArrayList<>();
			if (CollectionUtils.isEmpty(backupFoldersLocal))
				backupFoldersLocal = new ArrayList<>();

			List<ExcludedFolders> excludedFolders = officeBackupPolicy
					.getExcludedFolders();
			List<ExcludedFolders> excludedFoldersLocal = officeBackupPolicyFromLocal
					.getExcludedFolders();

			if (CollectionUtils.isEmpty(excludedFolders))
				excludedFolders = new ArrayList<>();
			if (CollectionUtils.isEmpty(excludedFoldersLocal))
				excludedFoldersLocal = new ArrayList<>();

			List<String> backupFoldStr = new ArrayList<String>();
			List<String> backupFoldLocalStr = new ArrayList<String>();
			List<String> excludedFoldStr = new ArrayList<String>();
			List<String> excludedFoldLocalStr = new ArrayList<String>();

			for (BackupFolders folders : backupFolders) {
				backupFoldStr.add(folders.getFolderPath());
			}

			for (BackupFolders folders : backupFoldersLocal) {
				backupFoldLocalStr.add(folders.getFolderPath());
			}

			for (ExcludedFolders folders : excludedFolders) {
				excludedFoldStr.add(folders.getFolderPath());
			}

			for (ExcludedFolders folders : excludedFoldersLocal) {
				excludedFoldLocalStr.add(folders.getFolderPath());
			}

			logger.debug("....folllsss........." + backupFoldStr.size() + ".."
					+ backupFoldLocalStr.size() + "...exc.."
					+ excludedFoldStr.size() + "..."
					+ excludedFoldLocalStr.size());
			// List.equals compares order and duplicates. Merged [A, B, C] against local [A, B, C],
			// with both exclusion lists empty, gives no change; local [A, B] or [C, B, A] marks
			// the policy as modified.
			boolean allElementsPresent = (backupFoldStr
					.equals(backupFoldLocalStr))
					&& (excludedFoldStr.equals(excludedFoldLocalStr));
			if (!allElementsPresent) {
				isPolicyModified = true;
			}
		} else {
			// With no local copy, both policy arguments passed to processUser are the same object
			// and isPolicyModified stays false.
			if (officeBackupPolicyFromLocal == null) {
				officeBackupPolicyFromLocal = officeBackupPolicy;
			} else {
				// Timestamps differ: the same path comparison decides isPolicyModified.
				isPolicyModified = false;
				List<BackupFolders> backupFolders = officeBackupPolicy
						.getBackupFolders();
				List<BackupFolders> backupFoldersLocal = officeBackupPolicyFromLocal
						.getBackupFolders();

				if (CollectionUtils.isEmpty(backupFolders))
					backupFolders = new ArrayList<>();
				if (CollectionUtils.isEmpty(backupFoldersLocal))
					backupFoldersLocal = new ArrayList<>();

				List<ExcludedFolders> excludedFolders = officeBackupPolicy
						.getExcludedFolders();
				List<ExcludedFolders> excludedFoldersLocal = officeBackupPolicyFromLocal
						.getExcludedFolders();

				if (CollectionUtils.isEmpty(excludedFolders))
					excludedFolders = new ArrayList<>();
				if (CollectionUtils.isEmpty(excludedFoldersLocal))
					excludedFoldersLocal = new ArrayList<>();

				List<String> backupFoldStr = new ArrayList<String>();
				List<String> backupFoldLocalStr = new ArrayList<String>();
				List<String> excludedFoldStr = new ArrayList<String>();
				List<String> excludedFoldLocalStr = new ArrayList<String>();

				for (BackupFolders folders : backupFolders) {
					backupFoldStr.add(folders.getFolderPath());
				}

				for (BackupFolders folders : backupFoldersLocal) {
					backupFoldLocalStr.add(folders.getFolderPath());
				}

				for (ExcludedFolders folders : excludedFolders) {
					excludedFoldStr.add(folders.getFolderPath());
				}

				for (ExcludedFolders folders : excludedFoldersLocal) {
					excludedFoldLocalStr.add(folders.getFolderPath());
				}

				logger.debug("....folllsss........." + backupFoldStr.size()
						+ ".." + backupFoldLocalStr.size() + "...exc.."
						+ excludedFoldStr.size() + "..."
						+ excludedFoldLocalStr.size());
				boolean allElementsPresent = (backupFoldStr
						.equals(backupFoldLocalStr))
						&& (excludedFoldStr.equals(excludedFoldLocalStr));
				if (!allElementsPresent) {
					isPolicyModified = true;
				}
			}
			// Saves the policy with the merged user-defined folders whenever the local copy is
			// missing or the timestamps differ.
			msService.saveOfficeBackupPolicy(cloud.getCloudId(),
					officeBackupPolicy);
		}
		try {
			// Inactive users and users without OneDrive backup enabled are skipped without a log
			// entry.
			if (user != null && user.isActive() && user.isOnedriveBkpEnabled()) {
				logger.debug(user.getUserName()
						+ " %%%%%%% process started for user ...");
				processUser(user, cloud, officeBackupPolicy,
						officeBackupPolicyFromLocal, isPolicyModified,
						batchStartTime);
				logger.debug(user.getUserName()
						+ " %%%%%%% process ended for user ...");
				userUnderProcess.remove(user.getUserName());
			}
			logger.debug(user.getUserName()
					+ "Thread ready for next user .... "
					+ userUnderProcess.size());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("exception inside BackupUploadJob .... "
					+ e.getMessage());
			logger.trace("exception inside BackupUploadJob ...." + e);
		}
	}

	/**
	 * Every exception is logged here and not rethrown, so the worker goes on to finish its pass
	 * normally.
	 */
	public void processUser(User user, Cloud cloud,
			OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oneDriveBackupPolicyFromLocal,
			boolean isPolicyModified, long batchStartTime) {
		try {
			String userName = user.getUserName();
			logger.debug("Processing " + userName);
			// The device is looked up again rather than passed in from uploadUserFiles.
			Device device = msService.getODDeviceForUserName(
					cloud.getCloudId(), userName);
			if (device == null) {
				logger.debug("... no onedrive device for user... " + userName);
				return;
			}
			if (device.isBlocked() || device.isDeleted()) {
				logger.debug("... device blocked for user... " + userName);
				return;
			}
			// Backup goes ahead only when this component's name matches the policy's stored value,
			// ignoring case; otherwise the user is skipped with an error log.
			if (!PCHelperConstant.getComponentName()
					.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
				logger.error(PCHelperConstant.getComponentName()
						+ ".....wrong agent for backup..."
						+ oneDriveBackupPolicy.getMsAppBluKrypt());
				return;
			}
			// The service result is stored as alreadyBkpStarted, and the backup proceeds only when
			// it is false.
			boolean alreadyBkpStarted = msService.isBkpAllowed(
					cloud.getCloudId(), device, userName,
					oneDriveBackupPolicyFromLocal.getPolicyName());
			logger.debug(userName + "....ready for backup ..."
					+ alreadyBkpStarted + "...starttime..." + batchStartTime
					+ "..dateinformat..."
					+ getDateInFormat(batchStartTime));
			if (!alreadyBkpStarted) {
				ObjectId eventHubId = this.updateEventHub(cloud, device);
				if (eventHubId == null) {
					// the failed save is logged; without its event hub the backup cannot start
					return;
				}
				msService.processDeltaChangesForUserDrive(user, cloud,
						oneDriveBackupPolicy, oneDriveBackupPolicyFromLocal,
						isPolicyModified, eventHubId.toString(), batchStartTime);
				// Runs only after delta processing returns normally; if that call throws, the
				// status update is skipped and the catch below logs the exception.
				msService.updateEventHubOdStatus(cloud.getCloudId(), eventHubId);
			} else {
				logger.debug("... backup already forced....");
			}
			logger.debug(" processed user .............. " + userName);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(
					"Exception inside BackupUploadJob Processor PooledConnectionFactory !"
							+ e.getMessage());
		}
	}

	/**
	 * Null or 0 gives an empty string. A new formatter is made on each call because pool threads
	 * call this concurrently and SimpleDateFormat is not thread-safe. The formatter uses the JVM's
	 * default time zone.
	 */
	private static String getDateInFormat(Long timestamp) {
		String dateStringFormat = "";
		if (timestamp != null && timestamp != 0) {
			try {
				SimpleDateFormat df2 = new SimpleDateFormat(
						"dd-MMM-yyyy HH:mm:ss");
				Date dateD = new Date(timestamp);
				dateStringFormat = df2.format(dateD);
			} catch (Exception ex) {
			}
		}
		return dateStringFormat;
	}

	/**
	 * Returns the id of the saved record, or null if building or saving it throws; processUser
	 * treats null as a reason not to start.
	 */
	public ObjectId updateEventHub(Cloud cloud, Device device) {
		logger.debug("calling updateEventHub ....");
		ObjectId eventHubId = null;
		try {
			int cloudId = cloud.getCloudId();
			String deviceUUID = device.getDeviceUUID();
			String userName = device.getUserName();
			// Fixed actor name that marks the event as started by the scheduler rather than by a
			// user.
			String actionByUserName = "Schedule";
			logger.debug("... creating event hub....");
			EventHub eventHub = new EventHub();
			eventHub.setActionBy(actionByUserName);
			eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.CREATED
					.toString());
			eventHub.setActionToUserName(userName);
			eventHub.setActionToDeviceUUID(deviceUUID);
			eventHub.setOdStatus(EventHub.ODSTATUS.STARTED.toString());
			String action = PCHelperConstant.EVENTHUB_ACTION.START_BACKUP
					.toString();
			eventHub.setAction(action);
			eventHubId = msService.saveEventHubAction(cloudId,
					eventHub);
		} catch (Exception e) {
			logger.error("... exception trying to save eventhub ..."
					+ e.getMessage());
		}
		return eventHubId;
	}

	/**
	 * The validity period is compared as epoch milliseconds and must not be in the past, and the
	 * status code must be exactly "ACTIVE" with that case; a null status code throws.
	 */
	private boolean vaildatedLicensceStatus(Cloud cloud) {

		if (cloud.getValidityPeriod() >= System.currentTimeMillis()
				&& cloud.getStatusCode().equals("ACTIVE"))
			return true;
		else
			return false;
	}
	
	/**
	 * Order-insensitive check: the sizes must match and every item of second must appear in first.
	 * For example, [a, a, b] against [a, b, b] gives true, since both have size 3 and a and b are
	 * both in first.
	 */
	public static boolean compare(List<String> first, List<String> second) {
	    if (first == null && second == null) {
	        return true;
	    } else if (first != null && second == null) {
	        return false;
	    } else if (first == null && second != null) {
	        return false;
	    }

	    if (first.size() != second.size()) return false;
	    HashMap<String,String> map = new HashMap<String,String>();
	    for (String item: first){
	    	map.put(item, item);
	    }
	    for (String item: second){
	    	if(!map.containsKey(item)){
	    		return false;
	    	}
	    }
	    return true;
	}

}
