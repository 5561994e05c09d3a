package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	private DeviceDao deviceDao;

	private MSUtilDao msUtilDao;

	@Autowired
	private UtilDao utilDao;

	private BackUpImageDao backUpImageDao;

	@Autowired
	private RetryPolicyFactory retryPolicyFactory;

	private void updateBatchAndOverview(int cloudId, ObjectId backupBatchId, String status, String deviceUUID,
			int errorCode) {
		// Update the batch
		utilDao.updateBackBatch(cloudId, backupBatchId, status, errorCode);

		Device device = utilDao.getDeviceInfoByUUID(cloudId, deviceUUID);

		BackupBatch backupBatch = backUpImageDao.getBackupBatchById(cloudId, backupBatchId.toString());

		updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, backupBatch,
				errorCode);
	}

	private void updateBatchAttempt(int cloudId, BackupBatch batch, boolean isFirstAttempt, boolean startOp,
			boolean overLoad, boolean licenseExpired) {
		try {

			BackupBatch backupBatch = backUpImageDao.getBackupBatchById(cloudId, batch.getId().toString());

			if (backupBatch != null) {

				logger.debug(
						isFirstAttempt + "........updateBatchAttempt.status........" + backupBatch.getStatus());

				if (isFirstAttempt) {
					BackupAttempt attempt = new BackupAttempt();
					BeanUtils.copyProperties(backupBatch, attempt);
					attempt.setBatchId(backupBatch.getId().toString());
					attempt.setId(null);
					attempt.setErrorCode(0 + "");
					utilDao.saveBackupAttempt(cloudId, attempt);
				} else {

					if (!overLoad && !licenseExpired) {

						if (!backupBatch.getStatus().equals("STARTED")) {

							BackupAttempt bkpAttempt = utilDao.getLastBackupAttemptById(cloudId,
									backupBatch.getId().toString());

							logger.debug(backupBatch.getErrorCode() + ".........attempt vla........" + bkpAttempt);

							if (bkpAttempt != null) {

								if (bkpAttempt.getStatus().equalsIgnoreCase("SCANNING")) {

									bkpAttempt.setErrorCode("0");
								} else {
									bkpAttempt.setErrorCode(backupBatch.getErrorCode());
								}
								bkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
								bkpAttempt.setStatus(backupBatch.getStatus());
								bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
								bkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
								bkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
								utilDao.saveBackupAttempt(cloudId, bkpAttempt);
							}

							if (bkpAttempt != null && startOp
									&& bkpAttempt.getStatus().equalsIgnoreCase("STARTED")) {

								logger.debug("...update code ..." + backupBatch.getErrorCode());
								utilDao.updateAttemptForRestart(cloudId, bkpAttempt.getId(), backupBatch.getErrorCode());
							}
						} else {

							BackupAttempt attempt = utilDao.getLastBackupAttemptById(cloudId,
									backupBatch.getId().toString());
							logger.debug(startOp + "..." + (attempt != null ? attempt.getStatus() : null)
									+ ".........attempt..new logic......" + attempt);
							if (attempt != null) {

								BackupAttempt lastBkpAttempt = new BackupAttempt();
								BeanUtils.copyProperties(backupBatch, lastBkpAttempt);
								lastBkpAttempt.setBatchStartTimestamp(System.currentTimeMillis());
								lastBkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
								lastBkpAttempt.setNoOfFiles(0l);
								lastBkpAttempt.setTotalNoOfFiles(0l);
								lastBkpAttempt.setBatchId(backupBatch.getId().toString());
								lastBkpAttempt.setId(null);
								String currentUploadedFilesStatus = "";
								int uploadedFiles = 0;
								int updatedUploadedFiles = 0;

								if (StringUtils.isEmpty(lastBkpAttempt.getUploadedFiles())) {

									currentUploadedFilesStatus = uploadedFiles + "/" + lastBkpAttempt.getTotalNoOfFiles();
								} else {
									String[] parts = backupBatch.getUploadedFiles().split("/");
									try {
										Integer prevBkpFiles = Integer.parseInt(parts[0]);
										if (prevBkpFiles != null) {
											updatedUploadedFiles = uploadedFiles + prevBkpFiles;
										}
										currentUploadedFilesStatus = updatedUploadedFiles + "/"
												+ lastBkpAttempt.getTotalNoOfFiles();
									} catch (Exception e) {
										logger.trace("Exception  :" + e);
										logger.error("Exception  :" + e.getMessage());
									}

								}
								logger.debug(backupBatch.getUploadedFiles() + ".......currentUploadedFilesStatus......" + currentUploadedFilesStatus);
								logger.debug(lastBkpAttempt.getId()  + ".......currentUploadedFilesStatus backupbatch......" + backupBatch.getStatus());
								lastBkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
								lastBkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
								lastBkpAttempt.setStatus(backupBatch.getStatus());
								utilDao.saveBackupAttempt(cloudId, lastBkpAttempt);

							}

							if (attempt != null && startOp
									&& attempt.getStatus().equalsIgnoreCase("STARTED")) {
								
								utilDao.updateAttemptForRestart(cloudId, attempt.getId(), backupBatch.getErrorCode());
							}
						}

					} else {
						BackupAttempt bkpAttempt = utilDao.getLastBackupAttemptById(cloudId,
								backupBatch.getId().toString());
						logger.debug(backupBatch.getErrorCode() + "........overLoad........" + bkpAttempt);

						if (bkpAttempt != null && (("SCANNING").equalsIgnoreCase(bkpAttempt.getStatus())
								|| ("INTERRUPTED").equalsIgnoreCase(bkpAttempt.getStatus()))) {
							logger.debug("....stats Type..." + bkpAttempt.getStatus());
							bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
							BackupAttempt attempt = new BackupAttempt();
							BeanUtils.copyProperties(backupBatch, attempt);
							attempt.setBatchId(backupBatch.getId().toString());
							attempt.setId(null);
							attempt.setBatchStartTimestamp(System.currentTimeMillis());
							attempt.setErrorCode("1996");
							attempt.setStatus("INTERRUPTED");
							attempt.setBatchEndTimestamp(System.currentTimeMillis());
							attempt.setNoOfFiles(0l);
							attempt.setTotalNoOfFiles(0l);
							String currentUploadedFilesStatus = "";
							int uploadedFiles = 0;
							int updatedUploadedFiles = 0;

							if (StringUtils.isEmpty(attempt.getUploadedFiles())) {

								currentUploadedFilesStatus = uploadedFiles + "/" + attempt.getTotalNoOfFiles();
							} else {
								String[] parts = backupBatch.getUploadedFiles().split("/");
								try {
									Integer prevBkpFiles = Integer.parseInt(parts[0]);
									if (prevBkpFiles != null) {
										updatedUploadedFiles = uploadedFiles + prevBkpFiles;
									}
									currentUploadedFilesStatus = updatedUploadedFiles + "/" + attempt.getTotalNoOfFiles();
								} catch (Exception e) {
									logger.trace("Exception  :" + e);
									logger.error("Exception  :" + e.getMessage());
								}

							}
							logger.debug(backupBatch.getUploadedFiles() + ".......currentUploadedFilesStatus......" + currentUploadedFilesStatus);
							logger.debug(attempt.getId()  + ".......currentUploadedFilesStatus backupbatch......" + backupBatch.getStatus());
							attempt.setUploadedFiles(backupBatch.getUploadedFiles());
							attempt.setUploadedSize(backupBatch.getUploadedSize());
							attempt.setStatus(backupBatch.getStatus());
							utilDao.saveBackupAttempt(cloudId, attempt);
							logger.debug("....SCANNING Type completed...");

						} else if (bkpAttempt != null) {

							logger.debug(backupBatch.getUploadedFiles() + "........overLoad.attempt......." + bkpAttempt.getUploadedSize());

							if (licenseExpired) {
								bkpAttempt.setErrorCode("1501");
							} else {
								if ("PAUSED".equalsIgnoreCase(backupBatch.getStatus())) {
									bkpAttempt.setErrorCode(backupBatch.getErrorCode());
								} else {
									bkpAttempt.setErrorCode("1996");
								}
							}
							bkpAttempt.setUploadedSize(bkpAttempt.getUploadedSize());
							bkpAttempt.setStatus("INTERRUPTED");
							bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
							bkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
							utilDao.saveBackupAttempt(cloudId, bkpAttempt);
						}
					}

				}

			} else {
				logger.debug("...else attempt..... ");
			}
		} catch (Exception e) {
			logger.trace("Error failed to save BackupAttempt ..." + e);
			logger.error("Error failed to save BackupAttempt ..." + e);
		}
	}
	

	private String findSPFiles(int cloudId, String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy spPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
			ODBBackupBatch backupBatch, String batchId, String eventHubId, String siteId, String productType,
			Cloud cloud) {

		logger.debug(siteId + "... before drive..." + deviceUUID);

		List<String> listIds = new ArrayList<String>();
		String siteName = "";

		List<String> existListId = new ArrayList<String>();
		Map<String, String> listMap = new HashMap<String, String>();
		try {

			Site site = null;

			try {
				
				site = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).buildRequest().get());
			} catch (GraphServiceException e) {
				e.printStackTrace();
				logger.error("..error..." + e.getMessage());
				logger.debug("..site not availabe latest ...." + e.getResponseCode());

				if (e.getResponseCode() == 404) {
					AuditHistory audit = new AuditHistory();

					audit.setAction(" blocked the SharePoint Online site " + userName
							+ "  - unable to find the SharePoint site ");
					audit.setActionByUserName("AUTO");
					audit.setTimestamp(System.currentTimeMillis());
					audit.setActionType(14);
					saveStatisticToDatabase(cloudId, audit);

					Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
					deviceDao.blockUnblockDevice(cloudId, siteName, device, true);

					createBatchForFailedSP(cloudId, deviceUUID, userName, spPolicy);
				}
			} catch (Exception e) {

				logger.error("..error..." + e.getMessage());
				logger.debug("..site not availabe ....");

			}

			if (isBkpStopped(cloudId, batchId)) {
				return "";
			}
			siteName = site.displayName;

			logger.debug(site.displayName + "... before site..." + site.name);
			existListId = msUtilDao.getListIdsForSiteId(siteId);
			ListCollectionPage listCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists().buildRequest().get());

			List<com.microsoft.graph.models.List> currentListPageVal = null;
			ListCollectionRequestBuilder nextListPage = listCollectionPage.getNextPage();

			do {

				currentListPageVal = listCollectionPage.getCurrentPage();

				for (com.microsoft.graph.models.List list : listCollectionPage.getCurrentPage()) {

					if ("documentLibrary".equals(list.list.template)) {

						listIds.add(list.id);
						listMap.put(list.id, list.name);

						logger.debug(list.name + "....list.." + list.displayName + ".." + list.id);
						existListId.remove(list.id);
					}
				}

				nextListPage = listCollectionPage.getNextPage();

				if (nextListPage != null) {

					listCollectionPage = nextListPage.buildRequest().get();
				}
			} while (StringUtils.isEmpty(siteId) && currentListPageVal.size() > 0 && nextListPage != null
					&& listCollectionPage != null && nextListPage != null);

		} catch (Exception e) {
			logger.error("..error..." + e.getMessage());
		}

		listIds.addAll(existListId);

		List<SiteDeltaPath> siteDpLists = msUtilDao.getDeltaTokenForSite(siteId);

		if (CollectionUtils.isEmpty(siteDpLists)) {
			isFullBackup = true;

			if (isFullBackup) {
				msUtilDao.updateFullBkpforBatch(cloudId, batchId);
			}
		}
		for (String listId : listIds) {

			if (isBkpStopped(cloudId, batchId)) {
				return "";
			}
			String siteListName = siteName + "/" + listMap.get(listId);

			siteListName = listMap.get(listId);

			SiteDeltaPath deltaPath = msUtilDao.getDeltaTokenForSiteAndList(siteId, listId);
			deltaToken = "";
			if (!isFullBackup) {

				if (deltaPath != null) {
					logger.debug("...delta tokennnnnn...." + deltaPath.getDeltaToken());
					deltaToken = deltaPath.getDeltaToken();
					
					if(StringUtils.isEmpty(siteListName))
					{
						siteListName = deltaPath.getSiteName();
					}
				}

			} else {
				deltaToken = "";
			}

			try {

				logger.debug(siteListName + "....." + siteId + "...listtoken..." + listId + "...." + deltaToken);
				logger.debug(
						isFullBackup + "....." + siteListName + "...listitera..." + listId + "...." + deltaToken);
				deltaToken = getSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
						deviceDestCollection, backupBatch, batchId, eventHubId, siteId, listId, siteListName,
						productType, cloud);

			} catch (GraphServiceException ee) {

				logger.error("...response code ....wait 2 mins.." + ee.getResponseCode());
				try {
					Thread.sleep(120000L);
				} catch (InterruptedException e) {
				}
				logger.debug(" graph service exception found so retry ..... ");
				deltaToken = getSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
						deviceDestCollection, backupBatch, batchId, eventHubId, siteId, listId, siteListName,
						productType, cloud);
			} catch (Exception ee) {
				logger.debug(" od files exception found so retry ..... ");
				deltaToken = getSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
						deviceDestCollection, backupBatch, batchId, eventHubId, siteId, listId, siteListName,
						productType, cloud);

			}

			msUtilDao.updateDeltaTokenForSiteAndList(siteId, listId, deltaToken, siteListName);

		}
		return deltaToken;

	}
}
