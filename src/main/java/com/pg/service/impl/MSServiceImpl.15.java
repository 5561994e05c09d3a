package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequest;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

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

	/**
	 * Reads the SharePoint list drive through delta pages, hands each page to
	 * handleItemsForSP and stores the delta token after every page.
	 *
	 * @return the last delta token, "" when the list is gone or the backup was
	 *         stopped, or "DIFF-BLUKRYPT" when another agent owns the policy
	 */
	private String getSPFiles(int cloudId, String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy spPolicy, boolean isFullBackup, String deviceDestCollection, ODBBackupBatch backupBatch,
			String batchId, String eventHubId, String siteId, String listId, String siteName, String productType, Cloud cloud) {

		LinkedList<Option> requestOptions = null;
		String deltaLink = "";
		DriveItemDeltaCollectionPage deltaPage = null;

		logger.debug("... getSPFiles..." + userName);
		
		try {

			if (!StringUtils.isEmpty(deltaToken)) {
				logger.debug("...inside delta...." + deltaToken);

				DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

				driveItemDeltaParameterSet.token = deltaToken;
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root()
						.delta(DriveItemDeltaParameterSet.newBuilder().withToken(driveItemDeltaParameterSet.token).build()).buildRequest()
						.get());
			} else {
				logger.debug("...empty delta...." + deltaToken);
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root().delta().buildRequest()
						.get());
				logger.debug("...after empty delta...." + deltaToken);
			}
		} catch (Error e) {
			logger.error(deviceUUID + " ... unable to get drive so pause for 1 min ... " + userName + "..."+siteName);
		} catch (GraphServiceException e) {
			logger.debug("...graph response code...." + e.getResponseCode());
			logger.error(e.getResponseCode() + " ...inside GraphServiceException unable to get drive so pause for 1 min ... "
					+ userName + "...devuuid.." + siteName + "...list..."+listId);
			if(e.getResponseCode()==404) {
				// the list no longer exists: move its backup records and all children to the deleted collection
				logger.debug("....unable to get list... we have to delete..." + listId);
				logger.debug("...graph response code...." + siteName + "..." + deviceUUID + "...."
						+ deviceDestCollection);
				try {
					BackUpImage backUpImageold = msUtilDao.getBackupImageFolder(cloudId, siteName, "",
							deviceDestCollection, deviceUUID);
					if (backUpImageold != null) {
						logger.debug("..deleted lst...." + backUpImageold.getId().toString());
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
						String newPathVal = backUpImageold.getDevicePath() + "/" + backUpImageold.getFileName();
						if (StringUtils.isEmpty(backUpImageold.getDevicePath())) {
							newPathVal = backUpImageold.getFileName();
						}
						String newDevPath = newPathVal;
						logger.debug("..deleted lst child path...." + newPathVal);
						List<BackUpImage> children = msUtilDao.getChildrenByFolder(cloudId, newPathVal,
								backUpImageold.getDeviceUUID(), deviceDestCollection);
						if (!CollectionUtils.isEmpty(children)) {
							children.forEach(image -> {
								logger.debug("..... deleting child images.... " + image.getDevicePath() + ".."
										+ image.getFileName());
								BackUpImage deletedBkpImageChild = convertToBkpImage(image.getDeviceUUID(), image);
								msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImageChild, deviceDestCollection);
								if (image.isFolder()) {
									List<BackUpImage> subChildreFolders = msUtilDao.getALLSubChildrenByFolder(cloudId,
											newDevPath, backUpImageold.getDeviceUUID(), deviceDestCollection);
									if (!CollectionUtils.isEmpty(subChildreFolders)) {
										subChildreFolders.forEach(subimage -> {
											logger.debug("..... deleting child images sub.... "
													+ subimage.getDevicePath() + ".." + subimage.getFileName());
											BackUpImage deletedSubBkpImageChild = convertToBkpImage(subimage.getDeviceUUID(),
													subimage);
											msUtilDao.saveDeletedBackupImage(cloudId, deletedSubBkpImageChild,
													deviceDestCollection);
										});
									}
								}
							});
						}
					}
				} catch (Exception e1) {
					logger.error(".. error trying to save deleted bkp image...." + e1.getMessage());
				}
				msUtilDao.deleteDeltaTokenForSiteAndList(siteId,listId);
				logger.debug(siteId + "...deleted site.. so return..." + listId);
				return "";
			}
			if(e.getResponseCode()==403) {
				logger.debug("403...check for permisiion for user ..."+userName);
				return deltaToken;
			}
			if (e.getResponseCode() == 410) {
				logger.debug("...token is out of sync .. so empty delta....");
				deltaToken = "";
				isFullBackup = true;
			}
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e1) {
			}
			logger.debug(deviceUUID + "... retry for site ...");
			if (!StringUtils.isEmpty(deltaToken)) {
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));
				LinkedList<Option> reqOptions = requestOptions;
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root().delta().buildRequest(reqOptions).get());
			} else {
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root().delta().buildRequest().get());
			}
		} catch (Exception e) {
			logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... " + userName);
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e1) {
			}
			logger.debug("... retry for site...");
			if (!StringUtils.isEmpty(deltaToken)) {
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));
				LinkedList<Option> reqOptions = requestOptions;
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root().delta().buildRequest(reqOptions).get());
			} else {
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root().delta().buildRequest().get());
			}
		}
		logger.debug("... after deltapage..." + deltaPage);

		boolean isNextPageExists = false;
		List<DriveItem> currentPage = null;
		int i = 0;
		int totalFiles=0;
		do {
			if(isBkpStopped(cloudId, batchId)) {
				return "";
			}
			spPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, spPolicy.getPolicyType());
			if (!PCHelperConstant.getComponentName().equalsIgnoreCase(spPolicy.getMsAppBluKrypt())) {
				logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + spPolicy.getMsAppBluKrypt());
				return "DIFF-BLUKRYPT";
			}

			currentPage = deltaPage.getCurrentPage();
			logger.debug("... after currentpage...");

			List<DriveItem> newList = new ArrayList<DriveItem>();
			newList.addAll(currentPage);
			int  noOfFiles = handleItemsForSP(newList, deviceUUID, userName, cloudId, spPolicy, isFullBackup,
					deviceDestCollection, false, backupBatch, batchId,eventHubId,siteId,listId,siteName,productType, cloud);
			logger.debug(i + "... itempage size... " + currentPage.size());
			totalFiles=totalFiles + noOfFiles;
			logger.debug(noOfFiles+"...total files processedd...."+totalFiles);
			deltaLink = deltaPage.deltaLink();
			DriveItemDeltaCollectionRequestBuilder nextPage = (DriveItemDeltaCollectionRequestBuilder) deltaPage
					.getNextPage();
			logger.debug("....before deltalink.... " + deltaLink);

			if (deltaLink == null) {
				logger.error("... delta link is null... " + nextPage.getRequestUrl());
				String serviceRoot = " https://graph.microsoft.com";
				deltaLink = ((DriveItemDeltaCollectionRequestBuilder) deltaPage.getNextPage()).getRequestUrl()
						.replaceFirst(serviceRoot, "");
			}
			logger.debug("....after deltalink.... " + deltaLink);

			deltaToken = getDeltaToken(deltaLink);
			logger.debug("...token...val..." + deltaToken);
			DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

			driveItemDeltaParameterSet.token = deltaToken;
			deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).lists(listId).drive().root()
					.delta(DriveItemDeltaParameterSet.newBuilder().withToken(driveItemDeltaParameterSet.token).build()).buildRequest()
					.get());
			logger.debug("... after currentpage deltaToken...");
			i++;

			if (currentPage.size() > 0 && nextPage != null) {
				isNextPageExists = true;
				msUtilDao.updateDeltaTokenForSiteAndList(siteId,listId,deltaToken,siteName);
			} else {
				isNextPageExists = false;
				break;
			}
		} while (isNextPageExists);

		return deltaToken;
	}
}
