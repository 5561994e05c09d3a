package com.pg.service.impl;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private MSUtilDao msUtilDao;

	@Autowired
	private RetryPolicyFactory retryPolicyFactory;

	private List<DriveItem> getAllFilesForPolicy(List<DriveItem> currentPage, String deviceUUID, String userName,
			int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, String deviceDestCollection, boolean isMail) {
		List<DriveItem> list = new ArrayList<DriveItem>();
		int i = 0;
		for (DriveItem driveItem : currentPage) {
			boolean isFileAllowed = false;
			String basePath = "";
			String itemName = driveItem.name;
			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			}

			if (driveItem.folder != null) {
				continue;
			} else if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
					&& !driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("..folder.." + driveItem.name + "...." + driveItem.folder.childCount);
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
				String newPath = parentPath + "/" + driveItem.name;
				logger.debug(parentPath + "..... folder to be added .... " + newPath);
			} else if (driveItem.file != null) {

				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
			}
			if (StringUtils.isEmpty(basePath)) {
				basePath = "";
			}

			isFileAllowed = handleElement(basePath, itemName, driveItem.size, oneDriveBackupPolicy, deviceUUID,
					userName, cloudId, isMail);
			i++;
			logger.debug("..processed files......" + i + "/" + currentPage.size());

			if (isFileAllowed) {
				list.add(driveItem);

			} else {
				continue;
			}
		}
		return list;
	}

	private List<DriveItem> getModifiedFolderFiles(int cloudId, String deviceDestCollection, List<DriveItem> folders,
			String deviceUUID, String driveId, String deltaToken) {
		List<DriveItem> listItems = new ArrayList<DriveItem>();
		logger.debug("....iterating getModifiedFolderFiles......");
		for (DriveItem folderItem : folders) {
			try {
				// check whether this is a new or an existing folder based on its item id
				BackUpImage backUpImageold = msUtilDao.getBackupImageFolderForItemIdForModified(cloudId,
						folderItem.id, deviceDestCollection);
				logger.debug(folderItem.name + ".... folder idbaa ss .... " + folderItem.id + "....." + backUpImageold);
				if (backUpImageold != null) {
					String newPathVal = backUpImageold.getDevicePath() + "/" + backUpImageold.getFileName();
					logger.debug(".... bkp image latest.... " + backUpImageold.getFileName() + "..."
							+ backUpImageold.getDevicePath());
					String parentPath = StringUtils.substringAfterLast(folderItem.parentReference.path, "root:");
					logger.debug("... parentpath ... " + parentPath);
					if (StringUtils.isEmpty(parentPath)) {
						parentPath = "Files/";
					} else {
						parentPath = "Files" + parentPath + "/";
					}
					String newPath = parentPath + folderItem.name;

					boolean isPathChanged = !newPathVal.equals(newPath);
					logger.debug(isPathChanged + "...." + newPathVal + ".... isPathChanged..." + newPath + "....."
							+ folderItem.name);
					if (isPathChanged) {// it may RENAME, MOVE
										// no need for DELETE as DELTA state also notified that folder is
										// deleted
										// tricky part, if deleted getting from Delta and sended as NEW folder
										// so skipping this folder completly
										// for all the changed folder, iterating all files/folder under and
										// setting PRESENTT to FALSE
										// upload shud happen

						boolean isNextPageExists = false;
						DriveItemRequestBuilder items = retryPolicyFactory.executeWithRetry(()->getGraphClient().drives(driveId).items(folderItem.id));
						List<Option> requestOptions = new ArrayList<Option>();
						requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=40"));
						if (!StringUtils.isEmpty(deltaToken)) {
							requestOptions.add(new QueryOption("token", deltaToken));
						}
						DriveItemCollectionPage iDriveItemCollectionPage = items
								.children().buildRequest(requestOptions).get();

						do {
							logger.debug(folderItem.name + "... before getting items...." + listItems.size());

							List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
							listItems.addAll(currentPage);

							logger.debug(folderItem.name + "... after getting items1...." + folderItem.id + "..."
									+ listItems.size());

							DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
							if (currentPage.size() > 0 && nextPage != null) {
								isNextPageExists = true;
								iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
										.buildRequest(requestOptions).get();

							} else {
								// no more page exists
								break;
							}
						} while (isNextPageExists);


						logger.debug("...files under folder..." + folderItem.name + "...." + listItems.size());

						// FOR EACH FOLDER, GET LIST OF FILES
						List<DriveItem> foldlistItems = new ArrayList<DriveItem>();
						foldlistItems = getSubfolderItems(cloudId, driveId, folderItem, foldlistItems, deltaToken);
						if (!CollectionUtils.isEmpty(foldlistItems)) {
							for (DriveItem driItem : foldlistItems) {
								isNextPageExists = false;
								items = retryPolicyFactory.executeWithRetry(()->getGraphClient().drives(driveId).items(driItem.id));
								iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();

								do {
									logger.debug("... before getting subfolder items...." + listItems.size());

									List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
									listItems.addAll(currentPage);

									logger.debug(listItems.size() + "... after getting subdfolder items1...." + driItem.id + "..."
											+ driItem.name);

									DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
									if (currentPage.size() > 0 && nextPage != null) {
										isNextPageExists = true;
										iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
												.buildRequest(requestOptions).get();

									} else {
										// no more page exists
										break;
									}
								} while (isNextPageExists);

							}

						}
						
						
						logger.debug("...files after subfolder..." + folderItem.name + "...." + listItems.size());

						// mark all backupimages and under folder preset to FALSE.
						msUtilDao.deleteAllFilesUnderFolder(cloudId, newPathVal, deviceUUID, deviceDestCollection);
							
					} else {
						logger.debug("... no children foor path");
					}

				} else {

					// new one , folder renamed in source so recived as NEW ITEM for NEW PATH
					// so now again backing up data
					logger.debug(".... no images...." + folderItem.name);

					boolean isNextPageExists = false;
					DriveItemRequestBuilder items = retryPolicyFactory.executeWithRetry(()->getGraphClient().drives(driveId).items(folderItem.id));
					List<Option> requestOptions = new ArrayList<Option>();
					requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=40"));
					if (!StringUtils.isEmpty(deltaToken)) {
						requestOptions.add(new QueryOption("token", deltaToken));
					}
					DriveItemCollectionPage iDriveItemCollectionPage = items
							.children().buildRequest(requestOptions).get();

					do {
						logger.debug(folderItem.name + "... before getting items...." + listItems.size());

						List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
						listItems.addAll(currentPage);

						logger.debug(folderItem.name + "... after getting items1...." + folderItem.id + "..."
								+ listItems.size());

						DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
						if (currentPage.size() > 0 && nextPage != null) {
							isNextPageExists = true;
							iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
									.buildRequest(requestOptions).get();

						} else {
							// no more page exists
							break;
						}
					} while (isNextPageExists);

					
					logger.debug("...files under folder..." + folderItem.name + "...." + listItems.size());

					// FOR EACH FOLDER, GET LIST OF FILES
					List<DriveItem> foldlistItems = new ArrayList<DriveItem>();
					foldlistItems = getSubfolderItems(cloudId, driveId, folderItem, foldlistItems, deltaToken);
					if (!CollectionUtils.isEmpty(foldlistItems)) {
						for (DriveItem driItem : foldlistItems) {
							isNextPageExists = false;
							items = retryPolicyFactory.executeWithRetry(()->getGraphClient().drives(driveId).items(driItem.id));
							iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();

							do {
								logger.debug("... before getting subfolder items...." + listItems.size());

								List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
								listItems.addAll(currentPage);

								logger.debug(listItems.size() + "... after getting subdfolder items1...." + driItem.id + "..."
										+ driItem.name);

								DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
								if (currentPage.size() > 0 && nextPage != null) {
									isNextPageExists = true;
									iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
											.buildRequest(requestOptions).get();
								} else {
									// no more page exists
									break;
								}
							} while (isNextPageExists);

						}

					}
					logger.debug("...files after subfolder..." + folderItem.name + "...." + listItems.size());
				}

			} catch (Error e) {
				logger.error("... ERRORR...... " + e.getMessage());
			} catch (ClientException gg) {
				logger.error("... ERRORR...... " + gg.getMessage());
			} catch (RuntimeException gg) {
				logger.error("... ERRORR...... " + gg.getMessage());
			} catch (Exception ee) {
				logger.error("... ERRORR...... " + ee.getMessage());
			}
		}
		return listItems;
	}

	private List<DriveItem> getSubfolderItems(int cloudId, String driveId, DriveItem folderItem,
			List<DriveItem> foldlistItems, String deltaToken) {
		boolean isNextPageExists = false;
		DriveItemRequestBuilder items = retryPolicyFactory.executeWithRetry(()->getGraphClient().drives(driveId).items(folderItem.id));
		List<Option> requestOptions = new ArrayList<Option>();
		requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=40"));
		if (!StringUtils.isEmpty(deltaToken)) {
			requestOptions.add(new QueryOption("token", deltaToken));
		}
		DriveItemCollectionPage foldertemCollectionPage = items
				.children().buildRequest(requestOptions).filter("Folder ne null").get();
		if (foldertemCollectionPage != null) {
			do {
				logger.debug(folderItem.name + "... before getting folders...." + foldlistItems.size());

				List<DriveItem> currentPage = foldertemCollectionPage.getCurrentPage();
				foldlistItems.addAll(currentPage);

				if (!CollectionUtils.isEmpty(currentPage)) {

					for (DriveItem driveItem : currentPage) {
						foldlistItems = getSubfolderItems(cloudId, driveId, driveItem, foldlistItems, deltaToken);
					}
				}

				logger.debug(foldlistItems.size() + "... after getting folders...." + folderItem.id + "..."
						+ folderItem.name);

				DriveItemCollectionRequestBuilder nextPage = foldertemCollectionPage.getNextPage();
				if (currentPage.size() > 0 && nextPage != null) {
					isNextPageExists = true;
					foldertemCollectionPage = foldertemCollectionPage.getNextPage().buildRequest(requestOptions)
							.get();
				} else {
					// no more page exists
					isNextPageExists = false;
				}
			} while (isNextPageExists);
		}
		return foldlistItems;
	}

	private BackUpImage convertToBkpImage(String deviceUUID, BackUpImage backUpImageold) {
		BackUpImage backUpImageDeleted = new BackUpImage();
		BeanUtils.copyProperties(backUpImageold, backUpImageDeleted);
		backUpImageDeleted.setId(null);
		long timeMilliSec = System.currentTimeMillis();
		backUpImageDeleted.setDevicePath(backUpImageold.getDevicePath());
		backUpImageDeleted.setFileName(backUpImageold.getFileName());
		backUpImageDeleted.setDeviceUUID(deviceUUID);
		backUpImageDeleted.setLastServerModifiedTime(timeMilliSec);
		backUpImageDeleted.setFolder(backUpImageold.isFolder());
		backUpImageDeleted.setMd5Checksum(backUpImageold.getMd5Checksum());
		backUpImageDeleted.setPresent(false);
		backUpImageDeleted.setfSPath(backUpImageold.getfSPath());
		backUpImageDeleted.setUserName(backUpImageold.getUserName());
		backUpImageDeleted.setStatus(PCHelperConstant.REVISION_STATUS.DELETED.toString());
		backUpImageDeleted.setLastClientModifiedTime(backUpImageold.getLastClientModifiedTime());
		backUpImageDeleted.setBaseBackup(false);
		backUpImageDeleted.setSize(backUpImageold.getSize());
		backUpImageDeleted.setOdItemId(backUpImageold.getOdItemId());
		backUpImageDeleted.setGatewayName(backUpImageold.getGatewayName());

		backUpImageDeleted.setSubject(backUpImageold.getSubject());
		backUpImageDeleted.setFrom(backUpImageold.getFrom());
		backUpImageDeleted.setBodyContent(backUpImageold.getBodyContent());
		backUpImageDeleted.setBccRecipients(backUpImageold.getBccRecipients());
		backUpImageDeleted.setCcRecipients(backUpImageold.getCcRecipients());
		backUpImageDeleted.setToRecipients(backUpImageold.getToRecipients());
		backUpImageDeleted.setHasAttachments(backUpImageold.isHasAttachments());

		backUpImageDeleted.setTaskSubject(backUpImageold.getTaskSubject());
		backUpImageDeleted.setTaskStartDate(backUpImageold.getTaskStartDate());
		backUpImageDeleted.setTaskReminderTime(backUpImageold.getTaskReminderTime());
		backUpImageDeleted.setTaskDueDate(backUpImageold.getTaskDueDate());

		backUpImageDeleted.setContactMobile(backUpImageold.getContactMobile());
		backUpImageDeleted.setContactAddrStreet(backUpImageold.getContactAddrStreet());
		backUpImageDeleted.setContactAddrCity(backUpImageold.getContactAddrCity());
		backUpImageDeleted.setContactAddrState(backUpImageold.getContactAddrState());
		backUpImageDeleted.setContactAddrCountry(backUpImageold.getContactAddrCountry());
		backUpImageDeleted.setContactAddrPostalCode(backUpImageold.getContactAddrPostalCode());
		backUpImageDeleted.setChunkFiles(backUpImageold.getChunkFiles());

		boolean isMail = false;
		if (backUpImageold.isMail()) {
			isMail = true;
			backUpImageDeleted.setEwsId(backUpImageold.getEwsId());
		}
		backUpImageDeleted.setMail(isMail);
		return backUpImageDeleted;
	}

	public boolean handleElement(String path, String fileName, Long fileSize,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID, String userName, int cloudId,
			boolean isMail) {

		boolean allow = false;
		path = path.toLowerCase();
		fileName = fileName.toLowerCase();

		if (oneDriveBackupPolicy.isLegalHoldEnabled()) {
			logger.debug("...allow all .. becoz legal hold enabled ...");
			return true;
		}
		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<>();
		}
		addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);

		allow = checkForOdbBackupFolders(path, path, inclusionbackupFolders);
		if (!allow) {
			return allow;
		}
		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<>();
		}
		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);

		allow = checkForPathNotExcluded(path, path, excludedFolders);
		if (!allow) {
			logger.error("... file not under excluded path..." + path);
			return allow;
		}

		// check for inclusion filter
		allow = checkForExtensions(fileName, oneDriveBackupPolicy.getInclusionFilter(),
				oneDriveBackupPolicy.getFilterType());
		if (!allow) {
			logger.error("... file not allowed becoz of extension..." + fileName);
			return allow;

		}

		// chk for size, not to upload larger files
		if (!isMail) {
			boolean skipFileBasedonSize = checkFileSize(fileSize,
					Long.parseLong(oneDriveBackupPolicy.getMaxFileSize()));
			if (skipFileBasedonSize) {
				logger.error(".. file size is bigger for onedrive..." + fileSize + "....."
						+ oneDriveBackupPolicy.getMaxFileSize());
				return false;

			}
		}

		return allow;
	}

	public boolean handleMailElement(String actualPath, String path,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID, String userName, int cloudId,
			boolean inplaceArchive, Cloud cloud) {

		boolean allow = false;
		path = path.toLowerCase();
		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<>();
		}
		addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);

		allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders, inplaceArchive, cloud);
		if (!allow) {
			return allow;
		}
		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<>();
		}
		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);

		allow = checkForPathNotExcluded(actualPath, actualPath, excludedFolders);
		if (!allow) {
			return allow;
		}
		return allow;
	}

	public boolean handleFolderElement(String actualPath, String path,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID, String userName, int cloudId, Cloud cloud) {

		boolean allow = false;
		path = path.toLowerCase();

		if (oneDriveBackupPolicy.isLegalHoldEnabled()) {
			logger.debug("...allow all .. becoz legal hold enabled ...");
			return true;
		}
		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<>();
		}
		addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);

		allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders, false, cloud);
		if (!allow) {
			return allow;
		}
		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<>();
		}
		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);

		allow = checkForPathNotExcluded(actualPath, path, excludedFolders);
		if (!allow) {
			return allow;
		}
		return allow;
	}
}
