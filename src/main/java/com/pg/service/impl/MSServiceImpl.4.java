package com.pg.service.impl;

import com.google.gson.JsonElement;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Deleted;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemVersion;
import com.microsoft.graph.models.TodoTask;
import com.microsoft.graph.models.TodoTaskList;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemVersionCollectionPage;
import com.microsoft.graph.requests.TodoTaskDeltaCollectionPage;
import com.microsoft.graph.requests.TodoTaskDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.TodoTaskListCollectionPage;
import com.microsoft.graph.serializer.AdditionalDataManager;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	private UserDao userDao;
	private MSUtilDao msUtilDao;
	private List<String> crawlGraphTasks(int cloudId, String userId, String userName, boolean isFullBackup,
			String deviceDestCollection, String deviceUUID) {
	    List<String> list = new ArrayList<>();
	    String deltaToken = "";
	    logger.debug(isFullBackup +"......tasks for...."+ userName);
	    if (StringUtils.isEmpty(deltaToken)) {
	        deltaToken = "";
	    }
	    logger.debug(deltaToken +"......tasks for1...."+ userName);
	    boolean isNextPageExists = false;

	    try {
	        // Retrieve task lists using the graph client
	    	  TodoTaskListCollectionPage taskListsPage = getGraphClient()
	                  .users(userId)
	                  .todo()
	                  .lists()
	                  .buildRequest()
	                  .get();

	            List<TodoTaskList> taskLists = taskListsPage.getCurrentPage();

	            if (taskLists != null && !taskLists.isEmpty()) { // Check if there are task lists
	                
	            	for(TodoTaskList firstTaskList : taskLists) {
	            		logger.debug("Task List: " + firstTaskList.displayName);
	                  	 deltaToken = "";
	                  	if(!isFullBackup) {
	                  		deltaToken = msUtilDao.getDeltaLinkForPathAndUserTasks("tasks", userName, firstTaskList.id);
	                  	}
	                      
	                      List<Option> requestOptions = new ArrayList<>();
	                      logger.debug("Task Lis1t: " + firstTaskList.displayName);
	                      
	                      TodoTaskDeltaCollectionPage deltaPage = null;
	                      List<TodoTask> tasksList = new ArrayList<TodoTask>();
	                      do {
	                    	  if (!StringUtils.isEmpty(deltaToken)) {
	                              QueryOption queryOption = new QueryOption("$deltatoken", deltaToken);
	                              requestOptions.add(queryOption);
	                              requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));

	                                    deltaPage = getGraphClient()
	                                  		  .users(userId)
	                                            .todo()
	                                            .lists(firstTaskList.id)
	                                            .tasks()
	                                            .delta()
	                                            .buildRequest(requestOptions)
	                                            .select("id,createdDateTime")
	                                            .get();

	                          } else {
	                        	  requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));
	                        	  deltaPage = getGraphClient()
	                                    .users(userId)
	                                    .todo()
	                                    .lists(firstTaskList.id)
	                                    .tasks()
	                                    .delta()
	                                    .buildRequest(requestOptions)
	                                    .select("id,createdDateTime")
	                                    .get();
	                    	  }
	                      
	                      logger.debug("Task List2: " + firstTaskList.displayName);

	                      for (TodoTask task : deltaPage.getCurrentPage()) {  
	                    	  logger.debug(firstTaskList.displayName+".....status....."+task.additionalDataManager());
		                     	 
	                    	 AdditionalDataManager  additionalData = task.additionalDataManager();
	                    	    boolean isDeleted = false;
	                    	    for (Map.Entry<String, JsonElement> entry : additionalData.entrySet()) {
	                    	        String key = entry.getKey();
	                    	        JsonElement value = entry.getValue();
	                    	        logger.debug("Key: " + key + ", Value: " + value.toString());
	                    	        if(key.equals("@removed") && value.toString().contains("deleted")) {
	                    	        	isDeleted = true;
	                    	        }
	                    	    }
	                    	    logger.debug(isDeleted +"....additional data manager... " + task.additionalDataManager().containsKey("removed"));
	                    	   
	                    	    if(isDeleted) {
	                    	    	
	                    	    	  logger.debug("The task has been deleted.  "+task.id);
	                                 try {
	                                	   BackUpImage backUpImageold =  msUtilDao.getBackupImageForItemId(cloudId, task.id, deviceDestCollection,
	            									deviceUUID);
	            						if(backUpImageold != null) {
	            							logger.debug("....handle deleted files case......"+task.id);
	            							BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
	            							msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
	            						}
									} catch (Exception e) {
										logger.error(".. error trying to save deleted bkp image...."+e.getMessage());
									}
	                    	    		continue;
	                    	    } 
	                    	    
	                            tasksList.add(task);
	                    	  
	                      }
	              
	                      while (deltaPage.getNextPage() != null) {
	                          deltaPage = deltaPage.getNextPage().buildRequest().get();
	                          
	                          for (TodoTask  task : deltaPage.getCurrentPage()) {
		                    	  
		                    	    AdditionalDataManager  additionalData = task.additionalDataManager();
		                    	    boolean isDeleted = false;
		                    	    for (Map.Entry<String, JsonElement> entry : additionalData.entrySet()) {
		                    	        String key = entry.getKey();
		                    	        JsonElement value = entry.getValue();
		                    	        logger.debug("Key: " + key + ", Value: " + value.toString());
		                    	        if(key.equals("@removed") && value.toString().contains("deleted")) {
		                    	        	isDeleted = true;
		                    	        }
		                    	    }
		                    	    if(isDeleted) {
		                    	    	logger.debug("....deletedstatus....");
		                                 try {
		                                	   BackUpImage backUpImageold =  msUtilDao.getBackupImageForItemId(cloudId, task.id, deviceDestCollection,
		            									deviceUUID);
		            						if(backUpImageold != null) {
		            							logger.debug("....handle deleted files case......"+task.id);
		            							BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
		            							msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
		            						}
										} catch (Exception e) {
											logger.error(".. error trying to save deleted bkp image...."+e.getMessage());
										}
		                    	    		continue;
		                    	    } 
		                    	  
		                            tasksList.add(task);
		                      }
	                      }
	                      String nextDeltaLink = deltaPage.getNextPage() != null ? deltaPage.getNextPage().getRequestUrl() : "";
	                   	    deltaToken = deltaPage.deltaLink;
	                   	    
	                   	    deltaToken = getDeltaToken(deltaToken);

	                   	    logger.debug(deltaToken+"....Next Delta Link: " + nextDeltaLink);
	                   	    logger.debug("....getdeltatoken...."+deltaToken);
	              	    
	              	    TodoTaskDeltaCollectionRequestBuilder  nextPage=  deltaPage.getNextPage() ;
	              	  msUtilDao.updateDeltaForPathAndUserTasks("tasks", firstTaskList.id, userName, deltaToken);
							if (nextPage != null && deltaToken != null) {
								isNextPageExists = true;
							} else {
								break;
							}
						} while (isNextPageExists);
	            		
	            		 tasksList.sort((task1, task2) -> {
	                         OffsetDateTime date1 = task1.createdDateTime;
	                         OffsetDateTime date2 = task2.createdDateTime;

	                         // Handle null values if necessary
	                         if (date1 == null && date2 == null) {
	                             return 0;
	                         }
	                         if (date1 == null) {
	                             return 1; // Treat nulls as "greater" to place them at the end
	                         }
	                         if (date2 == null) {
	                             return -1; // Treat nulls as "greater" to place them at the end
	                         }

	                         return date2.compareTo(date1); // Sort in descending order
	                     });
	                     for (TodoTask task : tasksList) {
	                         list.add(firstTaskList.id + "-##-" + task.id);
	                     }

	            	}

	        } else {
	            logger.debug("No task lists found.");
	        }

	    } catch (GraphServiceException ex) {
	        System.err.println("Error occurred: " + ex.getMessage());
	    }
	    logger.debug("...total tasks ... "+ list.size());
	    return list;
	}

	private static String getDeltaToken(String url1) {
		if(StringUtils.isEmpty(url1)) {
			return url1;
		}
        url1 = url1.substring(url1.lastIndexOf('=') + 1);
        url1 = url1.replace("'", "");
        url1 = url1.replace(")", "");
        return url1;
    }

 private int handleItemsForOd(List<DriveItem> currentPage, String deviceUUID, String userName, int cloudId,
         OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
         ODBBackupBatch backupBatch, String batchId, String eventHubId, String driveID, String deltaToken, boolean firstTimeCheckForFolders,
         boolean firstCrawl, String productType, Cloud cloud) {

	    int file = 0;
	    int folder = 0;
	    int noOfFiles = 0;
	    int totalSizeToUpload = 0;
	    boolean allow = true;
	    List<DriveItem> folders = new ArrayList<DriveItem>();
	    Map<String, String> folderMap = new HashMap<>();
	    // Handle FOLDERS first
	    for (DriveItem driveItem : currentPage) {
	        // Skip deleted items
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
	                String folderPathVal = "Files" + newPath;
	                folder++;
	                folderMap.put(folderPathVal, driveItem.id);
	            }

	            if (!isFullBackup) {
	                allow = handleFolderElement(basePath, basePath, oneDriveBackupPolicy, deviceUUID, userName, cloudId,
	                        cloud);
	                allow = false;
	                BackUpImage backUpImage = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id,
	                        deviceDestCollection, deviceUUID);
	                if (backUpImage != null && backUpImage.getDevicePath().equalsIgnoreCase(basePath)) {
	                    logger.debug("...already folder exists ..." + backUpImage.getFileName());
	                    logger.debug("......existsval-...." + backUpImage.getDevicePath() + "******" + basePath);
	                    logger.debug("......exists...." + backUpImage.getDevicePath().equalsIgnoreCase(basePath));
	                    allow = false;
	                } else {
	                    logger.debug("...folder not exists so add ..." + driveItem.id);
	                }
	                if (allow) {
	                    logger.debug("... folder allowed.... " + basePath + "..." + allow);
	                }
	            }

	        }
	    }

	    int i = 0;
	    logger.debug("......folders.... " + folders.size()); // Handle NON-FORDER items now
	    if (firstTimeCheckForFolders) {
	        List<DriveItem> listItems = getModifiedFolderFiles(cloudId, deviceDestCollection, folders, deviceUUID,
	                driveID, deltaToken);
	        currentPage.addAll(listItems);
	    }
	    logger.debug("... files to process... " + currentPage.size());
	    i = 0;
	    boolean isLinkPolicyEnabled = false;
	    if(oneDriveBackupPolicy != null && oneDriveBackupPolicy.isCreateLinkEnabled()) {
            isLinkPolicyEnabled = true;
        }
	    for (DriveItem driveItem : currentPage) {
	        i++;
	        boolean isFolder = false;
	        if (driveItem.folder != null) {
	            isFolder = true;
	        }
	        String basePath = "";
	        boolean isPresent = true;
	        String itemName = driveItem.name;
	        logger.debug(".....driveitemname......"+ itemName);
	        oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
	        if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
				 logger.error(PCHelperConstant.getComponentName()+".....wrong agent for backup..."+oneDriveBackupPolicy.getMsAppBluKrypt());
				 continue;
			 }
	        logger.debug(driveItem.name+"..filetoProcess..."+driveItem.id);
	           
	        // If the item is deleted
	        Deleted deleted = driveItem.deleted;
	        if (deleted != null) {
	        	logger.debug(productType+"....deletedstatus...."+deleted);
	            try {
					BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id, deviceDestCollection,
							deviceUUID);
					if (backUpImageold != null && !isLinkPolicyEnabled) {
						logger.debug("....handle deleted files case......" + driveItem.id);
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
					}
					if (backUpImageold != null && isLinkPolicyEnabled) {
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.checkAndDeleteCPFile(cloudId, driveItem.id, deviceUUID, productType, deletedBkpImage,
								deviceDestCollection);
					}
				} catch (Exception e) {
					logger.error(".. error trying to save deleted bkp image...."+e.getMessage());
				}

				continue;
            }
	        
	        if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
	            logger.debug("...rooot vaal so skip...");
	            continue;
	        }
	        
	        if (driveItem.folder != null) {
	            // Only to display stats
	            String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
	            if (StringUtils.isEmpty(parentPath)) {
	                parentPath = "Files";
	            } else {
	                parentPath = "Files" + parentPath;
	            }
	            String newPath = parentPath + "/" + driveItem.name;
	           
	            logger.debug(parentPath + "..... folder to be added 1.... " + driveItem.name);
	            BackUpImage backUpImage =null;
	                 backUpImage = msUtilDao.getBackupImageFolder(cloudId,
	                        parentPath, driveItem.name, deviceDestCollection, deviceUUID);
	           
	            if (backUpImage != null) {
	                logger.debug("...folder exists..." +backUpImage.getDevicePath());
	            } else {
	            	logger.debug("...folder does not exists ..."  + newPath);
	             }
			  }

	        if (driveItem.folder != null) {
	            continue;
	        }

	        if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
	                && !driveItem.name.equalsIgnoreCase("root")) {
	            logger.debug(".." + "folder" + ".." + driveItem.name + "...." + driveItem.folder.childCount);
	            String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
	            basePath = parentPath;
	            String newPath = parentPath + "/" + driveItem.name;

	            logger.debug(parentPath + "..... folder to be added .... " + newPath);
	            folder++;
	        } else if (driveItem.file != null) {
	            // Only to display stats.
	            file++;
	            String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
	            basePath = parentPath;
	        }

	        if (StringUtils.isEmpty(basePath)) {
	            basePath = "";
	        }
	        if (StringUtils.isEmpty(itemName)) {
	            continue;
	        }
	        boolean isFileAllowed = handleElement(basePath, itemName, driveItem.size, oneDriveBackupPolicy, deviceUUID, userName, cloudId,
	                isMail);
	        // skip .url shortcuts last modified by this application
	        if(itemName.endsWith(".url") && driveItem.lastModifiedBy != null) {
	        	if(driveItem.lastModifiedBy.application != null && driveItem.lastModifiedBy.application.displayName != null && driveItem.lastModifiedBy.application.displayName.contains("Parablu Inc")) {
		        continue;
	        	}
	        }
	        if (!isFileAllowed) {
	            logger.debug("...file cannot be allowed... " +itemName);
	            continue;
	        }

	        boolean backupAllVersions = oneDriveBackupPolicy.isBackupAllVersions();

	        oneDriveBackupPolicy.setBackupAllVersions(false);
	        // Now add versions also appropriately.
	        if (backupAllVersions) {
	            int maxVersions = oneDriveBackupPolicy.getCrawlVersions();
	            if (maxVersions > 25 || maxVersions == -1) {
	                maxVersions = 25;
	            }
	            DriveItemVersionCollectionPage driveItemVersionCollectionPage = getGraphClient().drives(driveID).items(driveItem.id).versions()
	                    .buildRequest(Arrays.asList(new QueryOption("$top", maxVersions))).get();
	            if (driveItemVersionCollectionPage != null) {
	                List<DriveItemVersion> currentVersionsPage = driveItemVersionCollectionPage.getCurrentPage();
	                List<String> versionIdList = new ArrayList<String>();
	                for (DriveItemVersion driveItemVersion : currentVersionsPage) {
	                    BackUpImage backUpImageold = msUtilDao.getBackupImageForItemIdAndVersionId(cloudId, driveItem.id, driveItemVersion.id, deviceDestCollection, deviceUUID);
	                    if (backUpImageold != null) {
	                        break;
	                    }
	                    versionIdList.add(driveItemVersion.id);
	                }

	                versionIdList.sort((v1, v2) -> {
	                    String[] version1 = v1.split("\\.");
	                    String[] version2 = v2.split("\\.");

	                    // Compare the major parts
	                    int majorCompare = Integer.compare(Integer.parseInt(version1[0]), Integer.parseInt(version2[0]));
	                    if (majorCompare != 0) {
	                        return majorCompare;
	                    }

	                    // Compare the minor parts (if they exist)
	                    int minor1 = version1.length > 1 ? Integer.parseInt(version1[1]) : 0;
	                    int minor2 = version2.length > 1 ? Integer.parseInt(version2[1]) : 0;
	                    return Integer.compare(minor1, minor2);
	                });
	                for (String versionId : versionIdList) {
	                    DriveFileInfo driveFileInfo = createDriveFileInfo(deviceUUID, userName, isFullBackup, batchId,
	                            folderMap, driveItem, isFolder, basePath, isPresent, itemName, versionId);
	                    totalSizeToUpload = totalSizeToUpload + driveItem.size.intValue();
	                    boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
	                    msUtilDao.updateEventHubTime(cloudId, eventHubId);
	                    if (itemSaved) {
	                        noOfFiles += 1;

	                    }
	                }
	            }

	        } else {
	            DriveFileInfo driveFileInfo = createDriveFileInfo(deviceUUID, userName, isFullBackup, batchId, folderMap,
	                    driveItem, isFolder, basePath, isPresent, itemName, "");
	            totalSizeToUpload = totalSizeToUpload + driveItem.size.intValue();
		     // save the drive item
	            boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
	            msUtilDao.updateEventHubTime(cloudId, eventHubId);
	            if (itemSaved) {
	                noOfFiles += 1;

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
	    logger.debug(".....nooffiles....." + noOfFiles);
	    return noOfFiles;

	}

	private DriveFileInfo createDriveFileInfo(String deviceUUID, String userName, boolean isFullBackup,
            String batchId, Map<String, String> folderMap, DriveItem driveItem, boolean isFolder, String basePath,
            boolean isPresent, String itemName, String versionId) {
        DriveFileInfo driveFileInfo = new DriveFileInfo();
        driveFileInfo.setDeviceUUID(deviceUUID);
        String folderPath = "Files" + basePath;
        driveFileInfo.setItemPath(folderPath);
        driveFileInfo.setItemName(itemName);
        driveFileInfo.setItemId(driveItem.id);
        driveFileInfo.setFolder(isFolder);
        driveFileInfo.setFilePresent(isPresent);
        driveFileInfo.setOperation("FILE");
        if(!StringUtils.isEmpty(versionId)) {
            driveFileInfo.setVersionId(versionId);
        }
        driveFileInfo.setBackupBatchId(batchId);
        driveFileInfo.setFullBackup(isFullBackup);
        if (driveItem.lastModifiedDateTime != null) {
            driveFileInfo.setO365LastModifiedTime(driveItem.lastModifiedDateTime.toInstant().toEpochMilli());
        } else {
            driveFileInfo.setO365LastModifiedTime(driveItem.createdDateTime.toInstant().toEpochMilli());
        }
        String folderItemId = "";
        if (folderMap.get(folderPath) != null) {
            folderItemId = folderMap.get(folderPath);
        }
        driveFileInfo.setParentItemId(folderItemId);
        driveFileInfo.setUserName(userName);
        driveFileInfo.setSize(driveItem.size);

        return driveFileInfo;
    }

}
