package com.pg.service.impl;
import com.microsoft.graph.models.Deleted;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemVersion;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemVersionCollectionPage;
import com.microsoft.graph.requests.ListItemVersionCollectionPage;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.DriveFileInfo;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

    private UserDao userDao;

    private MSUtilDao msUtilDao;

    private int handleItemsForSP(List<DriveItem> currentPage, String deviceUUID, String userName,
                                        int cloudId, OfficeBackupPolicy spPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
                                        ODBBackupBatch backupBatch, String batchId, String eventHubId, String siteId, String listId, String siteName, String productType, Cloud cloud) {
        int file = 0;
        int folder = 0;
        int noOfFiles = 0;
        int totalSizeToUpload = 0;
        List<DriveItem> folders = new ArrayList<>();
        Map<String, String> folderMap = new HashMap<>();
        for (DriveItem driveItem : currentPage) {
            Deleted deleted = driveItem.deleted;
            if (deleted != null) {
                continue;
            }
            if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
                logger.debug("...rooot vaal so skip...");
                continue;
            }
            if (driveItem.folder != null) {
                String basePath = "";
                String itemName = driveItem.name;
                if (driveItem.folder != null && !StringUtils.isEmpty(itemName) && !driveItem.name.equalsIgnoreCase("root")) {
                    String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                    basePath = parentPath;
                    String newPath = parentPath + "/" + driveItem.name;
                    String folderPathVal = siteName + newPath;
                    folder++;
                    folderMap.put(folderPathVal, driveItem.id);
                }
                if (!isFullBackup) {
                    boolean allow = handleSPFolderElement(basePath, basePath, spPolicy, deviceUUID, userName, cloudId, cloud);
                    if (allow) {
                        logger.debug("... folder allowed.... " + basePath + "..." + allow);
                        folders.add(driveItem);
                    }
                }
            }
        }
        int i = 0;
        logger.debug("......folders.... " + folders.size());
        logger.debug("... files to process... " + currentPage.size());
        boolean isLinkPolicyEnabled = false;
        if (spPolicy != null && spPolicy.isCreateLinkEnabled()) {
            isLinkPolicyEnabled = true;
        }
        i = 0;
        for (DriveItem driveItem : currentPage) {
            i++;
            logger.debug(i + "/" + currentPage.size() + "...items... " + driveItem.id);
            boolean isFolder = false;
            if (driveItem.folder != null) {
                isFolder = true;
            }
            String basePath = "";
            boolean isPresent = true;
            String itemName = driveItem.name;
            Deleted deleted = driveItem.deleted;
            if (deleted != null) {
                logger.debug(isLinkPolicyEnabled + "....handle deleted files case......" + driveItem.id);
                try {
                    String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                    basePath = siteName + "/" + parentPath;
                    BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id, basePath,
                            deviceDestCollection, deviceUUID);
                    logger.debug(backUpImageold + "...deleted file...."
                            + (backUpImageold != null && backUpImageold.isLinkGenerated()));
                    if (backUpImageold != null && !backUpImageold.isLinkGenerated()) {
                        BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                        msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                    }
                    if (backUpImageold != null && isLinkPolicyEnabled) {
                        BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                        msUtilDao.checkAndDeleteCPFile(cloudId, driveItem.id, deviceUUID, productType, deletedBkpImage,
                                deviceDestCollection);
                    }
                } catch (Exception e) {
                    logger.error(".. error trying to save deleted bkp image...." + e.getMessage());
                }
                continue;
            }
            if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
                logger.debug("...rooot vaal so skip...");
                continue;
            }
            if (driveItem.folder != null) {
                continue;
            }
            if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
                    && !driveItem.name.equalsIgnoreCase("root")) {
                String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                basePath = parentPath;
                String newPath = parentPath + "/" + driveItem.name;
                folder++;
            } else if (driveItem.file != null) {
                file++;
                String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                basePath = siteName + "/" + parentPath;
            }
            if (StringUtils.isEmpty(basePath)) {
                basePath = "";
            }
            boolean isFileAllowed = handleSPElement(basePath, itemName, driveItem.size, spPolicy, deviceUUID, userName,
                    cloudId, isMail);
            // link files created by the backup application itself are skipped
            if (!itemName.endsWith(".url") || driveItem.lastModifiedBy == null
                    || driveItem.lastModifiedBy.application == null
                    || driveItem.lastModifiedBy.application.displayName == null
                    || !driveItem.lastModifiedBy.application.displayName.contains("Parablu Inc")) {
                if (!isFileAllowed) {
                    logger.debug("...file cannot be allowed... " + itemName);
                } else {
                    boolean backupAllVersions = spPolicy.isBackupAllVersions();
                    int driveItemSize = driveItem.size.intValue();
                    if (backupAllVersions) {
                        int maxVersions = spPolicy.getCrawlVersions();
                        logger.debug(maxVersions + "..crawlversions....." + driveItem.name + "......" + driveItem.id + "..."
                                + driveItem.deleted + "...site and list....." + siteId + "..." + listId);
                        DriveItemVersionCollectionPage driveItemVersionCollectionPage = getGraphClient().sites(siteId)
                                .lists(listId).drive().items(driveItem.id).versions()
                                .buildRequest(Arrays.asList(new QueryOption[] {
                                        new QueryOption("$top", maxVersions) }))
                                .get();
                        ListItemVersionCollectionPage listItemVersionCollectionPage1 = getGraphClient().sites(siteId)
                                .lists(listId).drive().items(driveItem.id).listItem().versions()
                                .buildRequest(Arrays.asList(new QueryOption[] {
                                        new QueryOption("$top", maxVersions) }))
                                .get();
                        List<String> versionIdList = new ArrayList<>();
                        Map<String, Long> versionDateMap = new HashMap<>();
                        Map<String, Long> versionSizeMap = new HashMap<>();
                        Set<String> itemDeleted = new HashSet<>();
                        if (driveItemVersionCollectionPage != null) {
                            List<DriveItemVersion> currentVersionsPage = driveItemVersionCollectionPage.getCurrentPage();
                            for (DriveItemVersion driveItemVersion : currentVersionsPage) {
                                BackUpImage backUpImageold = msUtilDao.getBackupImageForItemIdAndVersionId(cloudId,
                                        driveItem.id, driveItemVersion.id, deviceDestCollection, deviceUUID);

                                basePath = basePath.replaceAll("//", "/");
                                if (basePath.endsWith("/")) {
                                    basePath = basePath.substring(0, basePath.lastIndexOf('/'));
                                }
                                if (backUpImageold != null && (!basePath.equalsIgnoreCase(backUpImageold.getDevicePath())
                                        || !driveItem.name.equalsIgnoreCase(backUpImageold.getFileName()))) {
                                    basePath = basePath.replaceAll("//", "/");
                                    logger.debug(
                                            basePath + "......file already exists but moved......" + backUpImageold.getDevicePath());
                                    if (itemDeleted.contains(driveItem.id)) {
                                        continue;
                                    }
                                    if (backUpImageold != null && !backUpImageold.isLinkGenerated()) {
                                        BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                                        msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                                        itemDeleted.add(driveItem.id);
                                    }
                                    backUpImageold = null;
                                }

                                if (backUpImageold != null) {
                                    boolean checkLastVersionIsDeleted = msUtilDao.isLastVersionDeletedForItemId(cloudId,
                                            driveItem.id, deviceUUID, deviceDestCollection);
                                    if (checkLastVersionIsDeleted) {
                                        logger.debug("....last version deleted so backup again ...." + driveItem.name);
                                        backUpImageold = null;
                                    }
                                }
                                if (backUpImageold != null) {
                                    break;
                                }
                                logger.debug(".....driveitem and version....." + driveItem.name + "...." + driveItemVersion.id);
                                versionIdList.add(driveItemVersion.id);
                                if (driveItemVersion.lastModifiedDateTime != null) {
                                    versionDateMap.put(driveItemVersion.id,
                                            driveItemVersion.lastModifiedDateTime.toInstant().toEpochMilli());
                                }
                                versionSizeMap.put(driveItemVersion.id, driveItemVersion.size);
                            }
                            // order version ids such as "3.0" numerically by major, then minor part
                            versionIdList.sort((v1, v2) -> {
                                String[] version1 = v1.split("\\.");
                                String[] version2 = v2.split("\\.");

                                int majorCompare = Integer.compare(Integer.parseInt(version1[0]), Integer.parseInt(version2[0]));
                                if (majorCompare != 0) {
                                    return majorCompare;
                                }

                                int minor1 = version1.length > 1 ? Integer.parseInt(version1[1]) : 0;
                                int minor2 = version2.length > 1 ? Integer.parseInt(version2[1]) : 0;
                                return Integer.compare(minor1, minor2);
                            });
                            for (String driveItemVersion : versionIdList) {
                                DriveFileInfo driveFileInfo = createDriveFileInforOd(deviceUUID, userName, isFullBackup,
                                        batchId, siteId, listId, folderMap, driveItem, isFolder, basePath, isPresent, itemName,
                                        driveItemVersion);
                                if (versionDateMap.get(driveItemVersion) != null) {
                                    driveFileInfo.setO365LastModifiedTime(versionDateMap.get(driveItemVersion));
                                }
                                if (versionSizeMap.get(driveItemVersion) != null) {
                                    driveItemSize = versionSizeMap.get(driveItemVersion).intValue();
                                }
                                totalSizeToUpload += driveItemSize;
                                boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
                                msUtilDao.updateEventHubTime(cloudId, eventHubId);
                                if (itemSaved) {
                                    noOfFiles++;
                                }
                            }
                        }
                    } else {
                        DriveFileInfo driveFileInfo = createDriveFileInforOd(deviceUUID, userName, isFullBackup, batchId, siteId,
                                listId, folderMap, driveItem, isFolder, basePath, isPresent, itemName, "");
                        totalSizeToUpload += driveItemSize;
                        boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
                        msUtilDao.updateEventHubTime(cloudId, eventHubId);
                        if (itemSaved) {
                            noOfFiles++;
                        }
                    }
                }
            }
        }

        folderMap.forEach((path, itemId) -> {
            FolderFileInfo folderFileInfo = new FolderFileInfo();
            folderFileInfo.setItemId(itemId);
            folderFileInfo.setItemPath(path);
            folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
            msUtilDao.saveFolderItem(folderFileInfo);
        });
        logger.debug(folder + ".....folder + file......." + file);
        logger.debug(".....nooffiles....." + noOfFiles);
        return noOfFiles;
    }

    private DriveFileInfo createDriveFileInforOd(String deviceUUID, String userName, boolean isFullBackup,
                                                        String batchId, String siteId, String listId, Map<String, String> folderMap, DriveItem driveItem, boolean isFolder,
                                                        String basePath, boolean isPresent, String itemName, String versionId) {
        DriveFileInfo driveFileInfo = new DriveFileInfo();
        driveFileInfo.setDeviceUUID(deviceUUID);
        String folderPath = basePath;
        folderPath = folderPath.replaceAll("//", "/");
        driveFileInfo.setItemPath(folderPath);
        driveFileInfo.setItemName(itemName);
        driveFileInfo.setItemId(driveItem.id);
        driveFileInfo.setSharePoint(true);
        driveFileInfo.setSiteId(siteId);
        driveFileInfo.setListId(listId);
        if (!StringUtils.isEmpty(versionId)) {
            driveFileInfo.setVersionId(versionId);
        }
        driveFileInfo.setFolder(isFolder);
        driveFileInfo.setFilePresent(isPresent);
        driveFileInfo.setOperation("FILE");
        driveFileInfo.setBackupBatchId(batchId);
        driveFileInfo.setFullBackup(isFullBackup);
        String folderItemId = "";
        if (folderMap.get(folderPath) != null) {
            folderItemId = folderMap.get(folderPath);
        }
        if (driveItem.lastModifiedDateTime != null) {
            driveFileInfo.setO365LastModifiedTime(driveItem.lastModifiedDateTime.toInstant().toEpochMilli());
        } else {
            driveFileInfo.setO365LastModifiedTime(driveItem.createdDateTime.toInstant().toEpochMilli());
        }
        driveFileInfo.setParentItemId(folderItemId);
        driveFileInfo.setUserName(userName);
        driveFileInfo.setSize(driveItem.size);
        return driveFileInfo;
    }

    public boolean handleSPElement(String path, String fileName, Long fileSize, OfficeBackupPolicy spPolicy,
                                          String deviceUUID, String userName, int cloudId, boolean isMail) {
        boolean allow = false;
        path = path.toLowerCase();
        fileName = fileName.toLowerCase();
        if (spPolicy.isLegalHoldEnabled()) {
            logger.debug("...allow all .. becoz legal hold enabled ...");
            return true;
        }

        List<BackupFolders> inclusionbackupFolders = spPolicy.getBackupFolders();
        if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
            inclusionbackupFolders = new ArrayList<>();
        }
        addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);
        allow = checkForOdbBackupFolders(path, path, inclusionbackupFolders);

        if (!allow) {
            return allow;
        }
        List<ExcludedFolders> excludedFolders = spPolicy.getExcludedFolders();
        if (CollectionUtils.isEmpty(excludedFolders)) {
            excludedFolders = new ArrayList<>();
        }
        addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
        allow = checkForPathNotExcluded(path, path, excludedFolders);

        if (!allow) {
            logger.error("... file not under excluded path..." + path);
            return allow;
        }
        allow = checkForExtensions(fileName, spPolicy.getInclusionFilter(), spPolicy.getFilterType());
        if (!allow) {
            logger.error("... file not allowed becoz of extension..." + fileName);
            return allow;
        }
        if (!isMail) {
            boolean skipFileBasedonSize = checkFileSize(fileSize, Long.parseLong(spPolicy.getMaxFileSize()));
            if (skipFileBasedonSize) {
                logger.error(".. file size is bigger for onedrive..." + fileSize + "....." + spPolicy.getMaxFileSize());
                return false;
            }
        }

        return allow;
    }

    public boolean handleSPFolderElement(String actualPath, String path, OfficeBackupPolicy spPolicy,
                                                String deviceUUID, String userName, int cloudId, Cloud cloud) {
        boolean allow = false;
        path = path.toLowerCase();
        if (spPolicy.isLegalHoldEnabled()) {
            logger.debug("...allow all .. becoz legal hold enabled ...");
            return true;
        }
        List<BackupFolders> inclusionbackupFolders = spPolicy.getBackupFolders();
        if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
            inclusionbackupFolders = new ArrayList<>();
        }
        addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);
        allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders, false, cloud);

        if (!allow) {
            return allow;
        }
        List<ExcludedFolders> excludedFolders = spPolicy.getExcludedFolders();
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

    @Override
    public List<User> getAllSitesForOfficeBackupPolicy(int cloudId, String policyName) {
        return userDao.getAllSitesForOfficeBackupPolicy(cloudId, policyName);
    }

    private static List<Folder> findAllSubFolders(
            ExchangeService service, FolderId parentFolderId, String parentPath,
            List<Folder> archivelistFolderItems,
            Map<String, String> folderPathMap) {
        try {
            FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));

            for (Folder subFolder : foundFolders) {
                String path = "In-Place Archive/" + parentPath + "/" + subFolder.getDisplayName();
                logger.debug("...before replacepath..." + path);
                path = path.replaceAll("In-Place Archive/", "");
                for (int i = 0; i < 15; i++) {
                    if (path.startsWith("/")) {
                        path = path.replaceFirst("/", "");
                    }
                }
                logger.debug("...after replacepath..." + path);
                path = "In-Place Archive/" + path;
                logger.debug(path + ".....folder...." + subFolder.getDisplayName());
                archivelistFolderItems.add(subFolder);
                folderPathMap.put(subFolder.getId().getUniqueId(), path);
                findAllSubFolders(service, subFolder.getId(), path, archivelistFolderItems, folderPathMap);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return archivelistFolderItems;
    }
}
