package com.pg.service.impl;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Contact;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.ContactDeltaCollectionPage;
import com.microsoft.graph.requests.ContactDeltaCollectionRequest;
import com.microsoft.graph.requests.ContactDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequest;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.parablu.pcbd.dao.DeviceDao;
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
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

    private static final int[] EXPONENTIAL = { 1, 3, 5, 8, 10 };//in minutes

    private UserDao userDao;
    private DeviceDao deviceDao;
    private MSUtilDao msUtilDao;
    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
    
    @Autowired
    private RetryPolicyFactory retryPolicyFactory;
    
    private String getODFiles(String deviceUUID, String deltaToken, String userName,
            OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection,
            ODBBackupBatch backupBatch, String batchId, String eventHubId, String emailId, Cloud cloud,
            boolean firstCrawl, String productType) {


        String deltaLink = "";

        DriveItemDeltaCollectionPage deltaPage = null;

        String driveId = getDriveIdForUser(cloud, emailId);
        if (StringUtils.isEmpty(driveId)
                || (!StringUtils.isEmpty(driveId) && "404".equals(driveId))) {
            updateOverViewStatus(cloud.getCloudId(), deviceUUID, 2003);
            return deltaToken;
        } else {
            int cloudId = cloud.getCloudId();


            try {
                if (!StringUtils.isEmpty(deltaToken)) {

                    /** Delta token will be available */

                    logger.debug("...inside delta...." + deltaToken);

                    DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                    driveItemDeltaParameterSet.token = deltaToken;

                    deltaPage =  retryPolicyFactory.executeWithRetry(() ->  getGraphClient().drives(driveId).root()
                            .delta(DriveItemDeltaParameterSet.newBuilder()
                                    .withToken(driveItemDeltaParameterSet.token).build())
                            .buildRequest()
                            .get());
                    
                    
                } else {

                    logger.debug("...empty delta...." + deltaToken);

                    deltaPage =  retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root() .delta() .buildRequest().get());


                    logger.debug("...after empty delta...." + deltaToken);
                }
            } catch (Error e) {


                // Retry after pause
                logger.error(deviceUUID + " ... unable to get drive so pause for 1 min ... "  + userName + "..." + driveId);
                try {
                    Thread.sleep(60000); //1000 milliseconds is one second.
                } catch (InterruptedException ex) {
                }

                logger.debug("... retry for drive...");

                if (!StringUtils.isEmpty(deltaToken)) {

                    DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                    driveItemDeltaParameterSet.token = deltaToken;

                    deltaPage =  retryPolicyFactory.executeWithRetry(() ->  getGraphClient().drives(driveId).root()
                            .delta(DriveItemDeltaParameterSet.newBuilder()
                                    .withToken(driveItemDeltaParameterSet.token).build())
                            .buildRequest()
                            .get());
                    
                } else {

                    deltaPage =  retryPolicyFactory.executeWithRetry(() ->  getGraphClient().drives(driveId).root() .delta()
                            .buildRequest().get());
                    
                }


            } catch (GraphServiceException e) {

                logger.debug("...graph response code...." + e.getResponseCode());

                if (e.getResponseCode() == 401) {

                    logger.error(" ...inside GraphServiceException and 401 case... ");

                } else if (e.getResponseCode() == 429) {

                    logger.error(" ...inside GraphServiceException and 429 case... ");

                    try {
                        Thread.sleep(60000); //1000 milliseconds is one second.
                    } catch (InterruptedException ex) {
                    }

                    boolean success = true;
                    do {

                        try {


                            if (!StringUtils.isEmpty(deltaToken)) {

                                DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                                driveItemDeltaParameterSet.token = deltaToken;

                                deltaPage = retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root()
                                        .delta(DriveItemDeltaParameterSet.newBuilder()
                                                .withToken(driveItemDeltaParameterSet.token).build())
                                        .buildRequest()
                                        .get());
                                
                            } else {

                                deltaPage = retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root()
                                        .delta()
                                        .buildRequest()
                                        .get());
                                
                            }

                            success = false;

                        } catch (GraphServiceException ew) {

                            if (e.getResponseCode() == 429) {
                                success = true;
                            }
                        }

                    } while (success);

                } else {

                    logger.error(e.getResponseCode() + " ...inside GraphServiceException unable to get drive so pause for 1 min ... " + userName + "...devuuid.." + deviceUUID);

                    if(e.getResponseCode() == 403) {

                        logger.debug("403...check for permisiion for user ..." + userName);

                        return deltaToken;

                    } else if(e.getResponseCode() == 410) {
                        logger.debug("...token is out of sync .. so empty delta....");
                        deltaToken = "";
                        isFullBackup = true;
                    }
                }

                // Retry after pause
                logger.debug(driveId + "... retry for drive...");

                if (!StringUtils.isEmpty(deltaToken)) {

                    DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                    driveItemDeltaParameterSet.token = deltaToken;

                    deltaPage = retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root()
                            .delta(DriveItemDeltaParameterSet.newBuilder()
                                    .withToken(driveItemDeltaParameterSet.token).build())
                            .buildRequest()
                            .get());
                    
                } else {

                    deltaPage =  retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage)  getGraphClient().drives(driveId).root().delta()
                            .buildRequest().get());
                    
                }

            } catch (Exception e) {


                // Retry after pause
                logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... " + userName);
                try {
                    Thread.sleep(60000); //1000 milliseconds is one second.
                } catch (InterruptedException ex) {
                }


                logger.debug("... retry for drive...");

                if (!StringUtils.isEmpty(deltaToken)) {

                    DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                    driveItemDeltaParameterSet.token = deltaToken;

                    deltaPage = retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root()
                            .delta(DriveItemDeltaParameterSet.newBuilder()
                                    .withToken(driveItemDeltaParameterSet.token).build())
                            .buildRequest()
                            .get());
                    
                } else {

                    deltaPage =  retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage)  getGraphClient().drives(driveId).root().delta()
                            .buildRequest().get());
                    
                }

            }

            logger.debug("... after deltapage..." + deltaPage);

            boolean isNextPageExists = false;
            List<DriveItem> currentPage = null;
            int i = 0;
            int totalFiles = 0;
            boolean firstTimeCheckForFolders = true;
            String prevDeviceToken = "";
            do {

                if(isBkpStopped(cloudId, batchId)) return "";

                currentPage = deltaPage.getCurrentPage();

                logger.debug("... after currentpage..." + totalFiles);

                List<DriveItem> newList = new ArrayList<>();

                newList.addAll(currentPage);

                int noOfFiles = 0;

                /*
                 * Reload the user's backup policy before handling the page
                 */
                oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloud.getCloudId(), userName, oneDriveBackupPolicy.getPolicyType());

                if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
                    logger.error( PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + oneDriveBackupPolicy.getMsAppBluKrypt());
                    return "DIFF-BLUKRYPT";
                }

                noOfFiles = handleItemsForOd(newList, deviceUUID, userName, cloudId,
                        oneDriveBackupPolicy, isFullBackup, deviceDestCollection, false,
                        backupBatch, batchId, eventHubId, driveId, deltaToken, firstTimeCheckForFolders, firstCrawl, productType, cloud);
                
                
                firstTimeCheckForFolders = false;

                totalFiles = totalFiles + noOfFiles;

                logger.debug(noOfFiles + "...total files processedd...." + totalFiles);

                deltaLink = deltaPage.deltaLink();

                DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();

                if (deltaLink == null) {
                    logger.error("... delta link is null... " + nextPage.getRequestUrl());
                    final String serviceRoot = " https://graph.microsoft.com";

                    deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(serviceRoot, "");
                }

                deltaToken = getDeltaToken(deltaLink);

                logger.debug("...token...val..." + deltaToken);

                try {
                    if (!StringUtils.isEmpty(deltaToken)) {

                        DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                        driveItemDeltaParameterSet.token = deltaToken;

                        deltaPage = retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root()
                                .delta(DriveItemDeltaParameterSet.newBuilder()
                                        .withToken(driveItemDeltaParameterSet.token).build())
                                .buildRequest()
                                .get());
                        
                    }
                } catch (GraphServiceException e) {

                    logger.debug("...graph response code...." + e.getResponseCode());

                    logger.error(e.getResponseCode() + " ...inside GraphServiceException unable to get drive so pause for 1 min ... " + userName + "...devuuid.." + deviceUUID);

                    if (e.getResponseCode() == 429) {
                        boolean success = true;
                        do {

                            try {


                                if (!StringUtils.isEmpty(deltaToken)) {

                                    DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                                    driveItemDeltaParameterSet.token = deltaToken;

                                    deltaPage = retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root()
                                            .delta(DriveItemDeltaParameterSet.newBuilder()
                                                    .withToken(driveItemDeltaParameterSet.token).build())
                                            .buildRequest()
                                            .get());
                                    
                                } else {

                                    deltaPage = retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root()
                                            .delta()
                                            .buildRequest().get());
                                    
                                }

                                success = false;

                            } catch (GraphServiceException ew) {

                                if (e.getResponseCode() == 429) {
                                    success = true;
                                }
                            }


                        } while (success);

                    } else if(e.getResponseCode() == 410){
                        logger.debug("...token is out of sync .. so empty delta....");
                        deltaToken = "";
                        isFullBackup = true;


                        if (!StringUtils.isEmpty(deltaToken)) {

                            DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                            driveItemDeltaParameterSet.token = deltaToken;

                            deltaPage = retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root()
                                    .delta(DriveItemDeltaParameterSet.newBuilder()
                                            .withToken(driveItemDeltaParameterSet.token).build())
                                    .buildRequest()
                                    .get());
                            
                        } else {

                            deltaPage = retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta()
                                    .buildRequest().get());
                            
                        }


                    }

                } catch (ClientException ee) {
                    // Retry after pause
                    try {
                        int count = 0;
                        int maxTries = 5;
                        do {
                            try {
                                logger.debug(count + "...retry iteration...." + userName);
                                Thread.sleep(EXPONENTIAL[count] * 60000);
                                if (!StringUtils.isEmpty(deltaToken)) {

                                    DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();

                                    driveItemDeltaParameterSet.token = deltaToken;

                                    deltaPage = retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root()
                                            .delta(DriveItemDeltaParameterSet.newBuilder()
                                                    .withToken(driveItemDeltaParameterSet.token).build())
                                            .buildRequest()
                                            .get());
                                    
                                } else {

                                    deltaPage = retryPolicyFactory.executeWithRetry(() -> (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root()
                                            .delta()
                                            .buildRequest().get());
                                    
                                }

                            } catch (GraphServiceException e) {

                            } catch (ClientException e) {

                            } catch (Exception e) {

                            }

                        } while (++count != maxTries && deltaPage == null);
                    } catch (GraphServiceException e) {
                    }

                }

                logger.debug(totalFiles + "... after currentpage deltaToken..." + noOfFiles + "....current..." + currentPage.size());



                i++;

                if(currentPage.size() > 0 && nextPage != null) {
                    isNextPageExists = true;

                    /*
                     * Save last delta token.
                     */
                    deviceDao.updateDeviceDeltaToken(cloudId, deviceUUID, deltaToken, prevDeviceToken);

                    prevDeviceToken = deltaToken;
                } else isNextPageExists = false;
            } while (isNextPageExists);

            return deltaToken;
        }
    }
    
    
