package com.pg.service.impl;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.requests.UserCollectionPage;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.domain.DriveFileInfo;
import com.pg.graph.helper.Graph;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

   
    private UserDao userDao;

    private DeviceDao deviceDao;

    private MSUtilDao msUtilDao;

    @Autowired private RetryPolicyFactory retryPolicyFactory;

    private int handleEWSInPlaceMailArchive(String userName, String emailId, int cloudId,
            List<Folder> archivelistFolderItems, int noOfFiles, String deviceUUID, String batchId,
            String userFoundId, String eventHubId, String deviceDestCollection,
            OfficeBackupPolicy officeBackupPolicy, boolean isFullBkp,Cloud cloud) {
        logger.debug("....handleEWSInPlaceMailArchive....." + emailId);

        List<DriveFileInfo> driveList = new ArrayList<>();

        String token = getEWSToken(cloudId);
        ExchangeService service = getAuthenticatedService(token, emailId);

        Mailbox userMailbox = new Mailbox(emailId);
        logger.debug(userName + "...user maillate ...." + userMailbox);
        // Set the well known folder id of the inplace archive folder
        FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);

        FindFoldersResults inPlaceFolders = null;
        Map<String, String> folderPathMap = new HashMap<>();
        try {
            logger.debug("....before service findfolders....." + userMailbox);
            boolean isInPlaceEnabled = true;
            try {
                inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
            } catch (ServiceResponseException exception) {
                Thread.sleep(15000);
                token = getEWSToken(cloudId);
                service = getAuthenticatedService(token, emailId);
                inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
                isInPlaceEnabled = false;
            }

            if (!isInPlaceEnabled) {
                logger.error(".....inplace archive disabled ");
                return 0;
            }

            logger.debug(".....parent archive ... " + folderId.getUniqueId());
            LinkedList<String> inputIdsList = new LinkedList<>();
            for (Folder folder : inPlaceFolders.getFolders()) {
                if (!StringUtils.isEmpty(folder.getDisplayName())
                        && !"PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
                        && !"Tasks".equalsIgnoreCase(folder.getDisplayName())
                        && !"Calendar".equalsIgnoreCase(folder.getDisplayName())) {
                    inputIdsList.add(folder.getId().getUniqueId());
                    archivelistFolderItems.add(folder);
                    folderPathMap.put(folder.getId().getUniqueId(),
                            "In-Place Archive/" + folder.getDisplayName());
                    findAllSubFolders(service, folder.getId(), folder.getDisplayName(),
                            archivelistFolderItems, folderPathMap);
                }
            }

            logger.debug("......inplace after ... " + archivelistFolderItems.size());
            int ijj = 0;
            Set<String> idSet = new HashSet<String>();
            for (Folder folder : archivelistFolderItems) {
                String folPath = folderPathMap.get(folder.getId().getUniqueId());
                logger.debug("...iteratingfoldpathlatest..." + ijj + "..." + folPath);
                String parentPath = folPath;

                String actualPath = parentPath;
                if(folPath.contains("/")) {
                    String[] parentPatharr = folPath.split("/");
                    parentPath = "/" + parentPatharr[0];
                }
                logger.debug(actualPath + "..trying path...." + parentPath);
                boolean isFileAllowed = handleMailElement(actualPath, parentPath,
                        officeBackupPolicy, deviceUUID, userName, cloudId, true,cloud);
                logger.debug(folPath + "..." + isFileAllowed);
                if (!isFileAllowed) {
                    logger.debug("...path cannot be allowed... " + folPath);
                    continue;
                }

                ijj++;
                idSet.add(folder.getId().getUniqueId());
            }

            int ifol = 0;
            int ifolderFiles = 0;

            for (String folderUniqueId : idSet) {
                ifol++;
                ifolderFiles = 0;
                boolean hasMoreItems = false;
                String folPath = folderPathMap.get(folderUniqueId);
                logger.debug(ifol + "/" + archivelistFolderItems.size() + ".... startfolder .... " + folPath);

                String syncState = "";
                if (!isFullBkp) {
                    syncState = msUtilDao.getDeltaLinkForPathAndUser(folPath, userName);
                }
                Iterator<ItemChange> iterator = null;
                logger.debug(folPath + ".....delta-token....." + syncState);

                do {
                    token = getEWSToken(cloudId);
                    service = getAuthenticatedService(token, emailId);

                    ChangeCollection<ItemChange> syncFolderItems = null;
                    try {
                        syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId),
                                PropertySet.FirstClassProperties, null, 400,
                                SyncFolderItemsScope.NormalItems, syncState);
                    } catch (ServiceResponseException ee) {
                        if (ee.getMessage().contains(
                                "Synchronization state data is corrupt or otherwise invalid")) {
                            syncFolderItems = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error(
                                "...error parsing token for folder retry after 15 sec  " + folPath);
                        try {
                            Thread.sleep(45000);
                            token = getEWSToken(cloudId);
                            service = getAuthenticatedService(token, emailId);
                            syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId),
                                    PropertySet.FirstClassProperties, null, 510,
                                    SyncFolderItemsScope.NormalItems, syncState);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    if (syncFolderItems == null) {
                        int i = 0;
                        do {
                            try {
                                token = getEWSToken(cloudId);
                                service = getAuthenticatedService(token, emailId);
                                syncFolderItems = service.syncFolderItems(
                                        new FolderId(folderUniqueId),
                                        PropertySet.FirstClassProperties, null, 510,
                                        SyncFolderItemsScope.NormalItems, syncState);
                            } catch (ServiceResponseException ee) {
                                if (ee.getMessage().contains(
                                        "Synchronization state data is corrupt or otherwise invalid")) {
                                    syncFolderItems = null;
                                    i = 5;
                                    msUtilDao.updateDeltaForPathAndUser(folPath, userName, "");
                                }

                            } catch (Exception e1) {
                                e1.printStackTrace();
                                logger.debug(i + "...wait for 20 sec...." + emailId);
                                Thread.sleep(20000);
                            }
                            i++;

                        } while (syncFolderItems == null && i < 5);

                    }

                    if (syncFolderItems != null) {
                        syncState = syncFolderItems.getSyncState();
                        logger.debug(folPath + "......inplace after ... " + noOfFiles);
                        iterator = syncFolderItems.iterator();
                        hasMoreItems = iterator.hasNext();

                        int i = 0;
                        officeBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId,
                                userName, officeBackupPolicy.getPolicyType());
                        if (!PCHelperConstant.getComponentName()
                                .equalsIgnoreCase(officeBackupPolicy.getMsAppBluKrypt())) {
                            logger.error(PCHelperConstant.getComponentName()
                                    + ".....wrong agent for backup..."
                                    + officeBackupPolicy.getMsAppBluKrypt());
                        } else if (!isBkpStopped(cloudId, batchId)) {
                            while (iterator.hasNext()) {

                                ItemChange next = iterator.next();
                                Item item = next.getItem();
                                if (item == null) {
                                    String deletedItemId = next.getItemId().getUniqueId();
                                    logger.error("...item is deleted....." + deletedItemId);
                                    // mark item id as deleted
                                    BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(
                                            cloudId, deletedItemId, deviceDestCollection,
                                            deviceUUID);
                                    if (backUpImageold != null) {
                                        BackUpImage deletedBkpImage =
                                                convertToBkpImage(deviceUUID, backUpImageold);
                                        msUtilDao.saveDeletedBackupImage(cloudId,
                                                deletedBkpImage, deviceDestCollection);
                                    }
                                    continue;
                                }

                                logger.debug(item.getSubject() + "....item state...." + ifol + "/"
                                        + archivelistFolderItems.size());

                                DriveFileInfo driveFileInfo = new DriveFileInfo();
                                driveFileInfo.setDeviceUUID(deviceUUID);
                                driveFileInfo.setBackupBatchId(batchId);
                                driveFileInfo.setItemPath(folPath);
                                driveFileInfo.setItemId(item.getId().getUniqueId());
                                driveFileInfo.setUserName(userName);
                                driveFileInfo.setUserMailId(emailId);
                                driveFileInfo.setInPlaceArchive(true);
                                driveFileInfo.setOperation("FILE");

                                driveFileInfo.setGraphUserId(userFoundId);
                                
                                boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
                                ifolderFiles++;
                                if (itemSaved) {
                                    noOfFiles++;
                                }
                                i++;
                            }

                            
                            logger.debug(noOfFiles + "....files processed...." + i);
                            if (service != null) {
                                service.close();
                            }

                           
                            if (!isBkpStopped(cloudId, batchId)) {
                                officeBackupPolicy =
                                        userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
                                                officeBackupPolicy.getPolicyType());
                                if (!PCHelperConstant.getComponentName().equalsIgnoreCase(
                                        officeBackupPolicy.getMsAppBluKrypt())) {
                                    logger.error(PCHelperConstant.getComponentName()
                                            + ".....wrong agent for backup..."
                                            + officeBackupPolicy.getMsAppBluKrypt());
                                } else {
                                    msUtilDao.updateDeltaForPathAndUser(folPath, userName, syncState);
                                    logger.debug(".... before bulk save ...." + noOfFiles);
                                    msUtilDao.updateEventHubTime(cloudId, eventHubId);
                                    logger.debug(folPath + ".... after bulk save ...." + ifolderFiles);
                                    driveList = new ArrayList<>();
                                }
                            }

                            
                        }
                    }
                } while (hasMoreItems);
                logger.debug(folPath + "........folderfilesews...." + ifolderFiles);

            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("....error trying to get inplace archive folders ...." + e.getMessage());
        }

        return noOfFiles;
    }

    public String getEWSToken(int cloudId) {
        return msUtilDao.getEWSToken(cloudId);
    }


    // Recursively search and add subfolder on Perticular Folder
    private static void findAllSubFolders(ExchangeService service, FolderId parentFolderId,
            String parentPath, Map<String, String> folderPathMap) {
        try {

            FindFoldersResults foundFolders =
                    service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));
            for (Folder subFolder : foundFolders) {
                String path = parentPath + "/" + subFolder.getDisplayName();
                logger.debug(path + ".....folder...." + subFolder.getDisplayName());

                folderPathMap.put(path, subFolder.getId().getUniqueId());
                findAllSubFolders(service, subFolder.getId(), path, folderPathMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Find all folders on EWS API for In-PlaceArchive only
    private static Map<String, String> getInPlaceArchiveFolders(ExchangeService service,
            String emailId) {
        Map<String, String> folderPathMapLatest = new HashMap<>();
        logger.debug("...user..." + emailId);
        List<String> inplaceFolderPaths = new ArrayList<>();
        try {

            Mailbox userMailbox = new Mailbox(emailId);
            // Set the well known folder id of the inplace archive folder
            FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);

            Map<String, String> folderPathMap = new HashMap<>();

            FindFoldersResults inPlaceFolders = null;
            inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
            LinkedList<String> inputIdsList = new LinkedList<>();
            for (Folder folder : inPlaceFolders.getFolders()) {
                if (!StringUtils.isEmpty(folder.getDisplayName())
                        && !"PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
                        && !"Tasks".equalsIgnoreCase(folder.getDisplayName())
                        && !"Calendar".equalsIgnoreCase(folder.getDisplayName())) {
                    inputIdsList.add(folder.getId().getUniqueId());
                    folderPathMap.put(folder.getDisplayName(), folder.getId().getUniqueId());
                    logger.debug("foldersunderInplace..." + folder.getDisplayName());

                    findAllSubFolders(service, folder.getId(), folder.getDisplayName(),
                            folderPathMap);
                }
            }

            for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
                String path = "In-Place Archive" + "/" + entry.getKey();

                folderPathMapLatest.put(path, entry.getValue());
                inplaceFolderPaths.add(path);
                logger.debug("......" + path + "...." + entry.getValue());
            }

        } catch (Exception e) {
            logger.debug("....error trying to get inplace archive folders ...." + e.getMessage());
        }
        return folderPathMapLatest;
    }

    public static synchronized String getEWSAccesToken(String clientId, String secret,
            String tenantId) {
        String accessToken = "";

        try {

            System.currentTimeMillis();
            ExecutorService es = Executors.newFixedThreadPool(2);
            AuthenticationContext context = new AuthenticationContext(
                    "https://login.microsoftonline.com/" + tenantId, false,
                    es);

            AuthenticationCallback callback = new AuthenticationCallback() {
                public void onSuccess(Object result) {
                    logger.debug("received token");
                }

                public void onFailure(Throwable exc) {
                    throw new RuntimeException(exc);
                }
            };

            logger.debug(tenantId + ".... requesting token ...." + clientId);

            // acquire the token with client credential
            Future<AuthenticationResult> future = context.acquireToken("https://outlook.office365.com",
                    new ClientCredential(clientId, secret), callback);

            // wait for getting the token
            AuthenticationResult result = future.get(30, TimeUnit.SECONDS);

            accessToken = result.getAccessToken();
            logger.debug("...ews access token received ....");

        } catch (Exception e) {
            logger.error("...error trying ...." + e.getMessage());
        }

        return accessToken;

    }

    @Override
    public void updateOverViewStatus(int cloudId, String actionToDeviceUUID, int errorCode) {
        msUtilDao.updateOverViewStatus(cloudId, actionToDeviceUUID, errorCode);
    }

    public void updateOverViewStatusScan(int cloudId, String actionToDeviceUUID, String status) {
        msUtilDao.updateOverViewStatusScan(cloudId, actionToDeviceUUID, status);
    }

    @Override
    public List<User> getAllUsers(int cloudId) {
        return userDao.getAllUsers(cloudId, "");
    }

    @Override
    public List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName) {

        return deviceDao.getAllOfficeOverViews(cloudId, userName);
    }

    @Override
    public BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID) {
        return msUtilDao.getLastBackupOnly(cloudId, userName, deviceUUID);
    }

    @Override
    public UserPolicy getUserPolicy(String userName, String type) {
        return msUtilDao.getUserPolicy(userName, type);
    }

    @Override
    public void saveUserPolicy(UserPolicy userPolicy) {
        msUtilDao.saveUserPolicy(userPolicy);
    }

    @Override
    public void deleteUserPolicy(String userName, String policyType) {
        msUtilDao.deleteUserPolicy(userName, policyType);
    }

    @Override
    public void deleteUserAfterBackup(UsersWOBackup usersWOBackup) {
        msUtilDao.deleteUserAfterBackup(usersWOBackup);

    }

    @Override
    public void saveUserBeforeBackup(UsersWOBackup usersWOBackup) {
        msUtilDao.saveUserBeforeBackup(usersWOBackup);

    }

    public String getRootFolderId(String userId) {
        String rootFolderId = "";
        String siteUrl = "https://graph.microsoft.com/v1.0/users/" + userId + "/mailFolders/" + "msgfolderroot";

        logger.debug("...siteurl...." + siteUrl);
        try {
            Request request1 = new Request.Builder().url(siteUrl).build();

            OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
            Call call1 = okHttpClient.newCall(request1);

            Response response1 = call1.execute();

            int responseCode1 = response1.code();
            logger.debug("...response code..." + responseCode1);

            String bodyStr = response1.body().string();
            logger.debug("...." + bodyStr);

            JSONObject jsonObject = new JSONObject(bodyStr);

            rootFolderId = (String) jsonObject.get("id");
        } catch (GraphServiceException e) {
            if (e.getResponseCode() == 429) {
                logger.error(" ...inside GraphServiceException and 429 case... ");
                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e1) {
                }
                boolean success = true;
                do {
                    try {

                        Request request1 =
                                new Request.Builder().url(siteUrl).build();

                        OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
                        Call call1 = okHttpClient.newCall(request1);

                        Response response1 = call1.execute();

                        int responseCode1 = response1.code();
                        logger.debug("...response code..." + responseCode1);

                        String bodyStr = response1.body().string();
                        logger.debug("...." + bodyStr);

                        JSONObject jsonObject = new JSONObject(bodyStr);

                        rootFolderId = (String) jsonObject.get("id");

                        success = false;
                    } catch (GraphServiceException ew) {
                        if (ew.getResponseCode() == 429) {// 429 - too many requests
                            success = true;
                            try {
                                Thread.sleep(120000);
                            } catch (InterruptedException e1) {
                            }
                        }
                    } catch (Exception eee) {
                        logger.error("...error trying to get ee..." + eee.getMessage());
                    }
                } while (success == true);

                logger.error("GraphServiceException....", e);
            }
        } catch (Exception e) {
            logger.error("graph exception to delete:", e.getMessage());
        }
        return rootFolderId;
    }

    private String getAzureUserId(String emailId) {
        String userId = "";
        try {
            // single quotes are doubled so the value stays a literal inside the OData filter
            UserCollectionPage iUserCollectionPage =
                    retryPolicyFactory.executeWithRetry(() -> getGraphClient().users()
                            .buildRequest().filter("mail eq '" + StringUtils.replace(emailId, "'", "''") + "'").top(1).get());;
            for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                userId = userObj.id;
            }
            if(StringUtils.isEmpty(userId)) {
                iUserCollectionPage = retryPolicyFactory.executeWithRetry(
                        () -> getGraphClient().users().buildRequest()
                                .filter("userPrincipalName eq '" + StringUtils.replace(emailId, "'", "''") + "'").top(1).get());
                for (com.microsoft.graph.models.User userObj : iUserCollectionPage
                        .getCurrentPage()) {
                    logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                    userId = userObj.id;
                }
            }
            if(StringUtils.isEmpty(userId)) {
                User user = userDao.getUserDetailsForEmail(1, emailId);
                if(user!=null) {
                    iUserCollectionPage =
                            retryPolicyFactory.executeWithRetry(() -> getGraphClient().users()
                                    .buildRequest().filter("userPrincipalName eq '" + StringUtils.replace(user.getUserName(), "'", "''") + "'").top(1)
                                    .get());
                    for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                        logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                        userId = userObj.id;
                    }
                }
            }
            
        } catch (GraphServiceException ee) {
            if (ee.getResponseCode() == 429) {// 429 - too many requests
                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e1) {
                }
                userId = getAzureUserId(emailId);
            }
        } 
        return userId;

    }


}
