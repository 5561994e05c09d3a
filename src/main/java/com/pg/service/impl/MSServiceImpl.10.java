package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
    private UtilDao           utilDao;

    private BackUpImageDao backUpImageDao;
    
    @Autowired
    private RetryPolicyFactory                              retryPolicyFactory; 
    
   
    private Set<String> getDeletedFolderList(String userName, Map<String, String> folderPathMap) {
        Set<String> delFolderMap = new HashSet<>();
        List<DeltaPath> list = msUtilDao.getAllDeltaLinkUser(userName);
        Set<String> newFolderMap = new HashSet<>();
        for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
            newFolderMap.add(entry.getKey());
        }
        if (!CollectionUtils.isEmpty(list)) {
            for (DeltaPath deltaPath : list) {
                if (!newFolderMap.contains(deltaPath.getPath())) {
                    delFolderMap.add(deltaPath.getPath());
                }
            }
        }
        return delFolderMap;
    }
  
   
    private int findContacts(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles, String batchId,

            com.microsoft.graph.models.User userFound, String deviceDestCollection, String eventHubId) {
       
        List<String> contactsList = crawlGraphContacts(cloudId, userFound.id, userName, isFullBackup,deviceDestCollection,deviceUUID);
        for (String contact : contactsList) {
            logger.debug("... contact details ... " + contact);
            DriveFileInfo driveFileInfo = new DriveFileInfo();
            driveFileInfo.setDeviceUUID(deviceUUID);
            driveFileInfo.setBackupBatchId(batchId);
            driveFileInfo.setItemPath("Contacts");
            driveFileInfo.setItemId(contact);
            driveFileInfo.setUserName(userName);
            driveFileInfo.setContact(true);
            driveFileInfo.setOperation("FILE");
            driveFileInfo.setGraphUserId(userFound.id);

            boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
            if (itemSaved) {
                noOfFiles++;
            }
        }
        msUtilDao.updateEventHubTime(cloudId,eventHubId);
        return noOfFiles;
    }

    
    private int findTasks(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles, String batchId,
            com.microsoft.graph.models.User userFound,  String deviceDestCollection, String eventHubId) {
        List<String> tasksList = crawlGraphTasks(cloudId, userFound.id, userName, isFullBackup,deviceDestCollection,deviceUUID);
        List<String> existingIds = new ArrayList<>();
        Set<String> existingIdsSet = new HashSet<>();
        for (String contact : tasksList) {
            logger.debug("... task details1 ... " + contact);
            DriveFileInfo driveFileInfo = new DriveFileInfo();
            driveFileInfo.setDeviceUUID(deviceUUID);
            driveFileInfo.setBackupBatchId(batchId);
            driveFileInfo.setItemPath("Tasks");
            driveFileInfo.setItemId(contact);
            driveFileInfo.setUserName(userName);
            driveFileInfo.setTasks(true);
            driveFileInfo.setOperation("FILE");
            driveFileInfo.setGraphUserId(userFound.id);
            boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
            if (itemSaved) {
                noOfFiles++;
            }
        }
        logger.debug(existingIdsSet.size() + "..sss.." + existingIds.size() + "....existingids....");
        msUtilDao.updateEventHubTime(cloudId, eventHubId);
        return noOfFiles;
    }

   
    private void handleDeletedMails(String deviceUUID, String userName, String emailId, int cloudId, String deviceDestCollection, MailFolderCollectionRequestBuilder mailFolders, MailFolder fol) {
        logger.debug("...handle deleted mails...");
        logger.debug(fol.displayName + "..allowedpaths.. " + fol.totalItemCount);
        MailFolderRequestBuilder byId = null;
        String messagesDelta = msUtilDao.getDeltaLinkForPathAndUser(fol.displayName, userName);
        messagesDelta = getDeltaToken(messagesDelta);
        MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
        LinkedList<Option> requestOptions = new LinkedList<Option>();
        requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));

        try {
            byId = mailFolders.byId(fol.id);


            if (StringUtils.isEmpty(messagesDelta)) {
                iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();

            } else {

                logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);
                iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get();
            }

        } catch (GraphServiceException ee) {
            if (ee.getResponseCode() == 401) {
                // wait for the access token to be renewed before retrying
                try {
                    Thread.sleep(2 * 60 * 1000);
                } catch (InterruptedException e) {

                 }

                if (StringUtils.isEmpty(messagesDelta)) {
                    iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();

                } else {

                    logger.debug("... old delta... ..." + messagesDelta);
                    iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get();
                }

            }
            logger.error("...response code ..." + ee.getResponseCode());

        }
        boolean isNextPageExistsv = false;
        int j = 0;
        String messDeltaLink = "";
        String nextRequestUrl = "";
        List<Message> currentPage2 = null;
        do {

            if (iMessageDeltaCollectionPage != null) {
                try {
                    currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();
                    if (currentPage2 != null) {
                        logger.debug("....files for current page delete ..." + currentPage2.size());
                    } else {
                        logger.debug("....files for current page ..nuull...");
                    }
                    for (Message deletedMessage : currentPage2) {
                        try {
                            logger.debug(".....delete file...." + deletedMessage.id);
                            BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, deletedMessage.id, deviceDestCollection, deviceUUID);
                            if (backUpImageold != null) {
                                BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                                msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                            }
                        } catch (Exception e) {
                            logger.error(".... unable to delete..... " + e.getMessage());
                        }

                    }

                    messDeltaLink = iMessageDeltaCollectionPage.deltaLink();

                    if (iMessageDeltaCollectionPage.getNextPage() == null) {
                        msUtilDao.updateDeltaForPathAndUser(fol.displayName, userName, messDeltaLink);

                        break;
                    }
                    iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
                    if (iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
                        nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
                    }

                    j++;
                    if (currentPage2.size() <= 0) {
                        if (messDeltaLink == null) {
                            messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
                        }

                        msUtilDao.updateDeltaForPathAndUser(fol.displayName, userName, messDeltaLink);
                        break;
                    }
                    isNextPageExistsv = true;

                } catch (GraphServiceException e) {
                    if (e.getResponseCode() == 401) {
                        try {
                            Thread.sleep(2 * 60 * 1000);
                        } catch (InterruptedException e1) {

                        }
                    }
                    logger.debug("...token waited ..." + nextRequestUrl);
                    byId = getMailFolders(cloudId, userName, fol.id);
                    final MailFolderRequestBuilder byIdFinal = byId;
                    if (StringUtils.isEmpty(nextRequestUrl)) {
                    	iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> byIdFinal.messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get());
                    } else {

                        logger.debug("... old delta1... ..." + messDeltaLink);
                        final String messageDeltaFinal=messagesDelta;
                        iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> byIdFinal.messages().delta().buildRequest(requestOptions).deltaToken(messageDeltaFinal).select("id,from,toRecipients,body,subject").get());
                    }
                    logger.debug("...token waited11 ..." + nextRequestUrl);
                } catch (Exception eee) {
                    eee.printStackTrace();
                    logger.error("..broken.... " + eee.getMessage());
                }

            }
        } while (isNextPageExistsv);
    }


   
    private int processMessageList(Set<String> messageSet, Set<String> deletedMessageSet, String deviceUUID, String userName, int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String batchId, Map<String, String> folderMap, int i, String mailPath, String graphUserId, String deviceDestCollection, String eventHubId, boolean isNewDevice) {
        List<DriveFileInfo> driveList = new ArrayList<>();
        int noOfFiles = 0;
        for (String msgId : deletedMessageSet) {
            logger.debug("..deleted message list .... " + msgId);
            BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, msgId, deviceDestCollection, deviceUUID);
            if (backUpImageold != null && !isFullBackup) {
                logger.debug(backUpImageold.getSubject() + "..deleted message list1 .... " + msgId);
                BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
            }

        }
        for (String msgId : messageSet) {
            i++;
            String basePath = "";
            boolean isPresent = true;
            BackUpImage backUpImageold = null;
            if (isNewDevice) {
                backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, msgId, deviceDestCollection, deviceUUID);
            }
            if (backUpImageold != null && !isFullBackup) {
                logger.debug(backUpImageold.getSubject() + "..deleted message list2 .... " + msgId);
                BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);

            } else {
                DriveFileInfo driveFileInfo = new DriveFileInfo();
                driveFileInfo.setDeviceUUID(deviceUUID);
                String folderPath = "Files" + basePath;
                driveFileInfo.setItemPath(mailPath);

                driveFileInfo.setItemId(msgId);
                driveFileInfo.setFolder(false);
                driveFileInfo.setFilePresent(isPresent);
                driveFileInfo.setOperation("FILE");
                driveFileInfo.setBackupBatchId(batchId);
                driveFileInfo.setMail(true);
                driveFileInfo.setFullBackup(isFullBackup);
                driveFileInfo.setGraphUserId(graphUserId);
                String folderItemId = "";
                if (folderMap.get(folderPath) != null) {
                    folderItemId = folderMap.get(folderPath);
                }
                driveFileInfo.setParentItemId(folderItemId);
                driveFileInfo.setUserName(userName);
                boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
                if (itemSaved) {
                    noOfFiles++;
                }

            }
        }
        logger.debug(noOfFiles + ".... before bulk save ...." + driveList.size());
        msUtilDao.updateEventHubTime(cloudId, eventHubId);
        logger.debug(".... after bulk save ....");

        return noOfFiles;
    }

    
    
    private String handleModifiedPolicyItems(List<DriveItem> newItems, List<DriveItem> deletedItems, String deviceUUID,
                                         String userName, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy, String deviceDestCollection, String eventHubId, long batchStartTime, boolean isFullBackup, boolean emptyToken) {

        int file = 0;
        int folder = 0;
        int noOfFiles = 0;
        int totalSizeToUpload = 0;
        int cloudId = cloud.getCloudId();
        Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
        ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(), BackupBatch.STATUS.QUEUED.name());
        String batchId = backupBatch.getId().toString();

        BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
        if (batch == null) {
            logger.debug("....user1...." + userName);
            //instead of queued batch get latest one
            batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
            batchId = batch.getId().toString();
            logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());

            logger.debug(batchId + "....user2 delete batch...." + userName + "...." + batch.getStatus());

            ODBBackupBatch odbBackupBatch = new ODBBackupBatch();
            BeanUtils.copyProperties(backupBatch, odbBackupBatch);
            odbBackupBatch.setId(new ObjectId(batchId));
            backupBatch = msUtilDao.deleteAndCreateBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(), odbBackupBatch);
        }
        backupBatch.setStatus("STARTED");
        BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batchId);
        if (emptyToken) {
            msUtilDao.updateFullBkpforBatch(cloudId, batchId);
            batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

        }
        if (backupAttempt != null && backupAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.name())) {
            backupAttempt.setBatchId(batchId);
            backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
 
            //existing queued batch is already taken now we change it to "SCANNING"
            utilDao.saveBackupAttempt(cloudId, backupAttempt);
            msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
            device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
            if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {

                addScanningAttempt(cloudId, batchId,backupBatch);

            }
            backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
            batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
            updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch,0);

        }

        batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
        if (isBkpStopped(cloudId, batchId)) {
            return "";

        }
        for (DriveItem deletedItem : deletedItems) {
            try {
                BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, deletedItem.id, deviceDestCollection, deviceUUID);
                if (backUpImageold != null) {
                    BackUpImage latestBkpImage = msUtilDao.getDeletedBkpImageforPathandFile(cloudId, deviceUUID, backUpImageold.getDevicePath(), backUpImageold.getFileName(), deviceDestCollection);

                    if (latestBkpImage == null) {
                        BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                        msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                    }



                }

            } catch (Exception e) {
                logger.error(".... unable to delete..... " + e.getMessage());
            }

        }

        for (DriveItem driveItem : newItems) {
            logger.debug("...ssitems.val.. " + driveItem);
            boolean isFolder = false;
            if (driveItem.folder != null) {
                isFolder = true;
            }
            String basePath = "";
            boolean isPresent = true;
            String itemName = driveItem.name;
            if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
                logger.debug("...rooot vaal so skip...");
                //skip and don't save this as this is root dummy folder
                continue;
            }
            if (driveItem.folder != null) {
                continue;
            }
            if (driveItem.folder != null && !StringUtils.isEmpty(itemName) && !driveItem.name.equalsIgnoreCase("root")) {
                logger.debug("..folder.." + driveItem.name + "...." + driveItem.folder.childCount);
                String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                basePath = parentPath;
                String newPath = parentPath + "/" + driveItem.name;
                logger.debug(parentPath + "..... folder to be added .... " + newPath);
                folder++;
            } else if (driveItem.file != null) {
                file++;
                String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                basePath = parentPath;
            }

            DriveFileInfo driveFileInfo = new DriveFileInfo();
            driveFileInfo.setDeviceUUID(deviceUUID);
            driveFileInfo.setItemPath("Files" + basePath);
            driveFileInfo.setItemName(itemName);
            driveFileInfo.setItemId(driveItem.id);
            driveFileInfo.setFolder(isFolder);
            driveFileInfo.setFilePresent(isPresent);
            driveFileInfo.setOperation("FILE");
            driveFileInfo.setBackupBatchId(batchId);
            driveFileInfo.setFullBackup(false);
            if (driveItem.lastModifiedDateTime != null) {
                driveFileInfo.setO365LastModifiedTime(driveItem.lastModifiedDateTime.toInstant().toEpochMilli());
            } else {
                driveFileInfo.setO365LastModifiedTime(driveItem.createdDateTime.toInstant().toEpochMilli());
            }
            logger.debug(itemName+".....filetime..."+driveFileInfo.getO365LastModifiedTime());
            if (driveItem.parentReference != null) {
                driveFileInfo.setParentItemId(driveItem.parentReference.id);
            }

            driveFileInfo.setUserName(userName);
            driveFileInfo.setSize(driveItem.size);
            totalSizeToUpload = totalSizeToUpload + driveItem.size.intValue();
            boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);

            msUtilDao.updateEventHubTime(cloudId, eventHubId);
            if (itemSaved) {
                noOfFiles++;
            }

        }
        backupBatch.setId(new ObjectId(batchId));
        backupBatch.setStatus("COMPLETED");
        backupBatch.setNoOfFiles(noOfFiles);
        backupBatch.setTotalSizeToUpload(totalSizeToUpload);
        long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());
        long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
        totalFilesCount = totalFilesCount + totalFailedCount;
        backupBatch.setNoOfFiles(totalFilesCount);
        batch.setNoOfFiles(0L);
        batch.setTotalNoOfFiles("" + totalFilesCount);
        backupBatch.setTotalNoOfFiles("" + totalFilesCount);
        
        logger.debug(oneDriveBackupPolicy.getPolicyName()+"...update batch for completion..."+backupBatch.getId().toString());
        msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
        msUtilDao.updateBkpBatchDetails(cloudId,batch,batchStartTime);
        updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);

        logger.debug(folder + ".....folder + file......." + file);
        logger.debug(".....nooffiles....." + noOfFiles);

        return batchId;

    }    

    

}
