package com.pg.service.impl;

import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MailFolderDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.MessageDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
    private UserDao userDao;
    private DeviceDao deviceDao;
    private MSUtilDao msUtilDao;
    @Autowired
    private UtilDao utilDao;
    private BackUpImageDao backUpImageDao;
    @Autowired
    private RetryPolicyFactory retryPolicyFactory;

    private String handleMailItems(List<Message> currentPage, String deviceUUID,
			String userName, String emailId, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			boolean isFullBackup, String deviceDestCollection, String deltaToken, String eventHubId, long batchStartTime) {
		int folder = 0;
		int noOfFiles = 0; 
		int cloudId = cloud.getCloudId();
		
		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID,
				oneDriveBackupPolicy.getPolicyName(), BackupBatch.STATUS.QUEUED.name());
		String orgPolicyName = oneDriveBackupPolicy.getPolicyName();
		String batchId = backupBatch.getId().toString();
		logger.debug(userName + "... files to process user... " + batchId );
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId,batchId);
		logger.debug(batchId + "....user...." + userName);
		if(batch == null) {
			logger.debug("....user1...." +userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
			batchId = batch.getId().toString();
			logger.debug(batchId + "....user2...." +userName + "...." + batch.getStatus());
			logger.debug(batchId + "....user2 delete batch...." +userName + "...." + batch.getStatus());
			ODBBackupBatch odbBackupBatch = new ODBBackupBatch();
			BeanUtils.copyProperties(backupBatch, odbBackupBatch);
			odbBackupBatch.setId(new ObjectId(batchId));
			backupBatch = msUtilDao.deleteAndCreateBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(), odbBackupBatch);
		}
		
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
		
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug(".....not in scanning...." + batch.getStatus());
			backupBatch.setStatus("STARTED");
			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batchId);
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			utilDao.saveBackupAttempt(cloudId, backupAttempt);
			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			
			if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {
				this.addScanningAttempt(cloudId, batchId, backupBatch);
			}

			backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
			batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
			this.updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
		}
		batch = backUpImageDao.getBackupBatchById(cloudId,batchId);
		
		List<Message> folders = new ArrayList<>();
		Map<String, String> folderMap = new HashMap<>();
		int i = 0;
		logger.debug(userName + "......folders.... " + folders.size() );
		logger.debug("... files to process... " + currentPage.size());
		DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);
		boolean isNewDevice = false;
		if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
			isNewDevice = true;
		}
    		com.microsoft.graph.models.User userFound = null;
    		
		 // single quotes are doubled so the address stays a literal inside the OData filter
		 String escapedEmailId = StringUtils.replace(emailId, "'", "''");
		 UserCollectionPage iUserCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users().buildRequest().filter("mail eq " + "'"+escapedEmailId+"'").top(1).get());
		 for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
			 	logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
			 	if(emailId.equalsIgnoreCase(userObj.mail) && emailId.equalsIgnoreCase(userObj.userPrincipalName)) {
					 userFound = userObj;
					 break;
				 }
		 }
		
		 if(userFound == null) {
			 for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
			 	 if(emailId.equalsIgnoreCase(userObj.mail)) {
				 userFound = userObj;
				 break;
				 }
			 }
		 }
		 
		 if(userFound == null) {
			 logger.error(".... user not found ..." + userName);
			 return "";
		 }
		 
		String userPrincId = userFound.id;
		 UserRequestBuilder users = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId));
		 MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
			
		 logger.debug(mailFolders + ".. mail-folders..." + userName);
			
		 String deltaLink = "";
		 MailFolderDeltaCollectionPage deltaPage = null;
		 if(isFullBackup) {
		 deltaToken = "";
		 }
			

	     try {
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders().delta().buildRequest().get());
		} catch(GraphServiceException graphException) {
			logger.error("...error trying to get folders..... " + graphException.getResponseCode());
			return "ACCESS_DENIED";
		}
		   
		    boolean isNextPageExists = false;
		    List<MailFolder> mailcurrentPage = null;
			List<MailFolder> listFolderItems = new ArrayList<>();
			List<microsoft.exchange.webservices.data.core.service.folder.Folder> archivelistFolderItems = new ArrayList<>();
	    	       do {
	    	    	   		if(this.isBkpStopped(cloudId, batchId)) {
								return "";
							}
	    	    	   		mailcurrentPage = deltaPage.getCurrentPage();
						 	listFolderItems.addAll(mailcurrentPage);
	    	    	   	   deltaLink = deltaPage.deltaLink();
	    	    	   	    if (deltaLink == null) {
	    	    	   	     deltaLink = ((MailFolderDeltaCollectionRequestBuilder) deltaPage.getNextPage())
								.getRequestUrl().replaceFirst("https://graph.microsoft.com", "");
	    	    	   	   }
	    	    	   
	    	    	   deltaToken = getDeltaToken(deltaLink);
	    	    	   
	    	    	   if(deltaPage.getNextPage() == null) {
	    	    		   break;
	    	    	   }
	               // We have a new page to process 
	    	    	 deltaPage = (MailFolderDeltaCollectionPage) ((MailFolderDeltaCollectionRequestBuilder) deltaPage.getNextPage()).buildRequest().get();
	    	    	       i++;
	    	    	           if (!(mailcurrentPage.size() > 0)) {
	    	    	               break;
	    	    	           }
	    	    	           
	    	    	           isNextPageExists = true;
	    	    	       } while(isNextPageExists);
			
		logger.debug(deltaToken + "...total folders.. " + listFolderItems.size());
		
		List<MailFolder> sublistItems = new ArrayList<>();
		Map<String, String> folderPathMap = new HashMap<>();
		String rootId = getRootFolderId(userPrincId);
		
		listFolderItems.forEach(fol1 -> {
			
    			MailFolder folderval = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders().byId(fol1.parentFolderId).buildRequest().get());
    			if(folderval.id.equalsIgnoreCase(rootId)) {
    				folderPathMap.put(fol1.id, fol1.displayName);
    			}
    	if (fol1.childFolderCount > 0) {
				this.addChildFoldersList(userPrincId, sublistItems, folderPathMap, fol1);
					}
		});
		
		deltaToken = "";
		if(cloud.getMailRecoverableItemsEnabled()==1) {
			final String userPrincIdStr2 = userPrincId;
			MailFolder mailFolder = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders("recoverableitemsdeletions").buildRequest().get());
			folderPathMap.put(mailFolder.id, "Recoverable Items");
			
			mailFolder = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincIdStr2).mailFolders("RecoverableItemsPurges").buildRequest().get());
			folderPathMap.put(mailFolder.id, "Purged Items");
		}
		
		Map<String, String> inplaceFolderPathMap = new HashMap<>();
		
		if(oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
			EWSAppSetting appSetting = msUtilDao.getEwsAppSettingDetail(cloudId);
			logger.debug(".....ewsapppp......" + appSetting.getClientId());
			String token = this.getEWSAccesToken(appSetting.getClientId(),appSetting.getClientSecretKey(),appSetting.getTenantId());
			ExchangeService service = this.getAuthenticatedService(token,emailId);
			 inplaceFolderPathMap = this.getInPlaceArchiveFolders(service,emailId);
		}
		
		Map<String, String> deltaMap = new HashMap<>();
		boolean allTokenDeleted = true;
		
		if(oneDriveBackupPolicy.isContactsEnabled()) {
			folderPathMap.put("contacts", "contacts");
		}
		
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			if(!isFullBackup) {
				deltaToken = msUtilDao.getDeltaLinkForPathAndUser(entry.getValue(), userName);
			}
			logger.debug("...all paths....." + entry.getValue() + "...." + deltaToken);
			if(!StringUtils.isEmpty(deltaToken)) {
				allTokenDeleted = false;
			}
			deltaMap.put(entry.getValue(), deltaToken);
		}
		
		if(oneDriveBackupPolicy.isContactsEnabled()) {
			folderPathMap.remove("contacts");
		}
		
		if(allTokenDeleted) {
			isFullBackup = true;
			msUtilDao.updateFullBkpforBatch(cloudId, batchId);
			batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		}
		
		removeDeletedFolderFiles(cloudId, userName, deviceUUID, folderPathMap, deviceDestCollection, userPrincId, inplaceFolderPathMap);
		
		boolean diffBlukrypt = false;
		
		 String userPrincIdStrVal = userFound.id;
		if(!batch.isFullBackup()) {
		}
		
		int totalCount = 0;
		
		int totalFolderCount = folderPathMap.size();
		int folderProcessed = 0;
		diffBlukrypt = false;
		 for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			 folderProcessed++;
			 String folderId = entry.getKey();
			 MailFolder fol = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincIdStrVal).mailFolders().byId(folderId).buildRequest().get());
			 String parentPath = entry.getValue();
			 String actualPath = parentPath;
			 if(entry.getValue().contains("/")) {
				 String[] parentPatharr = entry.getValue().split("/");
				 parentPath = parentPatharr[0];
			 }
			 boolean isFileAllowed = this.handleMailElement(actualPath, parentPath, oneDriveBackupPolicy, deviceUUID, userName, cloudId, false, cloud);
			 if(!isFileAllowed) {
				 continue;
			 }
			 folderMap.put(fol.displayName, fol.id);
			 totalCount += fol.totalItemCount;
			 String messagesDelta = "";
				MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
				if(deltaMap.get(entry.getValue()) != null) {
					messagesDelta = deltaMap.get(entry.getValue());
					messagesDelta = getDeltaToken(messagesDelta);
				}
				if(isFullBackup) {
					messagesDelta = "";
				}
			 
				int j = 0;
				List<Option> requestOptionsPagination = new LinkedList<>();
				requestOptionsPagination.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
				
				try {
					final String messageDeltaFinal = messagesDelta;
					if (StringUtils.isEmpty(messagesDelta)) {
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
										.select("id,from,toRecipients,body,subject").get());
							} else {
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination).deltaToken(messageDeltaFinal)
										.select("id,from,toRecipients,body,subject").get());
							logger.debug("... old delta... ..." + messagesDelta);
					}
				} catch(ClientException ee) {
					logger.debug(folderId + "...fol retry..." + fol.displayName + "..." + fol.id);
					if(!StringUtils.isEmpty(ee.getMessage()) && (ee.getMessage().contains("SyncStateNotFound") | ee.getMessage().contains("SyncStateInvalid"))) {
						messagesDelta = "";
						logger.debug("..invalid state found for folder and user..." + userName + "...." + entry.getValue());
						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messagesDelta);
						continue;
					}
					boolean crawlCompleted = false;
					do{
						try {
							if(this.isBkpStopped(cloudId, batchId)) {
								return "";
							}
							
							logger.error(userPrincId + "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..." + ee.getMessage());
							logger.error(folderProcessed + "/" + totalFolderCount + "...foldersprocessed ..." + ee.getMessage());
							try {
								Thread.sleep(10 * 6000);
							} catch (InterruptedException e2) {}
							if (StringUtils.isEmpty(messagesDelta)) {
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());
								crawlCompleted = true;
							} else {
								final String messageDeltaFinal = messagesDelta;
								logger.debug("... old delta... ..." + messagesDelta);
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest().deltaToken(messageDeltaFinal).select("id,from,toRecipients,body,subject").get());
								crawlCompleted = true;
							}
						}catch (ClientException eee) {
							crawlCompleted = false;
						}
						
					} while(crawlCompleted != true);
					
				}
				logger.debug("....deltapage..." + iMessageDeltaCollectionPage);
				if(iMessageDeltaCollectionPage == null) {
					continue;
				}
				boolean isNextPageExistsv = false;
				 String messDeltaLink = "";
				 String nextRequestUrl = "";
				 String prevRequestUrl = "";
				 List<Message> currentPage2 = null;
				do {
				try {
					if(this.isBkpStopped(cloudId, batchId)) {
					    return "";
					}
					oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
					if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
						logger.error(PCHelperConstant.getComponentName() +  ".....wrong agent for backup..." + oneDriveBackupPolicy.getMsAppBluKrypt());
						diffBlukrypt = true;
						break;
					}
			
					 currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();
					 
					 String path = fol.displayName;
					 if(!StringUtils.isEmpty(folderPathMap.get(fol.id))) {
						 path = folderPathMap.get(fol.id);
					 }
					 
					 Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();
					 Set<String> messageSet = new HashSet();
					 Set<String> deletedMessageSet = new HashSet();
					 for (Message message : currentPage2) {
						 boolean isFromAllowed = true;
						 boolean isToAllowed = true;
						 boolean isSubjectAllowed = true;
						 String fromVal = "";
						 String toVal = "";
						 String subject = "";
						 if(mailFilterMap != null && mailFilterMap.size() > 0) {
							 for (Map.Entry<String, String> filterEntry : mailFilterMap.entrySet()) {
								if("from".equalsIgnoreCase(filterEntry.getKey())) {
									fromVal = filterEntry.getValue();
								}
								if("to".equalsIgnoreCase(filterEntry.getKey())) {
									toVal = filterEntry.getValue();
								}
								if("subject".equalsIgnoreCase(filterEntry.getKey())) {
									subject = filterEntry.getValue();
								}
								
							 }
							 if(!StringUtils.isEmpty(fromVal)) {
								 isFromAllowed = fromFilterCheck(message, fromVal);
							 }
							 if(!StringUtils.isEmpty(toVal)) {
								 isToAllowed = toFilterCheck(message, toVal);
							 }

							 if(!StringUtils.isEmpty(subject)) {
								 String[] subjectArr = subject.split(",");
								 List<String> subjList = new ArrayList<>();
								 subjList = Arrays.asList(subjectArr);
								 if(!CollectionUtils.isEmpty(subjList)) {
									 for (String subj : subjList) {
										 if(!StringUtils.isEmpty(message.subject) && isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase())) {
											 isSubjectAllowed = false;
										 	}
										 }
								 }
							 }
						 }
						 boolean isMailAllowed = true;
							if(!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)) {
								if(!isFromAllowed) {
									isMailAllowed  = false;
								}
							}
							if(!StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
								if(!isToAllowed) {
									isMailAllowed  = false;
								}
							}
							if(!StringUtils.isEmpty(subject) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
								if(!isSubjectAllowed) {
									isMailAllowed  = false;
								}
							}
							if(!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)) {
								if(!isSubjectAllowed && !isToAllowed && !isFromAllowed) {
									isMailAllowed  = false;
								}
								else {
									isMailAllowed  = true; 
								}
							}
							
							if(!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
								if(!isSubjectAllowed && !isToAllowed) {
									isMailAllowed  = false;
								}
								else {
									isMailAllowed  = true;
								}
							}
							
							if(!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal)) {
								if(!isSubjectAllowed && !isFromAllowed) {
									isMailAllowed  = false;
								}
								else {
									isMailAllowed  = true;
								}
							}
							
							if(!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
								logger.debug(message.subject + "...fromto condition...." + isToAllowed + ".." + isFromAllowed);
								if(!isToAllowed && !isFromAllowed) {
									isMailAllowed  = false;
								}
								else {
									isMailAllowed  = true;
								}
							}
							
							if (!isMailAllowed) {
								continue;
							}
								
							boolean mailAllow = true;
							 if(!isFullBackup) {
								 BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, message.id,deviceDestCollection,deviceUUID);
								 if(backUpImageold != null) {
									 BackUpImage imageDeletedold = msUtilDao.getBackupImageForItemIdWOStatus(cloudId, message.id,deviceDestCollection,deviceUUID);
									 logger.debug(imageDeletedold + "....--message-to-track backUpImageold....." + backUpImageold.getSubject());
									 logger.debug(path + "....message-to-track path....." + backUpImageold.getDevicePath());
									 
									 if(imageDeletedold == null || !path.equalsIgnoreCase(backUpImageold.getDevicePath()) || (oneDriveBackupPolicy.isCreateMailLinkEnabled() && !backUpImageold.isMailLinkGenerated())) {
										 mailAllow = true;
									 } else {
										 mailAllow = false;
									 }
								 } else {
									mailAllow = true; 
								 }
							 }
							 // delta responses mark removed messages with "@removed"
							 boolean isDeleted = false;
							 JsonElement jsonElement = (JsonElement) message.additionalDataManager().get("@removed");
							 if(jsonElement != null) {
								 isDeleted = true;
							 }
							if(!mailAllow && !isDeleted) {
								continue;
							}
							
							 if(isDeleted) {
								 deletedMessageSet.add(message.id);
							 } else {
								 messageSet.add(message.id);
							 }
					 }
				
					 logger.debug("....after iteraion..." + messageSet.size());
					 int currentFiles = processMessageList(messageSet, deletedMessageSet, deviceUUID, userName, cloudId, oneDriveBackupPolicy, isFullBackup, batchId, folderMap, i, path,userFound.id, deviceDestCollection, eventHubId, isNewDevice);
					 noOfFiles += currentFiles;
					 
					 if(iMessageDeltaCollectionPage != null && iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(((MessageDeltaCollectionRequestBuilder) iMessageDeltaCollectionPage.getNextPage()).getRequestUrl())) {
						 msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, ((MessageDeltaCollectionRequestBuilder) iMessageDeltaCollectionPage.getNextPage()).getRequestUrl());
					 }
					 
			    	   			if(iMessageDeltaCollectionPage.getNextPage() == null) {
			    	   				messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
			    	   				msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
			    	   				break;
			    	   			}
			    	   			messDeltaLink = ((MessageDeltaCollectionRequestBuilder) iMessageDeltaCollectionPage.getNextPage()).getRequestUrl();
			    	   			nextRequestUrl = ((MessageDeltaCollectionRequestBuilder) iMessageDeltaCollectionPage.getNextPage()).getRequestUrl();
			    	   			String deltaTokenval = getDeltaToken(nextRequestUrl);
			    	   			logger.debug(folderProcessed + "/" + totalFolderCount + "....before calling next page ..." + noOfFiles + "..noofiles...." + deltaTokenval);
			    	   			if(StringUtils.isEmpty(deltaTokenval)) {
			    	   				logger.debug(".....NODELTA...." + messDeltaLink);
			    	   				logger.debug(fol.displayName + "...................$$CRAWLSTATUS$$............" + userName + "............ " + j +"..."+ noOfFiles + "/"+totalCount);
			    	   				break;
			    	   			}
			    	   			try {
			    	   				iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
			    	   						.deltaToken(deltaTokenval)
			    	   						.select("id,from,toRecipients,body,subject")
			    	    	   				.get());
			    	   			} catch(ClientException ee) {
			    	   				ee.printStackTrace();
			    	   				boolean crawlCompleted = false;
			    	   				do{
			    	   					try {
			    	   					logger.error(userPrincId + "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..." + ee.getMessage());
			    	   					logger.error(folderProcessed + "/" + totalFolderCount + "...foldersprocessed stacktrace ..." + noOfFiles + "......" + ee.getMessage());
			    	   					try {
											Thread.sleep(10 * 6000);
			    	   					} catch (InterruptedException e2) {}
			    	   					if (StringUtils.isEmpty(messagesDelta)) {
			    	   						
												iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
			    									.select("id,from,toRecipients,body,subject").get());
												crawlCompleted = true;
			    								} else {
			    									final String messageDeltaFinal = messagesDelta;
			    									logger.debug("... old delta... ..." + messagesDelta);
												iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
			    										.deltaToken(messageDeltaFinal)
			    										.select("id,from,toRecipients,body,subject").get());
			    									crawlCompleted = true;
			    								}
			    	   				  } catch(GraphServiceException eee) {
			    	   					 logger.error("...graph exception retry..." + eee.getResponseCode());
			    	 	     		    crawlCompleted = false;
			    	 	     	   }catch(ClientException eee) {
			    	 	     		  logger.error("...Client  exception retry..." + eee.getMessage());
			    	 	     		 crawlCompleted = false;
			    	 	     	  }
			    	   				 } while(crawlCompleted != true);
			    	   				
			    	   				}
			    	   			logger.debug("....end of calling next page ...");
			    			if(iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(((MessageDeltaCollectionRequestBuilder) iMessageDeltaCollectionPage.getNextPage()).getRequestUrl())) {
			    				nextRequestUrl = ((MessageDeltaCollectionRequestBuilder)  iMessageDeltaCollectionPage.getNextPage()).getRequestUrl();
			    			}
			    				if(!StringUtils.isEmpty(nextRequestUrl)) {
			    					prevRequestUrl = nextRequestUrl;
			    				}
			    				j++;
			    	     	   if (currentPage2.size() <= 0) {
			    	     		   if(messDeltaLink == null) {
			    	     			   messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
			    	     		   }
			    	     		  msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
			    	     		   break;
			    	     	   }
			    	     	  
			    	     	   isNextPageExistsv = true;
			    	      logger.debug(backupBatch.getId().toString() + "... "+fol.displayName + "...................$$CRAWLSTATUS$$............" + userName + "............ " + j +"..."+ noOfFiles + "/"+totalCount);
			    	  } catch(GraphServiceException e) {
			    		  if (e.getResponseCode() == 401) {
								try {
								Thread.sleep(60 * 2000);
								} catch (InterruptedException e1) {}
			    		  }
			    		  
			    		  logger.debug(e.getResponseCode() + "...token waited ..." + nextRequestUrl);
			    		  if(StringUtils.isEmpty(nextRequestUrl)) {
			    			  nextRequestUrl = prevRequestUrl;
			    		  }
			    		  
			    		  logger.debug("....trying after 401...." + emailId +"..." + userName + "...." + folderId);
			    		  if(StringUtils.isEmpty(nextRequestUrl)) {
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
									.select("id,from,toRecipients,body,subject").get());
			    		  } else {
			    			  logger.debug("... old delta1... ..." + nextRequestUrl);
			    			  String deltaTokenval = getDeltaToken(nextRequestUrl);
							iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta()
			    					.buildRequest(requestOptionsPagination)
								.deltaToken(deltaTokenval)
			    					.select("id,from,toRecipients,body,subject")
			    					.get());

			    		  }
			    		  logger.debug("...token waited11 ..." + nextRequestUrl);
			    	  } catch(ClientException ee) {
			    		  ee.printStackTrace();

			    		  boolean isDeltaquerySucess = false;
			    		  do{
			    			  logger.debug(folderId + "....client exception eeeee wait for 5 sec... " + ee.getMessage());
			    			  logger.debug(nextRequestUrl + "....nextRequestUrl eeeee prevRequestUrl... " + prevRequestUrl);
			    			  logger.debug("....messDeltaLink... " + messDeltaLink);
			    			  try {
									Thread.sleep(5 * 1000);
									if(StringUtils.isEmpty(nextRequestUrl)) {
										nextRequestUrl = prevRequestUrl;
									}

									if(StringUtils.isEmpty(nextRequestUrl)) {
										logger.debug("...no nextRequestUrl....");
										iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta()
												.buildRequest(requestOptionsPagination)
												.select("id,from,toRecipients,body,subject").get());
									} else {
										logger.debug("... old delta1..new. ...");
										String deltaTokenval = getDeltaToken(nextRequestUrl);
										iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta()
												.buildRequest(requestOptionsPagination)
												.deltaToken(deltaTokenval)
												.select("id,from,toRecipients,body,subject")
												.get());
									}
									isDeltaquerySucess = true;
								} catch (Exception e) {
									isDeltaquerySucess = false;
								}
			    		  }while(isDeltaquerySucess != true);
			    		  logger.debug("...token waited11 ..." + nextRequestUrl);
			    	  } catch(Exception eee) {
			    		  eee.printStackTrace();
			    		  logger.error("..broken.... " + eee.getMessage());
			    		  isNextPageExistsv = false;
			    	  }
				} while(isNextPageExistsv);
		 }
		 
		 folderMap.forEach((path,itemId)->{
			    logger.debug("path  : " + path + " itemId : " +itemId);
			    FolderFileInfo folderFileInfo = new FolderFileInfo();
			    folderFileInfo.setItemId(itemId);
			    folderFileInfo.setItemPath(path);
			    folderFileInfo.setDeviceUUID(deviceUUID);
			    
			    msUtilDao.saveFolderItem(folderFileInfo);
			});
		
		try {
			logger.debug(".....is contacts enabled in office policy .... " + oneDriveBackupPolicy.isContactsEnabled());
			if(!diffBlukrypt && oneDriveBackupPolicy.isContactsEnabled()) {
			noOfFiles = this.findContacts(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound, deviceDestCollection, eventHubId);
			}
			logger.debug(".....is tasks enabled in office policy .... " + oneDriveBackupPolicy.isTasksEnabled());
			if(!diffBlukrypt && oneDriveBackupPolicy.isTasksEnabled()) {
				noOfFiles = this.findTasks(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound, deviceDestCollection, eventHubId);
			}
			
			logger.debug(userName + "...userNameval....inplacearchive flag.... " + oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());
			if(!diffBlukrypt && oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
				noOfFiles = this.handleEWSInPlaceMailArchive(userName, emailId, cloudId, archivelistFolderItems, noOfFiles, deviceUUID, batchId, userFound.id, eventHubId, deviceDestCollection, oneDriveBackupPolicy, isFullBackup, cloud);
			}
			
			if(!diffBlukrypt && oneDriveBackupPolicy.isCalendarEnabled()) {
				logger.debug("...start of calendars....");
				noOfFiles = this.findEWSCalendar(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound, deviceDestCollection, eventHubId);
				logger.debug("...end of calendars....");
			}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("... error trying to crawl contacts and tasks ...." + e.getMessage());
			}
				
		
		if(diffBlukrypt) {
			logger.debug("....diff blukrypt....");
			oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
			msUtilDao.saveBatch(cloudId, batchId, orgPolicyName, oneDriveBackupPolicy.getPolicyName(), eventHubId, oneDriveBackupPolicy.getMsAppBluKrypt());
		} else {
			backupBatch.setId(new ObjectId(batchId));
			backupBatch.setStatus("COMPLETED");
			long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());
		
			long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
			
			totalFilesCount = totalFilesCount + totalFailedCount;
			backupBatch.setNoOfFiles(totalFilesCount);
			batch.setNoOfFiles(0L);
			batch.setTotalNoOfFiles(""+totalFilesCount);
			backupBatch.setTotalNoOfFiles(""+totalFilesCount);
			
			batch.setStatus(BackupBatch.STATUS.SCANNING.toString());
			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());
			msUtilDao.updateBatchDetails(cloudId,backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion11..." + backupBatch.getId().toString());
			msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion22..." + backupBatch.getId().toString());
			
			this.updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);
			
			logger.debug(folder  + "." + "....folder + file......." + totalFilesCount);
			logger.debug(".....nooffiles....." + totalFilesCount);
		}
		 return deltaToken;
	}
	
	
}
