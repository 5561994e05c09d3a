/*
 * Quartz job that, when cloud 1 has a SharePoint backup flag and a valid ACTIVE licence, starts a
 * repeating cycle of SharePoint scheduling passes and then returns. executeInternal builds a
 * one-thread executor wrapped in a CompletionService, submits the first pass and starts a static
 * Timer whose task blocks on take() and submits the next pass each time one finishes. Each pass
 * picks active SharePoint policies due within a minute, collects their sites, drops sites with no
 * usable device or with a batch still in progress, and queues a batch per remaining site on a
 * ten-thread pool. Because the timer task is static, later firings on new instances return early
 * once it exists. A per-instance timer drives the same filter-and-queue path for one policy, and
 * getPolicyForProcessing hands policies out one at a time from a shared static list.
 */
package com.pg.timer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.MSService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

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

/**
 * Quartz persists the JobDataMap after each run and will not start this JobDetail again while a
 * run is still executing.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SPAutoScheduleJob extends QuartzJobBean implements Job {

	/**
	 * Injected by Spring through the setter below; every lookup and batch creation goes through
	 * it.
	 */
	private MSService msService;
	public void setMsService(MSService msService) {
		this.msService = msService;
	}
	
	/**
	 * Names of policies already handed out by getPolicyForProcessing on this instance.
	 */
	private Set<String> policyUnderProcess = new HashSet<String>();
	private static Logger logger = LogManager.getLogger(SPAutoScheduleJob.class);
	
	/**
	 * Static so all job instances share it; executeInternal replaces it with an empty list,
	 * getPolicyListForProcessing fills it, and getPolicyForProcessing takes from its head.
	 */
	private static List<OfficeBackupPolicy> officeBackupPolicyList = null;
	/**
	 * Per-instance timer and task for checkThreadStatusAndStartUpload; only the first call on an
	 * instance creates them.
	 */
	private TimerTask userTimerTask = null;
	private Timer userTimer = null;
	// one timer for all runs of the job: Quartz makes a new instance for each run
	private static TimerTask policyTimerTask = null;

	/**
	 * Created once and shared across instances; its background thread keeps running after
	 * executeInternal returns.
	 */
	private static Timer policyTimer = null;

	/**
	 * Set in executeInternal to a completion service over a cached thread pool.
	 */
	CompletionService<String> userPool = null;
	
	/**
	 * Policy type passed to msService to select only SharePoint policies.
	 */
	private static String SP_POLICY_TYPE = "Sharepoint";
	
	
	/**
	 * Before doing any work, compares this run with the jobs the scheduler reports as executing
	 * and skips if another instance holds the same trigger; a SchedulerException is logged and the
	 * run carries on.
	 */
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		
		try {
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();

			if (jobs != null && !jobs.isEmpty()) {
				for (JobExecutionContext job : jobs) {
					if (job.getTrigger().equals(context.getTrigger()) && !job.getJobInstance().equals(this)) {
						logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
						return;
					}
				}
			}

		} catch (SchedulerException e) {
			logger.debug("" + e);
			logger.error("" + e.getCause());
		}
		
		
		logger.debug("....SPAutoScheduleJob job started...");
		
		ExecutorService executor = null;
		
		try {
			// the schedule task of an earlier run goes on
			if (policyTimerTask != null) {
				// policyTimerTask is static and set on the first enabled run, so every later
				// firing returns here without rechecking the enable flag or the licence.
				return;
			}
			// Only the cloud with id 1 is handled.
			int cloudId = 1;
			Cloud cloud = msService.getCloud(cloudId);

			boolean isEnabled = isSharePointBackupEnabled(cloud);

			if (isEnabled) {
				
				// An inactive licence makes the run sleep 20 * 60000 = 1,200,000 ms (20 minutes)
				// on the Quartz worker thread before returning.
				boolean licenseActive = vaildatedLicensceStatus(cloud);
				if(!licenseActive) {
					logger.debug("....license inactive no crawl....");
					Thread.sleep(20 * 60000);
					return;
				}
				
				int threadSizeVal = 1;
				// A single thread means at most one scheduling pass runs at a time, and only one
				// pass is ever pending because the timer submits one per completed pass.
				executor = Executors.newFixedThreadPool(threadSizeVal);
				CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
				
				ExecutorService userExecutor = Executors.newCachedThreadPool();
				userPool = new ExecutorCompletionService<String>(userExecutor);
				
				// Resets the shared policy list on each enabled run that gets this far.
				officeBackupPolicyList = new ArrayList<OfficeBackupPolicy>();
				logger.debug("... get officeBackupPolicyList list ... " + officeBackupPolicyList.size());
				
				// The timer is started before the first submit; its first run, 100 ms later,
				// blocks in take() until that first pass completes.
				checkThreadStatusAndStartScheduleForPolicy(cloud, executor, pool);// for monitoring policy schedules
				// The loop body runs once, with i = 0, submitting the first pass with firstTime
				// set to true.
				for (int i = 0; i < 1; i++) {
					logger.debug("Creating thread for first time policy >>>>>>>>> i value::"+i);
					initiatePolicySchedules(cloud, executor, pool, true);
					
				}
			}else {
				logger.debug("...sp not enabled.... so sleep for 20 mins...");
				// Sleeping 20 minutes here holds the Quartz thread, so this job's next firing
				// cannot start until it ends.
				Thread.sleep(20 * 60000);
			}
			
			logger.debug(" exit upload part.........."
					+ isEnabled);
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" exception in SPAutoScheduleJob......." + e.getMessage());
			logger.trace("exception in SPAutoScheduleJob ......." + e);
		}
		
		logger.debug("....SPAutoScheduleJob job ended...");
	}
	
	private boolean vaildatedLicensceStatus(Cloud cloud) {
		boolean isValid=false;
		// Valid means validityPeriod, compared with the current time in milliseconds, is not yet
		// past and the status code equals "ACTIVE", case-sensitively.
		if(cloud.getValidityPeriod()>=System.currentTimeMillis() && cloud.getStatusCode().equals("ACTIVE"))
		isValid=true;
		
		return isValid;
	}
	
	
	/**
	 * Return true if SharePoint backup is enabled
	 * 
	 * @param cl
	 * @return
	 */
	private boolean isSharePointBackupEnabled(Cloud cl) {
		boolean isSharePointBackupEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		// Strips null entries from the list returned by the getter before it is scanned.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())) {
					{
						// Only the name is checked, ignoring case, so an entry named "SHAREPOINT
						// BACKUP ENABLED" turns the feature on whatever else it holds.
						if ("Sharepoint Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
							isSharePointBackupEnabled = true;
							break;
						} else {
							continue;
						}
					}
				}
			}
		}

		return isSharePointBackupEnabled;
	}
	
	/**
	 * Submits the policy scheduling task
	 * 
	 * @param cloud
	 * @param executor
	 * @param pool
	 * @param firstTime
	 */
	private void initiatePolicySchedules(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			boolean firstTime) {
		
		logger.debug("starting policy schedules ............... :");
		Runnable schedulePolicyJob = () -> schdeuleUsersForPolicy(cloud, executor, pool, firstTime);
		// Submitting with "" as the result means the future the timer takes yields "" once the
		// pass ends.
		pool.submit(schedulePolicyJob, "");
		
	}
	
	

	
	
	/**
	 * Starts a timer that resubmits the policy scheduling task once the previous one completes
	 * 
	 * @param cloud
	 * @param executor
	 * @param pool
	 */
	private void checkThreadStatusAndStartScheduleForPolicy(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		// Create timer only if not alrady exists
		if (policyTimer == null) {
			policyTimer = new Timer();
		}
		// Only the first call creates and schedules the task; later calls, even with a different
		// pool, leave the running task as it is.
		if (policyTimerTask == null) {
			policyTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed schedule policy >>>>>>>>");
						// take() waits until a pass finishes and returns only completed futures,
						// so the isDone check that follows holds whenever it is reached.
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug("Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>" + future.get());
							// potentially you can also check if future.get() had exception
							initiatePolicySchedules(cloud, executor, pool, false);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartScheduleForPolicy", e);
						logger.trace("" + e);
					}
				}
			};
			
			logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");
			// Fixed-delay schedule: first run after 100 ms, then 1000 ms after each run returns. A
			// run returns only after a pass ends and the next is submitted, so passes follow each
			// other back to back.
			policyTimer.schedule(policyTimerTask, 100, 1000);
		}
		
	}
	
	/**
	 * Starts a timer that resubmits the upload task once the previous one completes
	 * 
	 * @param cloud
	 * @param pool
	 * @param usersList
	 * @param officeBackupPolicy
	 */
	public void checkThreadStatusAndStartUpload(Cloud cloud, CompletionService<String> pool, List<User> usersList,
			OfficeBackupPolicy officeBackupPolicy) {
		// Create timer only if not alrady exists
		if (userTimer == null) {
			userTimer = new Timer();
		}
		// Once the task exists, later calls are ignored, so the users and policy from the first
		// call are used for every resubmission.
		if (userTimerTask == null) {
			userTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed>>>>>>>>");
						// Blocks the timer thread until an upload task on this pool finishes, so a
						// task must already be submitted through initiateMSDeltaQueries.
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							// potentially you can also check if future.get() had exception
							initiateMSDeltaQueries(cloud, pool, usersList, officeBackupPolicy);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}
				}
			};
			
			logger.debug("...iniitiatecheckThreadStatusAndStartUpload...");
			// First check after 1000 ms, then 1000 ms after each run returns.
			userTimer.schedule(userTimerTask, 1000, 1000);
		}
		
	}
	
	/**
	 * Submits the upload task.
	 * 
	 * @param cloud
	 * @param pool
	 * @param usersList
	 * @param officeBackupPolicy
	 */
	private void initiateMSDeltaQueries(Cloud cloud, CompletionService<String> pool, List<User> usersList,
			OfficeBackupPolicy officeBackupPolicy) {
		logger.debug("Files to backup ............... :");
		Runnable uploadJob = () -> uploadFiles(cloud, pool, usersList, officeBackupPolicy);
		// Submitted with result "" so the upload timer's take() gets a completed future when
		// uploadFiles ends.
		pool.submit(uploadJob, "");
		
	}
	
	/**
	 * Runs one whole pass on the single executor thread; its future completes only after every
	 * queued batch call has finished, which is what lets the policy timer submit the next pass.
	 */
	private void schdeuleUsersForPolicy(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			boolean firstTime) {
		try {
			
			int cloudId = cloud.getCloudId();
			List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPoliciesForBluKrypt(cloudId, SP_POLICY_TYPE);
			List<User> usersList=new ArrayList<User>();
			// Raw map from site user name to its policy; when two due policies list the same name,
			// the later policy replaces the earlier.
			HashedMap map=new HashedMap();
			List<OfficeBackupPolicy> eligiblePolicy=new ArrayList<OfficeBackupPolicy>();
			for(OfficeBackupPolicy officeBackupPolicy:policyList) {
				if(!officeBackupPolicy.isActive())
					continue;
				
				long nextSchedule=msService.getNextScheduledMinute(officeBackupPolicy);
				// A due policy has at most 1 minute left: a policy at 1 or 0 is taken, one at 5
				// waits for a later pass.
				if(nextSchedule<=1) {
					eligiblePolicy.add(officeBackupPolicy);
				}
			}
			
			for(OfficeBackupPolicy officeBackupPolicy:eligiblePolicy) {
				List<User> allSitesForOfficeBackupPolicy = msService.getAllSitesForOfficeBackupPolicy(cloudId,
						officeBackupPolicy.getPolicyName());
				usersList.addAll(allSitesForOfficeBackupPolicy);
				
				for(User user:allSitesForOfficeBackupPolicy) {
					map.put(user.getUserName(), officeBackupPolicy);
				}
			}
			
			usersList.removeAll(Collections.singleton(null));
				
			try {
				// Waits 60,000 ms before checking devices; an interrupt is caught and ignored,
				// which also clears the thread's interrupt status.
				Thread.sleep(1 * 60000);
			} catch (InterruptedException e2) {
			}
			
			
			logger.debug(".... before sp backup..................." + usersList.size());
			try {
				// Every batch queued in this pass gets the same start time.
				long batchStartTime = System.currentTimeMillis();
				List<User> finalList = new ArrayList<User>();
				for (User user : usersList) {
					// Only users flagged as sites are considered.
					if (!user.isSite())
						continue;

					String userName = user.getUserName();
					Device device = msService.getSharePointDeviceForUserName(cloud.getCloudId(), userName);

					boolean userEligible = true;
					if (device == null || device.isBlocked() || device.isDeleted()) {
						userEligible = false;
					} else {
						BackupBatch lastBkpBatch = msService.getLastBackupOnly(cloud.getCloudId(), userName,
								device.getDeviceUUID());
						// A last batch still STARTED, PAUSED, QUEUED or SCANNING, compared
						// ignoring case, means the site is left for a later pass.
						if (lastBkpBatch != null && (lastBkpBatch.getStatus()
								.equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
								|| lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.PAUSED.toString())
								|| lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())
								|| lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString()))) {

							logger.debug("....user already in " + lastBkpBatch.getStatus() + " so not scheduling..."
									+ userName + "...." + device.getDeviceType());
							userEligible = false;
						}

					}

					if (userEligible)
						finalList.add(user);

				}

				logger.debug("....policy and users....." + finalList.size());

				if (!CollectionUtils.isEmpty(finalList)) {

					ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder()
							.setNameFormat("SPQueueThread-$$%d$$");
					// The count equals the number of sites, and each createQueueForUser call
					// counts down once in its finally block, so await() returns only after every
					// site has been handled.
					CountDownLatch latch = new CountDownLatch(finalList.size());
					ExecutorService executorService = Executors.newFixedThreadPool(10, threadFactoryBuilder.build());
					for (User user : finalList) {
						// The cast is needed because the map is raw; the policy comes from the
						// name-to-policy map built above.
						Runnable uploadJob = () -> createQueueForUser(cloud, (OfficeBackupPolicy) map.get(user.getUserName()), batchStartTime, cloudId,
								user, latch);
						executorService.submit(uploadJob);
					}
					try {
						latch.await();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// The pool is shut down only after the latch reaches zero, when all its tasks
					// have already ended.
					executorService.shutdown();
				}
			} catch (Exception e) {
				logger.error("..error trying to parse user sp..." + e.getMessage());
			}
			logger.debug(".... completed usersList....................");
			
		} catch (Exception e1) {
			e1.printStackTrace();
			logger.error("exception inside SPAutoScheduleJob .... " + e1.getMessage());
			logger.trace("exception inside SPAutoScheduleJob ...." + e1);
		}
		
		logger.error("completed users for schedule wait for next retry>>>>");
	}
	
	/**
	 * Checks whether backup may start for the policy
	 * @param oneDriveBackupPolicy
	 * @param firstTime
	 * @return
	 */
	private boolean isBackupAllowed(OfficeBackupPolicy oneDriveBackupPolicy,boolean firstTime) {

		boolean isBackupAllowed = false;
		
		// An inactive policy is refused before its schedule is read.
		if (!oneDriveBackupPolicy.isActive()) {
			logger.debug(".....Not a Valid policy....." + oneDriveBackupPolicy.getPolicyName());
			return isBackupAllowed;
		}
		long nextSchedule = msService.getNextScheduledMinute(oneDriveBackupPolicy);
		String policyName = oneDriveBackupPolicy.getPolicyName();

		// On later calls, a policy 2 or fewer minutes away waits for that time: 2 means a 120,000
		// ms sleep, after which nextSchedule is set to 1. If interrupted, the original value is
		// kept.
		if (!firstTime && nextSchedule <= 2) {
			try {
				logger.debug(oneDriveBackupPolicy.getPolicyName() + "....wait for mins..." + nextSchedule);
				Thread.sleep(nextSchedule * 60000);
				nextSchedule = 1;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.debug(policyName + "....after getting nextscheduel..." + nextSchedule);
		// Only a value of exactly 1 can allow a backup, so on a first call 0 or 2 returns false.
		if (nextSchedule == 1) {
			logger.debug(policyName + "... wait for backup schedule to start in 1 min for policy ..." + policyName);
			// The MemoryStore key marks the policy as claimed; the first caller adds it and gets
			// true, and others get false until uploadFiles deletes the key.
			if (MemoryStore.get("SP_AUTO_" + policyName) == null) {
				logger.debug("... enable backup for policy ... " + policyName);
				MemoryStore.add("SP_AUTO_" + policyName, nextSchedule);

				// Records which thread claimed the policy, only if no thread was recorded before.
				if (MemoryStore.get("SP_AUTO_" + policyName + "thread") == null)
					MemoryStore.add("SP_AUTO_" + policyName + "thread", Thread.currentThread().getName());

				isBackupAllowed = true;
			} else {
				logger.debug("... already backup enable for policy ... " + policyName);
				isBackupAllowed = false;
			}

		}
		
		
		return isBackupAllowed;

	}

	private List<OfficeBackupPolicy> getPolicyListForProcessing(int cloudId) {
		List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPoliciesForBluKrypt(cloudId,
				SP_POLICY_TYPE);
		for (OfficeBackupPolicy policy : policyList) {
			logger.debug("......policy....." + policy.getPolicyName());
			// Appends to the shared static list rather than replacing it, so the list must already
			// exist.
			officeBackupPolicyList.add(policy);
		}
		logger.debug(SP_POLICY_TYPE + "......policy list....." + officeBackupPolicyList.size());
		return officeBackupPolicyList;
	}
	
	private void uploadFiles(Cloud cloud, CompletionService<String> pool, List<User> usersList,
			OfficeBackupPolicy officeBackupPolicy) {
		
			
			int cloudId = cloud.getCloudId();
			
			logger.debug(".... before sp backup...................");
			try {
				long batchStartTime = System.currentTimeMillis();
				List<User> finalList = new ArrayList<User>();
				// Every user in the list is checked here, whether or not it is flagged as a site.
				for (User user : usersList) {
					
					String userName = user.getUserName();
					Device device = msService.getSharePointDeviceForUserName(cloud.getCloudId(), userName);

					boolean userEligible = true;
					if (device == null || device.isBlocked() || device.isDeleted()) {
						userEligible = false;
					} else {
						BackupBatch lastBkpBatch = msService.getLastBackupOnly(cloud.getCloudId(), userName,
								device.getDeviceUUID());
						if (lastBkpBatch != null && (lastBkpBatch.getStatus()
								.equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
								|| lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.PAUSED.toString())
								|| lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())
								|| lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString()))) {

							logger.debug("....user already in " + lastBkpBatch.getStatus() + " so not scheduling..."
									+ userName + "...." + device.getDeviceType());
							userEligible = false;
						}

					}

					if (userEligible)
						finalList.add(user);

				}

				logger.debug("....policy and users..." + officeBackupPolicy.getPolicyName() + "..." + finalList.size());

				if (!CollectionUtils.isEmpty(finalList)) {

					ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder()
							.setNameFormat("SPQueueThread-$$%d$$");
					CountDownLatch latch = new CountDownLatch(finalList.size());
					ExecutorService executorService = Executors.newFixedThreadPool(10, threadFactoryBuilder.build());
					for (User user : finalList) {
						// All batches queued here share this call's start time and the one policy
						// passed in.
						Runnable uploadJob = () -> createQueueForUser(cloud, officeBackupPolicy, batchStartTime, cloudId,
								user, latch);
						executorService.submit(uploadJob);
					}
					try {
						latch.await();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					executorService.shutdown();
				}
			} catch (Exception e) {
				logger.error("..error trying to parse user sp..." + e.getMessage());
			}
		
			// Releases the policy's MemoryStore claim even when the loop above threw, because that
			// exception is caught.
			MemoryStore.delete("SP_AUTO_" + officeBackupPolicy.getPolicyName());
			logger.debug(".... completed usersList....................");		
	}

	/**
	 * Each call counts the latch down exactly once, even if the device lookup or batch creation
	 * throws.
	 */
	private void createQueueForUser(Cloud cloud, OfficeBackupPolicy officeBackupPolicy, long batchStartTime,
			int cloudId, User user, CountDownLatch latch) {
		String userName = user.getUserName();
		try {
			// The device is read again here, since it may have been blocked or deleted after the
			// pass's filter ran.
			Device device = msService.getSharePointDeviceForUserName(cloudId, userName);
			if (device != null && !device.isBlocked() && !device.isDeleted()) {
				// The full-backup flag from msService is passed to createQueuedBatch together with
				// the policy and the shared start time.
				boolean isFullBkp = msService.isFullBkpStarted(cloud,device, userName);
				msService.createQueuedBatch(cloud, officeBackupPolicy, batchStartTime, user, isFullBkp,device);
			} else {
				logger.debug("... no mail device or device blocked for user.. " + userName);
			}
		} finally {
			latch.countDown();
		}
	}
	
	

	/**
	 * Synchronized on this instance, so one caller at a time reads and removes the head of the
	 * shared list.
	 */
	private synchronized OfficeBackupPolicy getPolicyForProcessing(int cloudId) {
		if (CollectionUtils.isEmpty(officeBackupPolicyList)) {
			logger.debug("*********empty**wait for 50 millis*****");
			try {
				// TimeUnit.SECONDS.toMillis(50) is 50,000 ms, so an empty list costs a 50-second
				// wait before it is refilled.
				Thread.sleep(TimeUnit.SECONDS.toMillis(50));
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			officeBackupPolicyList = getPolicyListForProcessing(cloudId);
			if (CollectionUtils.isEmpty(officeBackupPolicyList)) {
				try {
					logger.debug("...no policy to process... ");
					// If the refilled list is still empty, waits 10 seconds more and returns null.
					Thread.sleep(10000);// wait for 10 seconds if policy empty
				} catch (Exception e) {
				}
				return null;
			}
		}

		logger.debug("....policy list .... " + officeBackupPolicyList.size());
		OfficeBackupPolicy oneDriveBackupPolicy = null;
		// The head of the list is the next policy handed out.
		if (!CollectionUtils.isEmpty(officeBackupPolicyList))
			oneDriveBackupPolicy = officeBackupPolicyList.get(0);
		if (null != oneDriveBackupPolicy) {

			// Both branches remove the head and return it; only the first hand-out of a name
			// records it in policyUnderProcess.
			if (policyUnderProcess.contains(oneDriveBackupPolicy.getPolicyName())) {

				officeBackupPolicyList.remove(oneDriveBackupPolicy); // remove same policy from processing
			} else {
				policyUnderProcess.add(oneDriveBackupPolicy.getPolicyName()); // add to hashset
				officeBackupPolicyList.remove(oneDriveBackupPolicy); // remove the policy
			}
		}
		// A null head means a 10-second wait before returning null.
		if (null == oneDriveBackupPolicy) {
			try {
				logger.debug("... wait for next policy... ");
				Thread.sleep(10000);// wait for 10 seconds
			} catch (InterruptedException e) {

			}
		}
		
		logger.debug("...after list size....." + officeBackupPolicyList.size());
		return oneDriveBackupPolicy;
	}
}