/*
 * Contacts Flow
 */

private List<String> crawlGraphContacts(int cloudId, String userId,String userName,  boolean isFullBackup, String deviceDestCollection, String deviceUUID) {
        
        List<String> list = new ArrayList<>();
        
        String deltaToken = "";

        logger.debug(isFullBackup+"......contacts for...."+userName);

        if (!isFullBackup) {

            deltaToken = msUtilDao.getDeltaLinkForPathAndUser("contacts", userName);

        }

        if(StringUtils.isEmpty(deltaToken)) deltaToken = "";

        logger.debug(deltaToken+"......contacts for1...."+userName);

        boolean isNextPageExists = false;

        try {

            ContactDeltaCollectionPage deltaPage;

            do {
                List<Option> requestOptions = new ArrayList<>();
                if (!StringUtils.isEmpty(deltaToken)) {
                    QueryOption queryOption = new QueryOption("$deltatoken", deltaToken);
                    requestOptions.add(queryOption);
                }

                deltaPage = (ContactDeltaCollectionPage) getGraphClient().users(userId)
                        .contacts()
                        .delta()
                        .buildRequest(requestOptions)
                        .get();



                for (Contact contact : deltaPage.getCurrentPage()) {
                    list.add(contact.id);
                }

                while (deltaPage.getNextPage() != null) {
                    deltaPage = (ContactDeltaCollectionPage) deltaPage.getNextPage().buildRequest().get();

                    for (Contact contact : deltaPage.getCurrentPage()) {
                    	
                        if (contact.additionalDataManager().containsKey("@removed")) {
                            logger.debug("....deletedstatus....");
                            try {
                                BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, contact.id, deviceDestCollection, deviceUUID);

                                if (backUpImageold != null) {
                                    logger.debug("....handle deleted files case......" + contact.id);
                                    BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                                    msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                                }
                            } catch (Exception e) {
                                logger.error(".. error trying to save deleted bkp image...." + e.getMessage());
                            }

                        } else {
                            list.add(contact.id);
                        }
                    }
                }



                String nextDeltaLink = deltaPage.getNextPage() != null ? deltaPage.getNextPage().getRequestUrl() : "";
                deltaToken = deltaPage.deltaLink;

                deltaToken = getDeltaToken(deltaToken);

                logger.debug(deltaToken+"....Next Delta Link: "+nextDeltaLink);
                logger.debug("....getdeltatoken...."+deltaToken);

                ContactDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();

                msUtilDao.updateDeltaForPathAndUser("contacts", userName, deltaToken);


                if(nextPage != null) isNextPageExists = true;
                else  break;

            } while (isNextPageExists);

        } catch (GraphServiceException e) {
            e.printStackTrace();
            logger.error("....unable to get contacts......"+e.getMessage());
        }

        logger.debug("...total contacts ... "+list.size());


        return list;
    }
    

}
