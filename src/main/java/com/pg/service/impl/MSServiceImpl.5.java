package com.pg.service.impl;

import com.google.gson.JsonElement;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequest;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

  private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

  @Autowired
  private RetryPolicyFactory retryPolicyFactory;
  private MSUtilDao msUtilDao;

  private void addChildFolders(String userPrincId, List<MailFolder> sublistItems,
      Map<String, String> folderPathMap, MailFolder fol) {

    MailFolderCollectionPage folderPage =
        retryPolicyFactory.executeWithRetry(() -> ((MailFolderRequestBuilder) getGraphClient()
            .users(userPrincId).mailFolders().byId(fol.id)).childFolders()
            .buildRequest(new Option[0]).get());

    boolean isNextPageExists = false;
    List<MailFolder> mailcurrentPage = null;
    List<MailFolder> listFolderItems = new ArrayList<>();
    do {
      mailcurrentPage = folderPage.getCurrentPage();
      listFolderItems.addAll(mailcurrentPage);
      if (folderPage.getNextPage() == null) {
        break;
      }
      folderPage =
          ((MailFolderCollectionRequestBuilder) folderPage.getNextPage())
              .buildRequest(new Option[0]).get();
      if (listFolderItems.size() <= 0) {
        break;
      }
      isNextPageExists = true;
    } while (isNextPageExists);

    String existingPath = folderPathMap.get(fol.id);
    if (StringUtils.isEmpty(existingPath)) {
      String pathva = fol.displayName;
      if (!StringUtils.isEmpty(existingPath)) {
        pathva = existingPath + "/" + fol.displayName;
      }
      folderPathMap.put(fol.id, pathva);
    }
    listFolderItems.forEach(chfol -> {
      String parentPath = folderPathMap.get(chfol.parentFolderId);
      String path = getPath(fol, chfol, parentPath);
      folderPathMap.put(chfol.id, path);
      if (chfol.childFolderCount.intValue() > 0) {
        addChildFolders(userPrincId, sublistItems, folderPathMap, chfol);
        sublistItems.addAll(listFolderItems);
      }
    });
    sublistItems.addAll(listFolderItems);
  }

  private void addChildFoldersList(String userPrincId, List<MailFolder> sublistItems,
      Map<String, String> folderPathMap, MailFolder fol) {
    MailFolderCollectionPage folderPage =
        retryPolicyFactory.executeWithRetry(() -> ((MailFolderRequestBuilder) getGraphClient()
            .users(userPrincId).mailFolders().byId(fol.id)).childFolders()
            .buildRequest(new Option[0]).get());
    boolean isNextPageExists = false;
    List<MailFolder> mailcurrentPage = null;
    List<MailFolder> listFolderItems = new ArrayList<>();
    do {
      mailcurrentPage = folderPage.getCurrentPage();
      listFolderItems.addAll(mailcurrentPage);
      if (folderPage.getNextPage() == null) {
        break;
      }
      folderPage =
          ((MailFolderCollectionRequestBuilder) folderPage.getNextPage())
              .buildRequest(new Option[0]).get();
      if (listFolderItems.size() <= 0) {
        break;
      }
      isNextPageExists = true;
    } while (isNextPageExists);

    String existingPath = folderPathMap.get(fol.id);
    if (StringUtils.isEmpty(existingPath)) {
      String pathva = fol.displayName;
      if (!StringUtils.isEmpty(existingPath)) {
        pathva = existingPath + "/" + fol.displayName;
      }
      folderPathMap.put(fol.id, pathva);
    }
    listFolderItems.forEach(chfol -> {
      String parentPath = folderPathMap.get(chfol.parentFolderId);
      String path = getPath(fol, chfol, parentPath);
      folderPathMap.put(chfol.id, path);
      if (chfol.childFolderCount.intValue() > 0) {
        addChildFoldersList(userPrincId, sublistItems, folderPathMap, chfol);
        sublistItems.addAll(listFolderItems);
      }
    });
    sublistItems.addAll(listFolderItems);
  }

  private static String getPath(MailFolder fol, MailFolder chfol, String parentPath) {
    String path = fol.displayName + "/" + chfol.displayName;
    if (!StringUtils.isEmpty(parentPath)) {
      path = parentPath + "/" + chfol.displayName;
    }
    return path;
  }

  private static boolean isContainExactWord(String fullString, String partWord) {
    String pattern = "\\b" + Pattern.quote(partWord) + "\\b";
    Pattern p = Pattern.compile(pattern);
    Matcher m = p.matcher(fullString);
    return m.find();
  }

  private void removeDeletedFolderFiles(int cloudId, String userName, String deviceUUID,
      Map<String, String> folderPathMap, String deviceDestCollection, String userPrincId,
      Map<String, String> inplaceFolderPathMap) {
    Set<String> delFolderMap = getDeletedFolderList(userName, folderPathMap);
    logger.debug("..folder delete size..." + delFolderMap.size());
    Map<String, String> deleteFolderPathMap = new HashMap<>();
    Set<String> finalDelFolderMap = new HashSet<>();

    for (String deleteFolder : delFolderMap) {
      if ("Deletions".equalsIgnoreCase(deleteFolder)) {
        continue;
      }
      logger.debug("...folder to delete...." + deleteFolder);
      String key = getKeyFromValue(folderPathMap, deleteFolder);
      logger.debug(deleteFolder + ".......folderdelete...." + key);
      if (!StringUtils.isEmpty(key)) {
        MailFolder mailFolderVal = retryPolicyFactory.executeWithRetry(
            () -> ((MailFolderRequestBuilder) getGraphClient().users(userPrincId).mailFolders()
                .byId(key)).buildRequest(new Option[0]).get());
        if (mailFolderVal != null) {
          JsonElement jsonElement = (JsonElement) mailFolderVal.additionalDataManager().get("@removed");
          boolean isDeleted = false;
          if (jsonElement != null) {
            isDeleted = true;
          }
          logger.debug(deleteFolder + "..is folder deleted..." + isDeleted);
          if (isDeleted) {
            deleteFolderPathMap.put(key, deleteFolder);
            finalDelFolderMap.add(deleteFolder);
          }
        }

        logger.debug("......valdelete...." + mailFolderVal);
      } else {
        logger.debug("....else dleete folder ..." + deleteFolder);
        // folders known from the in-place archive map are not treated as deleted
        if (inplaceFolderPathMap != null && inplaceFolderPathMap.size() > 0) {
          List<String> list = new ArrayList<>(inplaceFolderPathMap.keySet());
          if (!list.contains(deleteFolder)) {
            logger.debug(deleteFolder + "..is folder deleted key null...");
            deleteFolderPathMap.put(key, deleteFolder);
            finalDelFolderMap.add(deleteFolder);
          }
        } else {
          logger.debug(deleteFolder + "..is folder deleted key null...");
          deleteFolderPathMap.put(key, deleteFolder);
          finalDelFolderMap.add(deleteFolder);
        }
      }
    }



    if (!CollectionUtils.isEmpty(finalDelFolderMap)) {
      for (String newPathVal : finalDelFolderMap) {
        if (StringUtils.isEmpty(newPathVal)) {
          continue;
        }
        String parentpath = newPathVal;
        String child = "";
        try {
          parentpath = newPathVal.substring(0, newPathVal.lastIndexOf('/'));
          child = newPathVal.substring(newPathVal.lastIndexOf('/'));
          child = child.replaceFirst("/", "");
        } catch (Exception e) {
          logger.error("...try checking path..." + parentpath);
        }

        logger.debug("...deleting folderrep lates..." + parentpath + "...." + child);
        if(!StringUtils.isEmpty(newPathVal) && (newPathVal.startsWith("In-Place Archive") || (!StringUtils.isEmpty(parentpath) && parentpath.startsWith("recoverableitemsdeletions")))) {
           continue;
        }
         BackUpImage deletedBkpImage = msUtilDao.getBackupImageFolder(cloudId, parentpath, child,
                deviceDestCollection, deviceUUID);
        if(deletedBkpImage!=null && deletedBkpImage.isFolder() && !deletedBkpImage.isPresent()) {
            continue;
        }
        
        logger.debug("...start of delete files for path..." + newPathVal + "....devicuuid..."
            + deviceUUID);

        msUtilDao.deleteMailsForPath(cloudId, newPathVal, deviceUUID, deviceDestCollection);

        logger.debug("...end of delete files for path..." + newPathVal + "....devicuuid..."
            + deviceUUID);
        try {
          try {
            parentpath = newPathVal.substring(0, newPathVal.lastIndexOf('/'));
            child = newPathVal.substring(newPathVal.lastIndexOf('/'));
            child = child.replaceFirst("/", "");

          } catch (Exception e) {
            logger.error("...try checking path..." + parentpath);
          }

          logger.debug("...deleting folderrep lates..." + parentpath + "...." + child);


          if (deletedBkpImage != null && deletedBkpImage.isFolder()) {
            BackUpImage deletedBkpImageFold =
                convertToBkpImage(deletedBkpImage.getDeviceUUID(), deletedBkpImage);
            msUtilDao.saveDeletedBackupImageForMail(cloudId, deletedBkpImageFold,
                deviceDestCollection);
            msUtilDao.deletedeltPathForUser(deletedBkpImageFold.getDevicePath() + "/"
                + deletedBkpImageFold.getFileName(), userName);
          }

        } catch (Exception e) {
          e.printStackTrace();
          logger.debug("...unable to delete folder..." + newPathVal);
        }
      }
    }
  }

}
