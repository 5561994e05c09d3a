package com.pg.service.impl;

import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private UserDao userDao;
	private MSUtilDao msUtilDao;

	@Autowired
	private RetryPolicyFactory retryPolicyFactory;

	private void handleDeletedMailsFirst(Map<String, String> folderPathMap, String userPrincIdStrVal,
			OfficeBackupPolicy oneDriveBackupPolicy, Cloud cloud, Device device, Map<String, String> deltaMap,
			String batchId) {
		String userPrincId = userPrincIdStrVal;
		String userName = "";
		String deviceUUID = device.getDeviceUUID();
		userName = device.getUserName();
		int deletedTotalCount = 0;
		int deletedfolderProcessed = 0;
		int cloudId = cloud.getCloudId();
		int deletedtotalFolderCount = folderPathMap.size();
		MailFolder fol = null;
		boolean diffBlukrypt = false;
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			deletedfolderProcessed++;
			String folderId = entry.getKey();

			fol = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincIdStrVal).mailFolders().byId(folderId).buildRequest().get());

			String parentPath = entry.getValue();
			String actualPath = parentPath;

			if (entry.getValue().contains("/")) {
				String[] parentPatharr = entry.getValue().split("/");
				parentPath = parentPatharr[0];
			}

			boolean isFileAllowed = handleMailElement(actualPath, parentPath, oneDriveBackupPolicy, deviceUUID, userName,
					cloudId, false, cloud);
			if (!isFileAllowed) {
				continue;
			}

			deletedTotalCount += fol.totalItemCount;
			String nextRequestUrl = "";
			String prevRequestUrl = "";
			String messagesDelta = "";
			MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
			if (deltaMap.get(entry.getValue()) != null) {
				messagesDelta = deltaMap.get(entry.getValue());
				messagesDelta = getDeltaToken(messagesDelta);
			}

			int j = 0;
			List<Option> requestOptionsPagination = new LinkedList<>();
			requestOptionsPagination.add(new HeaderOption("Prefer", "odata.maxpagesize=" + "20"));
			try {
				String messageDeltaFinal = messagesDelta;
				if (StringUtils.isEmpty(messagesDelta)) {
					iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincIdStrVal)
							.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
							.select("id,from,toRecipients,body,subject").get());
				} else {
					iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincIdStrVal)
							.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
							.deltaToken(messageDeltaFinal).select("id,from,toRecipients,body,subject").get());
					logger.debug("... old delta... ..." + messagesDelta);
				}
			} catch (ClientException ee) {
				logger.debug(folderId + "...fol retry..." + fol.displayName + "..." + fol.id);
				if (!StringUtils.isEmpty(ee.getMessage())
						&& ee.getMessage().contains("SyncStateNotFound") |  ee.getMessage().contains("SyncStateInvalid") ) {
					messagesDelta = "";
				}
				boolean crawlCompleted = false;
				do {
					try {
						if (isBkpStopped(cloudId, batchId)) {
							return;
						}
						logger.error(userPrincId
								+ "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..."
								+ ee.getMessage());
						
						logger.error(deletedfolderProcessed+"/"+deletedtotalFolderCount+"...foldersprocessed ..."+ee.getMessage());
						try {
							Thread.sleep(60 * 1000);
						} catch (InterruptedException e1) {
						}
						if (StringUtils.isEmpty(messagesDelta)) {
							iMessageDeltaCollectionPage = retryPolicyFactory
									.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages()
											.delta().buildRequest(requestOptionsPagination)
											.select("id,from,toRecipients,body,subject").get());
							crawlCompleted = true;
						} else {
							String messageDeltaFinal1 = messagesDelta;
							logger.debug("... old delta... ..." + messagesDelta);
							iMessageDeltaCollectionPage = retryPolicyFactory
									.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages()
											.delta().buildRequest().deltaToken(messageDeltaFinal1)
											.select("id,from,toRecipients,body,subject").get());
							crawlCompleted = true;
						}
					} catch (ClientException eee) {
						crawlCompleted = false;
					}
				} while (!crawlCompleted);
			}
			logger.debug("....deltapage..." + iMessageDeltaCollectionPage);

			if (iMessageDeltaCollectionPage == null) {
				continue;
			}

			boolean isNextPageExistsv = false;
			String messDeltaLink = "";
			do {

				try {
					if (isBkpStopped(cloudId, batchId)) {
						return;
					}

					oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
							oneDriveBackupPolicy.getPolicyType());
					if (!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
						logger.error(PCHelperConstant.getComponentName() +".....wrong agent for backup..." +oneDriveBackupPolicy.getMsAppBluKrypt());
						diffBlukrypt = true;
						break ;
					}
					List<Message> currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();

					String path = fol.displayName;

					if (!StringUtils.isEmpty(folderPathMap.get(fol.id))) {
						path = folderPathMap.get(fol.id);
					}

					Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();

					Set<String> deletedMessageSet = new HashSet<>();
					Set<String> messagesStateMap = new HashSet<>();
					for (Message message : currentPage2) {
						boolean isFromAllowed = true;
						boolean isToAllowed = true;
						boolean isSubjectAllowed = true;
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
							if (!StringUtils.isEmpty(fromVal)) {
								isFromAllowed = fromFilterCheck(message, fromVal);
							}
							if (!StringUtils.isEmpty(toVal)) {
								isToAllowed = toFilterCheck(message, toVal);
							}
							if (!StringUtils.isEmpty(subject)) {
								String[] subjectArr = subject.split(",");
								List<String> subjList = new ArrayList<String>();
								subjList = Arrays.asList(subjectArr);
								if (!CollectionUtils.isEmpty(subjList)) {
									for (String subj : subjList) {
										if (!StringUtils.isEmpty(message.subject)
												&& isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase())) {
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
						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal)
								&& !StringUtils.isEmpty(fromVal)) {
							if (!isSubjectAllowed && !isToAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						// subject and to case
						if ((!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal))) {
							if (!isSubjectAllowed && !isToAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						// subject and from case
						if ((!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal))) {
							if (!isSubjectAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						// to and from condition
						if ((!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject))) {
							logger.debug(message.subject + "...fromto condition...." + isToAllowed + ".." + isFromAllowed);
							if (!isToAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}

						if (!isMailAllowed) {
							continue;
						}
						boolean isDeleted = false;
						JsonElement jsonElement = message.additionalDataManager().get("@removed");
						if (jsonElement!=null) {
							isDeleted = true;
						}
						if (isDeleted) {
							deletedMessageSet.add(message.id);
						}
						
					}
					logger.debug("....after iteraion..." + deletedMessageSet.size());
					for (String msgId : deletedMessageSet) {
						logger.debug("..deleted message list .... " + msgId);

						BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, msgId, device.getDestCollection(),
								deviceUUID);

						if (backUpImageold != null) {
							logger.debug(backUpImageold.getSubject() + "..deleted message list1 .... " + msgId);
							BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
							msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, device.getDestCollection());
						}
					}
					if (iMessageDeltaCollectionPage.getNextPage() == null) {
						messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
						break;
					} else {
						messDeltaLink = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
						nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
						String deltaTokenval = getDeltaToken(nextRequestUrl);
						logger.debug(deletedfolderProcessed+"/"+deletedtotalFolderCount+"....before calling next page .....noofiles...." + deltaTokenval);
						if (StringUtils.isEmpty(deltaTokenval)) {
							logger.debug(".....NODELTA...." + messDeltaLink);
							logger.debug(fol.displayName
									+ "...................$$CRAWLSTATUS$$" + "............" + userName + "............ " + j
									+ "..." + deletedTotalCount);
							break;
						}
						try {
							iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
									.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
									.deltaToken(deltaTokenval).select("id,from,toRecipients,body,subject").get());
						} catch (ClientException ee) {
							ee.printStackTrace();
							boolean crawlCompleted = false;
							do {
								try {
									logger.error(userPrincId
											+ "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..."
											+ ee.getMessage());

									try {
										Thread.sleep(60 * 1000);
									} catch (InterruptedException e1) {
									}
									if (StringUtils.isEmpty(messagesDelta)) {
										iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
												.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
												.select("id,from,toRecipients,body,subject").get());
										crawlCompleted = true;
									} else {
										String messageDeltaFinal1 = messagesDelta;
										logger.debug("... old delta... ..." + messagesDelta);
										iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
												.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
												.deltaToken(messageDeltaFinal1).select("id,from,toRecipients,body,subject").get());
										crawlCompleted = true;
									}
								} catch (GraphServiceException eee) {
									logger.error("...graph exception retry..." + eee.getResponseCode());
									crawlCompleted = false;
								} catch (ClientException eee) {
									logger.error("...Client  exception retry..." + eee.getMessage());
									crawlCompleted = false;
								}
							} while (!crawlCompleted);
						}

						logger.debug("....end of calling next page ...");
						if(iMessageDeltaCollectionPage.getNextPage()!=null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {

							nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
						}
						if (!StringUtils.isEmpty(nextRequestUrl)) {
							prevRequestUrl = nextRequestUrl;
						}
						j++;

						if (currentPage2.size() > 0) {
							isNextPageExistsv = true;
							logger.debug("... " + fol.displayName
									+ "...................$$CRAWLSTATUS$$" + "............" + userName + "............ " + j
									+ "..." + deletedTotalCount);

						} else {
							if (messDeltaLink == null) {
								messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
							}
							break;
						}
					}

				} catch (GraphServiceException e) {
					if (e.getResponseCode() == 401) {

						try {
							Thread.sleep(120000);
						} catch (InterruptedException e1) {
						}
					}
					logger.debug(e.getResponseCode() + "...token waited ..." + nextRequestUrl);
					if (StringUtils.isEmpty(nextRequestUrl)) {
						nextRequestUrl = prevRequestUrl;
					}
					if (StringUtils.isEmpty(nextRequestUrl)) {
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
								.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
								.select("id,from,toRecipients,body,subject").get());
					} else {
						logger.debug("... old delta1... ..." + nextRequestUrl);
						String deltaTokenval = getDeltaToken(nextRequestUrl);
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
								.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
								.deltaToken(deltaTokenval).select("id,from,toRecipients,body,subject").get());
					}
					logger.debug("...token waited11 ..." + nextRequestUrl);
					continue;
				}catch(ClientException ee) {
					ee.printStackTrace();
					boolean isDeltaquerySucess = false;
					do {
						logger.debug(folderId + "....client exception eeeee wait for 5 sec... " + ee.getMessage());
						logger.debug(nextRequestUrl + "....nextRequestUrl eeeee prevRequestUrl... " + prevRequestUrl);
						logger.debug("....messDeltaLink... " + messDeltaLink);
						try {
							Thread.sleep(5000);
							if (StringUtils.isEmpty(nextRequestUrl)) {
								nextRequestUrl = prevRequestUrl;
							}
							if (StringUtils.isEmpty(nextRequestUrl)) {
								logger.debug("...no nextRequestUrl....");
								iMessageDeltaCollectionPage = retryPolicyFactory
										.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders(folderId).messages().delta()
												.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());
							} else {
								logger.debug("... old delta1..new. ...");
								String deltaTokenval = getDeltaToken(nextRequestUrl);
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
										.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
										.deltaToken(deltaTokenval).select("id,from,toRecipients,body,subject").get());
							}
							isDeltaquerySucess = true;

						} catch (Exception e) {
							isDeltaquerySucess = false;
						}
					} while (!isDeltaquerySucess);
					logger.debug("...token waited11 ..." + nextRequestUrl);
				} catch (Exception eee) {
					eee.printStackTrace();
					logger.error("..broken.... " + eee.getMessage());
					isNextPageExistsv = false;
				}
			} while (isNextPageExistsv);
		}
	}
	
	private int findEWSCalendar(String deviceUUID, String userName, int cloudId, boolean isFullBackup,
			int noOfFiles, String batchId, com.microsoft.graph.models.User userFound,
			String deviceDestCollection, String eventHubId) {
		int noOfFilesCal = 0;
		String graphUserId = userFound.id;
		noOfFilesCal = crawlGraphCalendar(cloudId, graphUserId, userName, isFullBackup, noOfFiles, deviceUUID,
				batchId, eventHubId, deviceDestCollection);
		return noOfFilesCal;
	}
}
