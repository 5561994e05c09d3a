/*
 * Runs the scheduled Exchange mail backup crawl. On the first run in a JVM, the Quartz entry point
 * seeds a fixed pool with worker tasks. Each worker takes one incomplete Outlook backup batch,
 * backs up that user's mailbox through MSService, and then finishes. A static Timer waits on the
 * completion service and submits a new worker for each one that finishes. Later firings return
 * early because the static timer task is already set. For each batch, the user's device, restore
 * state and Exchange policy are checked, the policy is merged with user-defined folders and stored
 * locally, and an event hub record is created before the delta processing and updated after it.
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
 * DisallowConcurrentExecution stops Quartz from running two executions of the same job detail at
 * once; PersistJobDataAfterExecution keeps job data map changes between firings.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MailAutoCrawlJob extends QuartzJobBean implements Job{

	private static Logger			logger				= LogManager.getLogger(MailAutoCrawlJob.class);

	/**
	 * Key into MemoryStore for a Boolean flag; a missing entry counts as true, and false makes
	 * every worker return without taking a batch.
	 */
	private static final String IS_JOB_RUNNING = "isJobRunning";
	
	/**
	 * Supplied through the setter, which QuartzJobBean fills from the job data map or scheduler
	 * context as a bean property. Every other method here depends on it.
	 */
	private MSService 	msService	= null;
	
	public void setMsService(MSService msService) {
		this.msService = msService;
	}

	// one timer for all runs of the job: Quartz makes a new instance for each run
	private static TimerTask		crawlTimerTask		= null;
	private static Timer			crawlTimer			= null;
	/**
	 * Policy type passed when looking up a user's office backup policy, so only Exchange policies
	 * are used.
	 */
	private static String EX_POLICY_TYPE = "Exchange";

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		try {
			// Any other executing instance fired by the same trigger makes this run return. A
			// SchedulerException is only logged, and the run goes on.
			List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();

			if (jobs != null && !jobs.isEmpty()) {
				for (JobExecutionContext job : jobs) {

					if (job.getTrigger().equals(context.getTrigger())
							&& !job.getJobInstance().equals(this)) {
						logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
						return;
					}

				}
			}
		} catch (SchedulerException e) {
			logger.debug("" + e);
			logger.error("" + e.getCause());
		}

		logger.debug("....MailAutoCrawlJob job started...");
		ExecutorService executor = null;

		try {
			// the workers of an earlier run go on polling for batches
			if (crawlTimerTask != null) {
				return;
			}
			// The cloud id is fixed at 1, so only that cloud is crawled.
			int cloudId = 1;
			Cloud cloud = msService.getCloud(cloudId);
			boolean isMailEnabled = isExchangeBackupEnabled(cloud);
			String deviceType = Device.TYPE.OUTLOOK.name();
			// Reset the status of incomplete batches in the queue
			msService.updateAllIncompleteBatchQueueStatus(cloud.getCloudId(), deviceType);
				
			if (isMailEnabled) {
				if(cloud != null){
					logger.debug("......cloud val...." + cloud.getCloudName());
				}
				
				boolean licenseActive = vaildatedLicensceStatus(cloud);
				if(!licenseActive){
					logger.debug("....license inactive no crawl....");
					// Sleeping here holds this job's execution for 20 minutes; with
					// DisallowConcurrentExecution the next firing waits until it ends.
					Thread.sleep(1200000L);//20 min
					return;
				}
				
				// Worked example: a configured limit of 0 keeps 50 threads, and a limit of 10
				// gives 10 threads and 10 seeded tasks.
				int crawlThreads = 50;
				if(PCHelperConstant.getCrawlThreadsLimit()>0){
					crawlThreads = PCHelperConstant.getCrawlThreadsLimit();
				}
				logger.debug(" threads val........" + crawlThreads);
				
				ThreadFactoryBuilder factoryBuilder = new ThreadFactoryBuilder()
						.setNameFormat("MailCrawl-%d");
				executor = Executors.newFixedThreadPool(crawlThreads, factoryBuilder.build());
				CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
				
				// The timer starts before any task exists, and its take() blocks until the first
				// seeded task completes.
				checkThreadStatusAndStartUpload(cloud, executor, pool ); 

				// Seeds one task per pool thread, 3 seconds apart: with 50 threads this keeps the
				// Quartz thread busy for about 150 seconds.
				for (int i = 0; i < crawlThreads; i++) {
					logger.debug("Creating thread for first time>>>>>>>>> i value::"+i);
					delay();
					callUploadFiles(cloud, executor, pool); 
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" exception in MailAutoCrawlJob......." + e.getMessage());
			logger.trace("exception in MailAutoCrawlJob ......." + e);
		}

		logger.debug("....MailAutoCrawlJob job ended...");

	}

	/**
	 * Pauses the seeding loop for 3 seconds; an interruption is printed and swallowed, so the loop
	 * continues.
	 */
	private void delay() {
	  	try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(3));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each submitted task handles at most one batch and then completes. It returns "" so the
	 * completion service can hand the timer a Future<String>.
	 */
	private void callUploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {

		Runnable uploadJob = () -> {
			uploadFiles(cloud, executor, pool);
		};

		pool.submit(uploadJob, "");

	}

	/**
	 * One worker pass: check the stop flag, fetch one batch, back up its user, or sleep a minute
	 * when there is none. Every exception is caught, so the task always completes normally and the
	 * timer replaces it.
	 */
	private void uploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
			logger.debug("....inside while loop..........", PCHelperConstant.isBrevityLogging());
			
			BackupBatch backupBatch = null;
			
		    try {

		      boolean isTomcatRunning = true;
		      // An error while reading the flag is logged, and the pass continues as if the job
		      // were running.
		      if (MemoryStore.get(IS_JOB_RUNNING)!= null){
		        isTomcatRunning = (Boolean)MemoryStore.get(IS_JOB_RUNNING);
		      }
		      logger.debug("........Is tomcat job running........."+isTomcatRunning);
		      if (!isTomcatRunning) {
		        logger.error("..Tomcat job is going to be stopped.. so stopping upload ....");
		        return;
		      }

		    } catch (Exception e) {
		      logger.error("Exception While stopping :" + e.getMessage());
		    }

		   
		    try{
			    logger.debug("........Before getFileForProcessing........." );
			    // All workers share this job instance, so the synchronized fetch lets only one
			    // worker query for a batch at a time.
			    backupBatch = getFileForProcessing(cloud);
			    if (backupBatch!=null){
			    	logger.debug("........Before getFileForProcessing1........."+backupBatch.getUserName() );
			    	}
				if (backupBatch != null) {
					
					logger.debug(backupBatch.getId().toString()+"...assigning batch......"+ backupBatch.getUserName());
					// The user is looked up by the batch's user name, and the batch start
					// timestamp is passed down into the delta processing.
					User user = msService.getUserInfo(cloud.getCloudId(), backupBatch.getUserName());
					crawlIndUserData(cloud, user, backupBatch.getBatchStartTimestamp());
					logger.error(backupBatch.getId().toString() + " %%%%%%% batch completed for user ...." + backupBatch.getUserName());
				} else {
					logger.debug("....no batch wit for 1 mins ....");
					// The sleep keeps the pool thread busy for a minute before the task completes,
					// which spaces out empty polls.
					Thread.sleep(TimeUnit.MINUTES.toMillis(1));
				}
			    logger.debug("Thread ready for next batch .... " );
		    } catch (Exception e) { 
		    	e.printStackTrace();
		    	logger.error("exception inside MailAutoCrawlJob .... "+ e.getMessage());
		    	logger.trace("exception inside MailAutoCrawlJob ...." + e);
		    } 
		    logger.error("no batch to upload so wait and then retry>>>>");
	}

	/**
	 * Fetches the next incomplete Outlook backup batch for processing by the
	 * calling thread
	 * 
	 * @param cloud
	 * @return
	 */
	private synchronized BackupBatch getFileForProcessing(Cloud cloud) {
		BackupBatch backupBatch 			= msService.getIncompleteBatch(cloud.getCloudId(),Device.TYPE.OUTLOOK.name());
		if(backupBatch == null){
			logger.debug("...no batch to process...");
		}else{
			logger.debug("...starting  batch to process..."+ backupBatch.getUserName());
		}
			
		return backupBatch;
	}
	
	/**
	 * Installs the static timer task once. Each run blocks on pool.take() until some worker
	 * finishes and then submits exactly one replacement, so the number of outstanding tasks does
	 * not grow past the seeded count.
	 */
	public void checkThreadStatusAndStartUpload(Cloud cloud, ExecutorService executor, CompletionService<String> pool ) {


		if (crawlTimer == null) {
			crawlTimer = new Timer();
		}

		if (crawlTimerTask == null) {

			crawlTimerTask = new TimerTask() {

				@Override
				public void run() {
					try  {
						logger.debug("Check the task is completed>>>>>>>>", PCHelperConstant.isBrevityLogging());
						Future<String> future = pool.take();

						// Futures returned by take() are already completed, so this branch runs
						// for each one taken.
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

			// Timer.schedule with a period is fixed-delay: the first run is after 1 second, and
			// each later run starts 1 second after the previous one ends. That allows at most
			// about one replacement per second.
			crawlTimer.schedule(crawlTimerTask, 1000L, 1000L);
		}

	}

	/**
	 * check the cloud license.
	 * @param cloud
	 * @return
	 */
	private boolean vaildatedLicensceStatus(Cloud cloud) {
		if (cloud.getValidityPeriod() >= System.currentTimeMillis() 
				&& cloud.getStatusCode().equals("ACTIVE")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Enabled if any customisable detail is named "Exchange Backup Enabled", ignoring case. Only
	 * the name is checked, not any value.
	 */
	private boolean isExchangeBackupEnabled(Cloud cl) {
		boolean isExchangeBackupEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		// Removes null entries from the list the cloud returns before the scan.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
						&& "Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
					isExchangeBackupEnabled = true;
					break;
				}
			}
		}

		return isExchangeBackupEnabled;
	}
	
	private void crawlIndUserData(Cloud cloud, User user, long batchStartTime) {
		logger.debug(user.getExchangePolicyName()+ "...mail process started user...." + user.getUserName());
		uploadMailsForUser(cloud, batchStartTime, user);
		logger.debug(user.getExchangePolicyName()+ "...mail process ended user...." + user.getUserName());
	}
	
	
	/**
	 * Checks run in this order: device, blocked or deleted, suspended restore, then policy. Any
	 * failing check ends the user without backup.
	 */
	private void uploadMailsForUser(Cloud cloud, long batchStartTime, User user) {
			boolean isPolicyModified = false;
			logger.debug("....inside for mail loopss.........." + user.getUserName());
			String userName = user.getUserName();
			Device device = msService.getMailDeviceForUserName(cloud.getCloudId(),userName);
			if(device == null){
				logger.debug("... no outlook device for user... "+ userName);
				return;
			}
			if(device.isBlocked() || device.isDeleted()){
				logger.debug("... device blocked for user... "+ userName);
				return;
			}
			RestoreEvents restoreEvents = msService.getRestoreEventsByUUID(cloud.getCloudId(), device.getDeviceUUID());
			if(restoreEvents!=null && restoreEvents.isSuspendBackup()){
				logger.error(".....restore is running so backup cannot continue...  ");
				return;
			}
			int cloudId = cloud.getCloudId();
			OfficeBackupPolicy officeBackupPolicy = msService.getOfficeBackupPolicyForUserName(cloud.getCloudId(),user.getUserName(),EX_POLICY_TYPE);
			// The local copy is found by the fetched policy's name, so a renamed policy counts as
			// missing locally.
			OfficeBackupPolicy officeBackupPolicyFromLocal  = msService.getOfficeBackupPolicyFromLocal(cloud.getCloudId(), officeBackupPolicy.getPolicyName());
			if(device!=null){
				// User-defined folders are merged into the fetched policy before the save below,
				// so the stored copy includes them.
				setInclusionAndExclusionFolders(userName, device,cloudId,officeBackupPolicy);
			}	
			
			if (officeBackupPolicyFromLocal == null) {
				logger.debug(user.getUserName()+ "..... policy local .... null..");
			}
			logger.debug(user.getUserName() + "...officeBackupPolicyFromLocal...");

			// Save policy locally when missing or modified
			OfficeBackupPolicy officeBackupPolicyFromLoc = officeBackupPolicyFromLocal;
			try {
				// Example: with no local copy, the fetched policy is saved and also used as the
				// local policy, with isPolicyModified false. If the local timestamp differs, the
				// policy is saved and isPolicyModified is true. A failed save is logged, and
				// processing continues.
				if (officeBackupPolicyFromLocal == null || (officeBackupPolicy.getLastModifiedTimestamp() != officeBackupPolicyFromLocal.getLastModifiedTimestamp())) {
					if(officeBackupPolicyFromLocal == null){
						officeBackupPolicyFromLoc = officeBackupPolicy;
					}else{
						isPolicyModified = true;
					}
					msService.saveOfficeBackupPolicy(cloud.getCloudId(), officeBackupPolicy);
				}
			} catch (Exception e) {
				logger.error("...error trying to save local policy");
			}

			try { 
				logger.debug(user.getUserName()+ "users list1......................................."+  user);
				logger.debug(user.isExchangeBkpEnabled()+ "users list1......................................."+  user.isActive());
				// Only an active user with Exchange backup enabled is processed. Device and policy
				// work above happens even for other users.
				if (user != null && user.isActive() && user.isExchangeBkpEnabled()) {
					logger.error(user.getUserName()+ " %%%%%%% mail process started for user ...");
					processUser(user, cloud, officeBackupPolicy, officeBackupPolicyFromLoc, isPolicyModified, batchStartTime);
					logger.error(user.getUserName()+ " %%%%%%% mail process ended for user ...");
				}
			    
			    logger.debug("Thread ready for next user11 .... " );
		  
				
		    } catch (Exception e) { 
		    	e.printStackTrace();
		    	logger.error(user.getUserName()+"exception inside MailAutoCrawlJob .... "+ e.getMessage());
		    	logger.trace("exception inside MailAutoCrawlJob ...." + e);
		    } 
			
	}

	/**
	 * Copies the id and path of each user-defined inclusion and exclusion folder into the policy's
	 * own lists. Entries are appended without checking for ones already present.
	 */
	private void setInclusionAndExclusionFolders(String userName, Device device, int cloudId,
			OfficeBackupPolicy officeBackupPolicy) {
		List<BackupFolders> inclusionbackupFolders = new ArrayList<BackupFolders>();
		List<UserDefinedFolders> userDefinedFoldersList = msService.getAllUserDefinedInclusionFolders(cloudId, device.getDeviceUUID(),userName);
		if(!CollectionUtils.isEmpty(userDefinedFoldersList)){
			for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
				BackupFolders backupFolderElement = new BackupFolders();
				backupFolderElement.setId(userDefinedFolders.getId());
				backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
				inclusionbackupFolders.add(backupFolderElement);
			}
		}
		
		List<ExcludedFolders> exclusionbackupFolders = new ArrayList<ExcludedFolders>();
		List<UserDefinedFolders> exclusionuserDefinedFoldersList = msService.getAllUserDefinedExclusionFolders(cloudId, device.getDeviceUUID(),userName);
		if(!CollectionUtils.isEmpty(exclusionuserDefinedFoldersList)){
			for (UserDefinedFolders userDefinedFolders : exclusionuserDefinedFoldersList) {
				ExcludedFolders backupFolderElement = new ExcludedFolders();
				backupFolderElement.setId(userDefinedFolders.getId());
				backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
				exclusionbackupFolders.add(backupFolderElement);
			}
		}
		
		// A null or empty list is replaced with a new ArrayList so that addAll below has a list to
		// append to.
		if (CollectionUtils.isEmpty(officeBackupPolicy.getBackupFolders())) {
			officeBackupPolicy.setBackupFolders(new ArrayList<>());
		}
		if (CollectionUtils.isEmpty(officeBackupPolicy.getExcludedFolders())) {
			officeBackupPolicy.setExcludedFolders(new ArrayList<>());
		}
		
		officeBackupPolicy.getBackupFolders().addAll(inclusionbackupFolders);
		officeBackupPolicy.getExcludedFolders().addAll(exclusionbackupFolders);
	
	}




	/**
	 * Method that get the user name from the user object and then process the user
	 * specific mail backup settings and identify all the delta changes to the user's
	 * mailbox and process the same
	 * 
	 * @param user
	 * @param cloud
	 * @param oneDriveBackupPolicy
	 * @param oneDriveBackupPolicyFromLocal
	 * @param isPolicyModified
	 * @param batchStartTime
	 */
	public void processUser(User user, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
							OfficeBackupPolicy oneDriveBackupPolicyFromLocal, boolean isPolicyModified,
							long batchStartTime) {
		try {
			String userName = user.getUserName();
			logger.debug("Processing " + userName);
			
			Device  device = msService.getMailDeviceForUserName(cloud.getCloudId(),userName);
			if(device == null){
				logger.debug("... no onedrive device for user... "+ userName);
				return;
			}
			if(device.isBlocked() || device.isDeleted()){
				logger.debug("... device blocked for user... "+ userName);
				return;
			}
			List<PrivacyGateway> list = oneDriveBackupPolicy.getPrivacyGateways();
			Set<String> gateWays = new HashSet<String>();
			for (PrivacyGateway gateway : list) {
				gateWays.add(gateway.getGatewayName());
			}
			 // Backup runs only when this component's name matches the policy's agent field,
			 // ignoring case. Otherwise the user is skipped.
			 if (!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
		          logger.error(PCHelperConstant.getComponentName()+".....wrong agent for backup..." +oneDriveBackupPolicy.getMsAppBluKrypt());
		          return;
			 }
			// A false result from isBkpAllowed starts a new run, and true is logged as already
			// forced and skipped. The local policy's name is passed, which is non-null after
			// uploadMailsForUser's fallback.
			boolean alreadyBkpStarted = msService.isBkpAllowed(cloud.getCloudId(),device,userName, oneDriveBackupPolicyFromLocal.getPolicyName());
			if (!alreadyBkpStarted) {
				boolean isFullBkp = isFullBkpStarted(cloud, device, userName);
				// The event hub is saved first so that its id can be passed into delta processing
				// and its status updated afterwards.
				ObjectId eventHubId = updateEventHub(cloud, device);
				if (eventHubId == null) {
					// the failed save is logged; without its event hub the backup cannot start
					return;
				}
				msService.processDeltaChangesForUserMail(user, cloud, oneDriveBackupPolicy, isPolicyModified, isFullBkp, eventHubId.toString(),batchStartTime, device);
				
				msService.updateEventHubOdStatus(cloud.getCloudId(), eventHubId);
			} else {
				logger.debug("... backup already forced....");
			}
			
			logger.debug(" processed user .............. " + userName);
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("" + e);
			logger.error("Exception inside MailAutoCrawlJob Processor PooledConnectionFactory !" + e.getMessage());
		}
	}
	
	
	/**
	 * True if any event hub for the device has the action FULL_BACKUP, ignoring case. An empty or
	 * null list gives false.
	 */
	private boolean isFullBkpStarted(Cloud cloud,Device device, String userName) {
		boolean fullBkpStarted = false;
		List<EventHub> list = msService.getEventHubForDeviceUUID(cloud.getCloudId(),device.getDeviceUUID());
		if (!CollectionUtils.isEmpty(list)) {
			for (EventHub eventHub : list) {
				if (eventHub != null && "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
					fullBkpStarted = true;
					break;
				}
			}
		}

		return fullBkpStarted;
	}

	/**
	 * Strips brackets and whitespace, then splits on commas. For example, "[1, 2, 3]" becomes
	 * "1,2,3" and then {1, 2, 3}. An input of "[]" leaves one empty piece, so parseInt throws
	 * NumberFormatException.
	 */
	public static int[] toIntArray(String input) {
		String beforeSplit = input.replaceAll("\\[|\\]|\\s", "");
		String[] split = beforeSplit.split("\\,");

		int[] result = new int[split.length];
		for (int i = 0; i < split.length; i++) {
			result[i] = Integer.parseInt(split[i]);
		}
		return result;
	}
	
	/**
	 * Builds a START_BACKUP event with CREATED status and STARTED od status, credited to
	 * "Schedule" and aimed at the device's user and UUID. It returns the saved id, or null if the
	 * save throws.
	 */
	public ObjectId updateEventHub(Cloud cloud,Device device) {
		logger.debug("calling updateEventHub ....");
		ObjectId eventHubId = null;
		try {
			int cloudId = cloud.getCloudId();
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
	
}
