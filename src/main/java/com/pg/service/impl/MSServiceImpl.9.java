package com.pg.service.impl;

import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.UserCollectionPage;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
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
import microsoft.exchange.webservices.data.core.service.folder.Folder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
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

	/**
	 * Walks the user's mail folders by delta query, applies the policy's mail
	 * filters, hands changed and removed messages on for backup and then
	 * completes the batch.
	 */
	private String handleModifiedMailItems(String deviceUUID, String userName, String emailId, int cloudId,
			OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, String deltaToken,
			String eventHubId, long batchStartTime, Cloud cloud) {
		Device device = this.deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

		int folder = 0;
		int noOfFiles = 0;

		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());
		String orgPolicyName = oneDriveBackupPolicy.getPolicyName();
		
		String batchId = backupBatch.getId().toString();
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug(".....not in scanning...." + batch.getStatus());
			backupBatch.setStatus("STARTED");
			BackupAttempt backupAttempt = this.utilDao.getLastBackupAttemptById(cloudId, backupBatch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			this.utilDao.saveBackupAttempt(cloudId, backupAttempt);
			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());

			if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {
				addScanningAttempt(cloudId, batchId, backupBatch);
			} 
			backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
			batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
		}
		batchId = backupBatch.getId().toString();
		batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

		List<Message> folders = new ArrayList<>();
		Map<String, String> folderMap = new HashMap<>();
		DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);

		boolean isNewDevice = false;
		if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
			isNewDevice = true;
		}

		int i = 0;

		logger.debug(userName + "......folders.... " + folders.size());
		i = 0;

		String userPrincId = this.getAzureUserId(emailId);
		if (StringUtils.isEmpty(userPrincId)) {
			logger.error(".... user not found ..." + userName);
			return "";
		}
		MailFolderCollectionRequestBuilder mailFolders = retryPolicyFactory
				.executeWithRetry(() -> this.getGraphClient().users(userPrincId).mailFolders());
		logger.debug(".. mail folders..." + userName);

		String deltaLink = "";

		MailFolderDeltaCollectionPage deltaPage = null;
		if (isFullBackup) {
			deltaToken = "";
		}

		deltaPage = mailFolders.delta().buildRequest().get();

		boolean isNextPageExists = false;
		List<MailFolder> mailcurrentPage = null;
		List<MailFolder> listFolderItems = new ArrayList<>();
		List<Folder> archivelistFolderItems = new ArrayList<>();

		do {

			mailcurrentPage = deltaPage.getCurrentPage();
			listFolderItems.addAll(mailcurrentPage);
			

			deltaLink = deltaPage.deltaLink();
			if(deltaLink ==  null) {
				deltaLink=deltaPage.getNextPage().getRequestUrl().replaceFirst("https://graph.microsoft.com", "");
			}
		
			deltaToken = getDeltaToken(deltaLink);

			if (deltaPage.getNextPage() != null) {
				deltaPage = deltaPage.getNextPage().buildRequest().get();
				i++;
			} else {
				break;
			}

			if (mailcurrentPage.size() > 0) {
				isNextPageExists = true;
			} else {
				break;
			}

		} while (isNextPageExists);

		logger.debug(deltaToken + "...total folders.. " + listFolderItems.size());
		logger.debug(userName + "...userNameval....inplacearchive flag.... " + oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());

		if(oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
		noOfFiles = handleEWSInPlaceMailArchive(userName, emailId, cloudId, archivelistFolderItems, noOfFiles,
				deviceUUID, batchId, userPrincId, eventHubId, deviceDestCollection, oneDriveBackupPolicy, isFullBackup, cloud);
		}
		if (isBkpStopped(cloudId, batchId)) {
			return "";
		}

		List<MailFolder> sublistItems = new ArrayList<>();
		Map<String, String> folderPathMap = new HashMap<>();
		String rootId = getRootFolderId(userPrincId);
		listFolderItems.forEach(fol -> {

			MailFolder folderval = retryPolicyFactory.executeWithRetry(() -> this.getGraphClient().users(userPrincId)
					.mailFolders().byId(fol.parentFolderId).buildRequest().get());
			if (folderval.id.equalsIgnoreCase(rootId)) {
				folderPathMap.put(fol.id, fol.displayName);
			}
			if (fol.childFolderCount > 0) {
				addChildFolders(userPrincId, sublistItems, folderPathMap, fol);
			}

		});
		if (cloud.getMailRecoverableItemsEnabled() == 1) {

			MailFolder mailFolder = retryPolicyFactory.executeWithRetry(() -> this.getGraphClient()
					.users(userPrincId).mailFolders("recoverableitemsdeletions").buildRequest().get());
			folderPathMap.put(mailFolder.id, "Recoverable Items");

			mailFolder = retryPolicyFactory
					.executeWithRetry(() -> this.getGraphClient().users(userPrincId)
							.mailFolders("RecoverableItemsPurges").buildRequest().get());
			folderPathMap.put(mailFolder.id, "Purged Items");

		}

		deltaToken = "";
		Map<String, String> inplaceFolderPathMap = new HashMap<>();
		if(oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
		String token = this.getEWSToken(cloudId);
		ExchangeService service = this.getAuthenticatedService(token, emailId);		
		inplaceFolderPathMap = this.getInPlaceArchiveFolders(service, emailId);
		}
		removeDeletedFolderFiles(cloudId, userName, deviceUUID, folderPathMap, deviceDestCollection, userPrincId, inplaceFolderPathMap);
		Map<String, String> deltaMap = new HashMap<>();

		boolean allTokenDeleted = true;
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {

			logger.debug(isFullBackup + "..." + entry.getValue() + "...all delta paths....." + entry.getValue());
			if (!isFullBackup) {

				deltaToken = msUtilDao.getDeltaLinkForPathAndUser(entry.getValue(), userName);

			}

			logger.debug("...all paths....." + entry.getValue() + "...." + deltaToken);
			deltaMap.put(entry.getValue(), deltaToken);
			if (!StringUtils.isEmpty(deltaToken)) {
				allTokenDeleted = false;
			}

		}

		if (allTokenDeleted) {
			isFullBackup = true;
			msUtilDao.updateFullBkpforBatch(cloudId, batchId);
			batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		}
		int totalCount = 0;

		boolean diffBlukrypt = false;

		if (!batch.isFullBackup()) {
		}

		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			oneDriveBackupPolicy = this.userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
					oneDriveBackupPolicy.getPolicyType());
			if (!PCHelperConstant.getComponentName()
					.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
				logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + oneDriveBackupPolicy.getMsAppBluKrypt());
				diffBlukrypt = true;
				continue;
			}

			if (isBkpStopped(cloudId, batchId)) {

				continue;
			}

			logger.debug(entry.getValue() + "..allowedpaths check.. ");
			MailFolder fol = mailFolders.byId(entry.getKey()).buildRequest().get();

			String parentPath = entry.getValue();
			String actualPath = parentPath;
			if (entry.getValue().contains("/")) {
				String[] parentPatharr = entry.getValue().split("/");
				parentPath = parentPatharr[0];
			}
			boolean isFileAllowed = handleMailElement(actualPath, parentPath, oneDriveBackupPolicy, deviceUUID, userName,
					cloudId, false, cloud);
			logger.debug(entry.getValue() + "..." + isFileAllowed);
			if (!isFileAllowed) {

				logger.debug("...path cannot be allowed... " + fol.displayName);
				continue;
			}

			folderMap.put(fol.displayName, fol.id);
			logger.debug(fol.displayName + "..allowedpaths.. " + fol.totalItemCount);
			totalCount += fol.totalItemCount;

			logger.debug(".. fol id .. " + entry.getKey());
			MailFolderRequestBuilder byId = null;
			String messagesDelta = "";
			MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
			if (deltaMap.get(entry.getValue()) != null) {
				messagesDelta = deltaMap.get(entry.getValue());
				if (!StringUtils.isEmpty(messagesDelta)
						&& messagesDelta.startsWith("https://graph.microsoft.com")) {
					String serviceRoot = " https://graph.microsoft.com";
					messagesDelta = messagesDelta.replaceFirst(serviceRoot, "");
				}
				messagesDelta = getDeltaToken(messagesDelta);
			}
			LinkedList<Option> requestOptions = new LinkedList<Option>();
			requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=40"));

			try {
				byId = mailFolders.byId(entry.getKey());
								
				if (StringUtils.isEmpty(messagesDelta)) {
					iMessageDeltaCollectionPage = retryPolicyFactory
							.executeWithRetry(() -> this.getGraphClient().users(userPrincId).mailFolders(entry.getKey())
									.messages().delta().buildRequest(requestOptions)
									.select("id,from,toRecipients,body,subject").get());
					
				} else {
					byId = null;
					logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);
					String messageDeltaFinal = messagesDelta;
					iMessageDeltaCollectionPage = retryPolicyFactory
							.executeWithRetry(() -> this.getGraphClient().users(userPrincId).mailFolders(entry.getKey())
									.messages().delta().buildRequest(requestOptions).deltaToken(messageDeltaFinal)
									.select("id,from,toRecipients,body,subject").get());
				}
			} catch (GraphServiceException ee) {
				if (ee.getResponseCode() == 401) {
					try {
						Thread.sleep(120000);
					} catch (InterruptedException e) {
					}

					if (StringUtils.isEmpty(messagesDelta)) {
						iMessageDeltaCollectionPage = retryPolicyFactory
								.executeWithRetry(() -> this.getGraphClient().users(userPrincId)
										.mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions)
										.select("id,from,toRecipients,body,subject").get());
					} else {
						byId = null;
						logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);
						String messageDeltaFinal = messagesDelta;
						iMessageDeltaCollectionPage = retryPolicyFactory
								.executeWithRetry(() -> this.getGraphClient().users(userPrincId)
										.mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions)
										.deltaToken(messageDeltaFinal)
										.select("id,from,toRecipients,body,subject").get());
					}

				}
				logger.error("...response code ..." + ee.getResponseCode());
			} catch (ClientException ee) {
				logger.error(byId + "...com.microsoft.graph.core.ClientException wait for 20 sec and retry byid ..." + ee.getMessage());
				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {
				}

				if (StringUtils.isEmpty(messagesDelta)) {
					iMessageDeltaCollectionPage = retryPolicyFactory
							.executeWithRetry(() -> this.getGraphClient().users(userPrincId).mailFolders(entry.getKey())
									.messages().delta().buildRequest(requestOptions)
									.select("id,from,toRecipients,body,subject").get());
				} else {
					byId = null;
					logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);
					String messageDeltaFinal = messagesDelta;
					iMessageDeltaCollectionPage = retryPolicyFactory
							.executeWithRetry(() -> this.getGraphClient().users(userPrincId).mailFolders(entry.getKey())
									.messages().delta().buildRequest(requestOptions).deltaToken(messageDeltaFinal)
									.select("id,from,toRecipients,body,subject").get());
				}

			}
			Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();

			boolean isNextPageExistsv = false;
			int j = 0;
			String messDeltaLink = "";
			String nextRequestUrl = "";
			List<Message> currentPage2 = null;
			do {
				try {

					if (!PCHelperConstant.getComponentName()
							.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
						logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + oneDriveBackupPolicy.getMsAppBluKrypt());
						diffBlukrypt = true;
						isNextPageExistsv = false;
						break;
					}

					if (isBkpStopped(cloudId, batchId)) {
						break;
					}
					currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();
					if (currentPage2 != null) {
						logger.debug("....files for current page ..." + currentPage2.size());
					} else {
						logger.debug("....files for current page ..nuull...");
					}
					String path = fol.displayName;
					if (!StringUtils.isEmpty(folderPathMap.get(fol.id))) {
						path = folderPathMap.get(fol.id);
					}
                    Set<String> messageSet = new HashSet<>();
                    Set<String> deletedMessageSet = new HashSet<>();
                    for(Message message:currentPage2) {
                    	boolean isFromAllowed = true;
						boolean isToAllowed = true;
						boolean isSubjectAllowed = true;
						logger.debug(message.subject + "......message from.21....." );

						String fromVal = "";
						String toVal = "";
						String subject = "";
						if (mailFilterMap != null && mailFilterMap.size() > 0) {
							for (Map.Entry<String, String> filterEntry : mailFilterMap.entrySet()) {
								if ("from".equalsIgnoreCase(filterEntry.getKey())) {
									fromVal = filterEntry.getValue();
								}
								if ("to".equalsIgnoreCase(filterEntry.getKey())) {
									toVal = filterEntry.getValue();
								}
								if ("subject".equalsIgnoreCase(filterEntry.getKey())) {
									subject = filterEntry.getValue();
								}
								
							}
							logger.debug(fromVal + "......mailfilter..latest........." + toVal + "...." + subject);
							if (!StringUtils.isEmpty(fromVal)) {
								isFromAllowed = this.fromFilterCheck(message, fromVal);
							}
							if (!StringUtils.isEmpty(toVal)) {
								isToAllowed = this.toFilterCheck(message, toVal);
							}
							if (!StringUtils.isEmpty(subject)) {
								String[] subjectArr = subject.split(",");
								List<String> subjList = new ArrayList<>();
								subjList = Arrays.asList(subjectArr);
								if (!CollectionUtils.isEmpty(subjList)) {
									for (String subj : subjList) {
										
										logger.debug(message.subject + "....sub..." + subj);
										if (!StringUtils.isEmpty(message.subject)
												&& isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase()))
										{
											isSubjectAllowed = false;
										} 
									}								
								}
							}

						}
						boolean isMailAllowed = true;
						if (!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)
								&& !isFromAllowed) {
							isMailAllowed = false;
						}
						
						if (!StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)
								&& !isToAllowed) {
							isMailAllowed = false;
						}
						
						
						if (!StringUtils.isEmpty(subject) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)
								&& !isSubjectAllowed) {
							isMailAllowed = false;
						}
						
						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)) {
							if (!isSubjectAllowed && !isToAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
							if (!isSubjectAllowed && !isToAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal)) {
							if (!isSubjectAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						if (!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
							logger.debug(message.subject+"...fromto condition...."+ isToAllowed + ".." + isFromAllowed);
							if (!isToAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}

						}

						if (!isMailAllowed) {
							logger.debug(isFromAllowed + ".." + isToAllowed + ".." + isSubjectAllowed + "...subject.." + message.subject);
							continue;
						}
						boolean mailAllow = true;
						if (!isFullBackup) {
							BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, message.id,
									deviceDestCollection, deviceUUID);
							if (backUpImageold != null) {
								if (oneDriveBackupPolicy.isCreateMailLinkEnabled()
										&& !backUpImageold.isMailLinkGenerated()) {
									mailAllow = true;

								} else {
									mailAllow = false;
								}

							} else {
								mailAllow = true;
							}

						}
						boolean isDeleted = false;
						JsonElement jsonElement = (JsonElement) message.additionalDataManager().get("@removed");
						if (jsonElement != null) {
							isDeleted = true;
						} 
		
						
						if (mailAllow || isDeleted) {
							if (isDeleted) {
								deletedMessageSet.add(message.id);
							} else {
								messageSet.add(message.id);
							}

						} else {
							continue;
						}  
                    }
					
					
					int currentFiles = processMessageList(messageSet,deletedMessageSet, deviceUUID,  userName,
							 cloudId,  oneDriveBackupPolicy,  isFullBackup,  batchId,
							 folderMap,  i,  path,  userPrincId,  deviceDestCollection,  eventHubId,  isNewDevice);
                    noOfFiles += currentFiles;
					messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
					if(iMessageDeltaCollectionPage!=null && iMessageDeltaCollectionPage.getNextPage()!=null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, iMessageDeltaCollectionPage.getNextPage().getRequestUrl());
					}
					
					if (iMessageDeltaCollectionPage.getNextPage() == null) {

						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
						break;

					} else {
						iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage()
								.buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
						if(iMessageDeltaCollectionPage.getNextPage()!=null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
							nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
						}

						j++;
					}
					if (currentPage2.size() > 0) {
						isNextPageExistsv = true;
					} else {
						if(messDeltaLink == null) {
							messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
						}
						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
						break;
					}
					logger.debug(fol.displayName + ".... " + j + "..." + noOfFiles + "/" + totalCount);
				} catch (GraphServiceException e) {
					if (e.getResponseCode() == 401) {
						try {
							Thread.sleep(120000);
						} catch (InterruptedException e1) {
						}
					}
					logger.debug("...token waited ..." + nextRequestUrl);
					byId = this.getMailFolders(cloudId, userName, entry.getKey());
					if (StringUtils.isEmpty(nextRequestUrl)) {
						MailFolderRequestBuilder byIdFinal = byId;
						iMessageDeltaCollectionPage = retryPolicyFactory
								.executeWithRetry(() -> byIdFinal.messages().delta().buildRequest(requestOptions)
										.select("id,from,toRecipients,body,subject").get());
					} else {
						byId = null;
						logger.debug("... old delta1... ..." + messDeltaLink);
					}
					logger.debug("...token waited11 ..." + nextRequestUrl);
				}catch(Exception eee) {
					logger.error("..broken.... " + eee.getMessage());
				}

			} while (isNextPageExistsv);

		}

		if (cloud.getMailRecoverableItemsEnabled() == 1) {

			MailFolder delfolder = retryPolicyFactory
					.executeWithRetry(() -> this.getGraphClient().users(userPrincId)
							.mailFolders("recoverableitemsdeletions").buildRequest().get());

			handleDeletedMails(deviceUUID, userName, emailId, cloudId, deviceDestCollection, mailFolders, delfolder);
		}

		com.microsoft.graph.models.User userFound = null;
		List<Option> requestOptions = new ArrayList<>();

		requestOptions.add(new QueryOption("$filter", "mail eq '" + emailId + "'"));
		UserCollectionPage iUserCollectionPage = retryPolicyFactory.executeWithRetry(
				() -> this.getGraphClient().users().buildRequest(requestOptions).top(1).get());

		for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
			logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
			if (emailId.equalsIgnoreCase(userObj.mail) && emailId.equalsIgnoreCase(userObj.userPrincipalName)) {

				userFound = userObj;
				break;

			}
		}

		if (userFound == null) {
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				if (emailId.equalsIgnoreCase(userObj.mail)) {

					userFound = userObj;
					break;

				}
			}
		}
		if (userFound == null) {
			logger.error(".... user not found ..." + userName);
			return "";
		}

		logger.debug(".....is contacts enabled in office policy .... " + oneDriveBackupPolicy.isContactsEnabled());
		if (oneDriveBackupPolicy.isContactsEnabled()) {

			noOfFiles = findContacts(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound, deviceDestCollection, eventHubId);

		}

		logger.debug(".....is tasks enabled in office policy .... " + oneDriveBackupPolicy.isTasksEnabled());
		if (oneDriveBackupPolicy.isTasksEnabled()) {

			noOfFiles = findTasks(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound, deviceDestCollection, eventHubId);

		}

		if (oneDriveBackupPolicy.isCalendarEnabled()) {
            logger.debug("...start of calendars....");
			noOfFiles = findEWSCalendar(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound, deviceDestCollection, eventHubId);
			logger.debug("...end of calendars....");
		}

		folderMap.forEach((path1, itemId) -> {
			FolderFileInfo folderFileInfo = new FolderFileInfo();
			folderFileInfo.setItemId(itemId);
			folderFileInfo.setItemPath(path1);
			folderFileInfo.setDeviceUUID(deviceUUID);
			msUtilDao.saveFolderItem(folderFileInfo);
		});

		if (isBkpStopped(cloudId, batchId)) {
			return "";
		}
		if (diffBlukrypt) {
			logger.debug("....diff blukrypt...."+eventHubId);
			oneDriveBackupPolicy = this.userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
					oneDriveBackupPolicy.getPolicyType());
			logger.debug(oneDriveBackupPolicy.getMsAppBluKrypt()+"....diff blukrypt...."+eventHubId);

			msUtilDao.saveBatch(cloudId, batchId, orgPolicyName, oneDriveBackupPolicy.getPolicyName(), eventHubId,
					oneDriveBackupPolicy.getMsAppBluKrypt());
		} else {
			backupBatch.setId(new ObjectId(batchId));
			backupBatch.setStatus("COMPLETED");
			backupBatch.setBatchStartTimestamp(batchStartTime);
			long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());
			long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
			totalFilesCount += totalFailedCount;
			backupBatch.setNoOfFiles(totalFilesCount);
			batch.setNoOfFiles(0L);
			batch.setTotalNoOfFiles(totalFilesCount + "");
			backupBatch.setTotalNoOfFiles(totalFilesCount + "");
			batch.setStatus(BackupBatch.STATUS.SCANNING.toString());
			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());
			msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(),
					batchStartTime);
			msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
			updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);

		}

		logger.debug(folder + ".....folder + file......." + noOfFiles);

		logger.debug(".....nooffiles....." + noOfFiles);
		return deltaToken;
	}

}
