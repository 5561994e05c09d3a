package com.pg.service.impl;
import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.BackupOverViewDao;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudProperties;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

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
  private UserDao userDao;
  private DeviceDao deviceDao;
  private CloudDao cloudDao;
  private MSUtilDao msUtilDao;
  
  @Autowired
  private UtilDao utilDao;
  private BackUpImageDao backUpImageDao;
  
  @Autowired
  private BackupOverViewDao backupOverViewDao;

  @Override
  public CloudPropertyElement getCloudPropertyElement(int cloudId) {
    CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
    CloudPropertyElement cloudPropertyElement = null;
    if (cloudProperties != null) {
      cloudPropertyElement = new CloudPropertyElement();
      BeanUtils.copyProperties(cloudProperties, cloudPropertyElement);
    }
    return cloudPropertyElement;
  }

  public BackupBatch startQueuedBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles,
      long totalFiles, int errorCode, long batchStartTimestamp, boolean fullBackup) {
    logger.debug("calling start backup Batch ..." + uploadedFiles);
    BackupBatch backupBatch = new BackupBatch();
    try {
      int cloudId = cloud.getCloudId();
      String jobType = "BACKUP";
      String totalNoOfFiles = backupBatchOdb.getNoOfFiles() + "";
      String deviceUUID = backupBatchOdb.getDeviceUUID();
      logger.debug(" ************ " + backupBatchOdb.getErrorCode());
      Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
      if (!StringUtils.isEmpty(totalNoOfFiles)) {
        int tot = Integer.parseInt(totalNoOfFiles);
        if (tot < totalFiles) {
          totalNoOfFiles = totalFiles + "";
        }
      }
      DeviceBackupOverView deviceBackupOverView =
          deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
      if (deviceBackupOverView == null) {
        fullBackup = true;
      } else if (!fullBackup) {
        if (StringUtils.isEmpty(deviceBackupOverView.getFirstBkpStartTime())) {
          fullBackup = true;
        }
      } 
      backupBatch.setId(backupBatchOdb.getId());
      backupBatch.setUserName(backupBatchOdb.getUserName());
      backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
      backupBatch.setDeviceUUID(deviceUUID);
      backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.QUEUED.toString());
      backupBatch.setJobType(jobType);
      backupBatch.setBatchStartTimestamp(batchStartTimestamp);
      backupBatch.setDeviceName(device.getDeviceName());
      backupBatch.setBatchEndTimestamp(System.currentTimeMillis());
      backupBatch.setErrorCode(backupBatchOdb.getErrorCode());
      backupBatch.setFullBackup(fullBackup);
      backupBatch.setDeviceType(device.getDeviceType());
      utilDao.saveBackupBatch(cloudId, backupBatch);
      BackupAttempt attempt = new BackupAttempt();
      BeanUtils.copyProperties(backupBatch, attempt);
      attempt.setBatchId(backupBatch.getId().toString());
      attempt.setId(null);
      attempt.setErrorCode("0");
      attempt.setBatchStartTimestamp(batchStartTimestamp);
      attempt.setStatus(PCHelperConstant.BACKUP_STATUS.QUEUED.toString());
      utilDao.saveBackupAttempt(cloudId, attempt);

      updateBackupOverview(cloudId, "BACKUP", deviceUUID, device,backupBatch,errorCode);
      logger.debug(" after updateoverview..");
    } catch (Exception e) {
      logger.trace("Error failed to save backupBatch ..." + e);
      logger.error("Error failed to save backupBatch ..." + e.getMessage());
    }
    logger.debug("end of calling method backup Batch ...");
    return backupBatch;
  }
  
  public BackupBatch startScanningBackupBatch(BackupBatch backupBatchOdb, Cloud cloud,
      int uploadedFiles, long totalFiles, int errorCode, long batchStartTimestamp,
      boolean fullBackup) {
    logger.debug("calling start backup Batch ..." + uploadedFiles);
    BackupBatch backupBatch = new BackupBatch();
    try {
      int cloudId = cloud.getCloudId();
      String jobType = "BACKUP";
      String totalNoOfFiles = backupBatchOdb.getNoOfFiles() + "";
      String deviceUUID = backupBatchOdb.getDeviceUUID();
      logger.debug(" ************ " + backupBatchOdb.getErrorCode());
      Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
      if (!StringUtils.isEmpty(totalNoOfFiles)) {
        int tot = Integer.parseInt(totalNoOfFiles);
        if (tot < totalFiles) {
          totalNoOfFiles = totalFiles + "";
        }
      }
      
      backupBatch.setId(backupBatchOdb.getId());
      backupBatch.setUserName(backupBatchOdb.getUserName());
      backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
      backupBatch.setDeviceUUID(deviceUUID);
      backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
      backupBatch.setJobType(jobType);
      backupBatch.setBatchStartTimestamp(batchStartTimestamp);
      backupBatch.setDeviceName(device.getDeviceName());
      backupBatch.setErrorCode(backupBatchOdb.getErrorCode());
      backupBatch.setFullBackup(fullBackup);
      utilDao.saveBackupBatch(cloudId, backupBatch);
      BackupAttempt attempt = new BackupAttempt();
      BeanUtils.copyProperties(backupBatch, attempt);
      attempt.setBatchId(backupBatch.getId().toString());
      attempt.setId(null);
      attempt.setErrorCode("0");
      attempt.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
      utilDao.saveBackupAttempt(cloudId, attempt);

      updateBackupOverview(cloudId, "BACKUP", deviceUUID, device,backupBatch,errorCode);
      updateOverViewStatusScan(cloudId, deviceUUID, PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
      logger.debug(" after updateoverview..");
    } catch (Exception e) {
      logger.trace("Error failed to save backupBatch ..." + e);
      logger.error("Error failed to save backupBatch ..." + e.getMessage());
    }
    logger.debug("end of calling method backup Batch ...");
    return backupBatch;
  }
  

  private void updateBackupOverview(int cloudId, String jobType, String deviceUUID, Device device,BackupBatch backupBatch,int error) {
    DeviceBackupOverView overView =
        deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId,deviceUUID);
    if (overView == null) {
      logger.debug(" No device backup ....");
      saveDeviceBackupOverView(cloudId, device);
    } else {
      logger.debug(backupBatch + " update device backup ...." + backupBatch.getBatchStartTimestamp());
        if (StringUtils.isEmpty(overView.getFirstBkpStartTime())) {
          String firstBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
          overView.setFirstBkpStartTime(firstBkpStartTime);
        }
        String lastBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
        overView.setLastBkpStartTime(lastBkpStartTime);
        if (backupBatch.getBatchEndTimestamp() > 0) {
          overView.setLastBkpEndTime(getDateInFormat(backupBatch.getBatchEndTimestamp()));
        } else {
          overView.setLastBkpEndTime(getDateInFormat(System.currentTimeMillis()));
        }
        overView.setLastBkpStatus(backupBatch.getStatus());
        overView.setTotalNoOfFiles(backupBatch.getTotalNoOfFiles());
        logger.debug("TotalNoOfFiles : " + backupBatch.getTotalNoOfFiles() + " UploadedFiles : "
            + backupBatch.getUploadedFiles());
        overView.setNoOfFilesRemaining(getNoOfFilesRemaining(backupBatch.getTotalNoOfFiles(),
            backupBatch.getUploadedFiles()));
        logger.debug(
            overView.getNoOfSuccessfulBackups() + "Backup/Restore Status*" + backupBatch.getStatus() + "**");
        logger.debug(error + "...noofsuccessfulbkps... " + overView.getNoOfSuccessfulBackups());
        if (BackupBatch.STATUS.COMPLETED.toString().equalsIgnoreCase(backupBatch.getStatus())) {
          String lastSuccessfulBkp = getDateInFormat(backupBatch.getBatchEndTimestamp());
          overView.setLastSuccessfulBkp(lastSuccessfulBkp);
          overView.setLastSuccessfulBackupStartTime(backupBatch.getBatchStartTimestamp());
          overView.setLastSuccessfulBackupEndTime(backupBatch.getBatchEndTimestamp());  
          logger.debug(device.getUserName() + " @#@# Backup  Completed ........." + device.getDeviceName());
          logger.debug("...totalfilllll....." + backupBatch.getUploadedFiles() + "..." + backupBatch.getTotalNoOfFiles());

          long noOfSuccessfulBackups = overView.getNoOfSuccessfulBackups();
          overView.setNoOfSuccessfulBackups(noOfSuccessfulBackups + 1);
          if (StringUtils.isEmpty(overView.getFirstBkpEndTime())) {
            logger.debug(" ..firstbkp empty....");
            Long firstBkpEndTime = utilDao.getFirstBackupEndDate(cloudId, device.getUserName(), device.getDeviceUUID());
            logger.debug(" ..firstbkp empty...." + firstBkpEndTime);
            if (firstBkpEndTime != null) {
              String firstSuccessfulEndBkp = getDateInFormat(firstBkpEndTime);
              overView.setFirstBkpEndTime(firstSuccessfulEndBkp);
            } else {
              overView.setFirstBkpEndTime(lastSuccessfulBkp);
            }
            if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
              overView.setFirstFullBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / 1024);
            } else {
              overView.setFirstFullBkpTotalSizeOfFiles(0L);
            }
            overView.setFirstFullBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
          }
          if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
            overView.setLastSucessfulBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / 1024);
          } else {
            overView.setLastSucessfulBkpTotalSizeOfFiles(0L);
          }
          overView.setLastSucessfulBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
          overView.setCurrentlyRunningBkpNoOfFiles(0l);
          overView.setCurrentlyRunningBkpTotalSizeOfFiles(0L);
        }

        overView.setReason(backupBatch.getErrorCode());
        if (!StringUtils.isEmpty(backupBatch.getStatus()) && backupBatch.getStatus().equals("ABORTED")) {
          overView.setCurrentlyRunningBkpNoOfFiles(0l);
          overView.setCurrentlyRunningBkpTotalSizeOfFiles(0L);
        }
        overView.setTotalSizeToUpload(backupBatch.getTotalSizeToUpload()); 

        logger.debug(backupBatch.getStatus() + "...end-noofsuccessfulbkps... " + overView.getNoOfSuccessfulBackups());
        overView.setLastBkpStatus(backupBatch.getStatus());
      utilDao.updateDeviceBackupOverView(cloudId, overView);
    }

  }

  long getActualUploadedFiles(String uploadedFiles) {
    if (StringUtils.isEmpty(uploadedFiles)) {
      uploadedFiles = "0/0";
    }
    String[] parts = uploadedFiles.split("/");
    return Long.parseLong(parts[0]);
  }

  private String getNoOfFilesRemaining(String totalNoOfFilesFromBatch, String uploadedFilesBatchTemp) {
    String uploadedFilesBatch = uploadedFilesBatchTemp;
    Integer actualNoOfFiles;
    Integer noOfFilesBackedup;
    Integer noOfFilesRemaining = 0;
    logger.debug(" Files ********************** " + uploadedFilesBatch);
    if (StringUtils.isEmpty(uploadedFilesBatch)) {
      uploadedFilesBatch = "0/" + totalNoOfFilesFromBatch;
    }
    String[] parts = uploadedFilesBatch.split("/");
    try {
      actualNoOfFiles = Integer.parseInt(parts[1]);
      noOfFilesBackedup = Integer.parseInt(parts[0]);
      noOfFilesRemaining = actualNoOfFiles - noOfFilesBackedup;
    } catch (Exception e) {
      // unparsable counts leave the remaining count at zero
    }
    return noOfFilesRemaining.toString();
  }


 
  public void saveDeviceBackupOverView(int cloudId, Device device) {
    DeviceBackupOverView backupOverView = new DeviceBackupOverView();
    User user = userDao.getUserByName(cloudId, device.getUserName());
    ObjectId deviceId = device.getId();
    Object[] arr =
        utilDao.getBackupDateHistoryElement(cloudId, "", device.getUserName(), device.getDeviceUUID());
    if (arr[0] != null) {
      String lastSuccessfulBkp = getDateInFormat((Long) arr[0]);
      backupOverView.setLastSuccessfulBkp(lastSuccessfulBkp);
    }
    if (arr[1] != null) {
      String firstSuccessfulBkp = getDateInFormat((Long) arr[1]);
      backupOverView.setFirstBkpStartTime(firstSuccessfulBkp);
    }
    if (arr[2] != null) {
      backupOverView.setLastBkpStatus(arr[2].toString());
      backupOverView.setReason(arr[3].toString());
      backupOverView.setLastBkpStartTime(getDateInFormat((Long) arr[4]));
    }
    backupOverView.setTotalNoOfFiles(arr[5].toString());
    backupOverView.setNoOfFilesRemaining(arr[6].toString());

    String userName = user.getUserName();
    long storageUsed = backUpImageDao.getTotalSizeUsedByUserForDevice(cloudId, userName, deviceId);
    backupOverView.setStorageUtilized(storageUsed);
    Object[] countArr = utilDao.getCountForJobType(cloudId, device.getDeviceUUID(), device.getUserName());
    if (countArr[1] != null) {
      Long noOfSuccessfulBackups = (Long) countArr[1];
      logger.debug(" ############### ....  ..... " + noOfSuccessfulBackups);
      backupOverView.setNoOfSuccessfulBackups(noOfSuccessfulBackups);
    }

    if (countArr[0] != null) {
      Long noOfSuccessfulRestores = (Long) countArr[0];
      logger.debug(" #####@@@@@@######### ....  ..... " + noOfSuccessfulRestores);
      backupOverView.setNoOfSuccessfulRestores(noOfSuccessfulRestores);
    }
    device.setUserId(user.getUserId());
    device.setUserName(user.getUserName());
    backupOverView.setUserName(user.getUserName());
    backupOverView.setEmailId(user.getEmailId());
    backupOverView.setUserActive(user.isActive());
    backupOverView.setUserDeleted(user.isDeleted());
    backupOverView.setPolicyName(user.getPolicyName());
    backupOverView.setDeviceBolcked(device.isBlocked());
    backupOverView.setDeviceUUID(device.getDeviceUUID());
    backupOverView.setClientVersion(device.getClientVersion());
    backupOverView.setEpaInstallationDate(device.getDeviceCreatedDate());
    backupOverView.setDeviceName(device.getDeviceName());
    backupOverView.setDeviceDeleted(device.isDeleted());
    backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);
    deviceDao.updateDevice(cloudId, device);
  }
  private String getDateInFormat(Long deviceCreatedDate) {
    SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    Date dateD = new Date(deviceCreatedDate.longValue());
    return df2.format(dateD);
  }


  @Override
  public String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName,
      long batchStartTime) {
    return msUtilDao.saveBatchDetails(cloudId,backupBatch, policyName, batchStartTime);
  }

  @Override
  public void createQueuedBatch(Cloud cloud, OfficeBackupPolicy officeBackupPolicy,
      long batchStartTime, User user, boolean isFullBackup, Device device) {

    String userName = user.getUserName();
    BackupBatch lastBkpBatch = this.getLastBackupOnly(cloud.getCloudId(), userName,device.getDeviceUUID());
    if (lastBkpBatch != null
        && (lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
            || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.PAUSED.toString())
            || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())
            || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString()))) {
      logger.debug("....user already in " + lastBkpBatch.getStatus() + " so not scheduling..."
          + userName + "...." + device.getDeviceType());
    } else {
      ODBBackupBatch backupBatch = new ODBBackupBatch();
      backupBatch.setDeviceUUID(device.getDeviceUUID());
      backupBatch.setUserName(userName);
      backupBatch.setNoOfFiles(0L);
      backupBatch.setBatchStartTimestamp(batchStartTime);
      backupBatch.setStatus("QUEUED");
      String batchId = this.saveBatchDetails(cloud.getCloudId(), backupBatch,
          officeBackupPolicy.getPolicyName(), batchStartTime);
      BackupBatch backupBatchOrg = new BackupBatch();
      BeanUtils.copyProperties(backupBatch, backupBatchOrg);
      backupBatchOrg.setBatchStartTimestamp(backupBatch.getBatchStartTimestamp());
      backupBatchOrg.setId(new ObjectId(batchId));
      startQueuedBackupBatch(backupBatchOrg, cloud, cloud.getCloudId(), 0L, 0, batchStartTime,
          isFullBackup);
    }
  }
  
  @Override
  public Device getOutlookDeviceForUserName(int cloudId, String userName) {
    return deviceDao.getOutlookDeviceForUserName(cloudId, userName);
  }

  @Override
  public boolean isFullBkpStarted(Cloud cloud, Device device, String userName) {
   boolean fullBkpStarted = false;
   List<EventHub> list = msUtilDao.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
   if (!CollectionUtils.isEmpty(list)) {
     Iterator<EventHub> iterator = list.iterator();
     while (iterator.hasNext()) {
       EventHub eventHub = iterator.next();
       if(eventHub != null && "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())){
         fullBkpStarted = true;
         break;
       }
     }
   }
   return fullBkpStarted;
 }

  @Override
  public List<EventHub> getStartBackupEventHubList(int cloudId, String deviceType) {
  return msUtilDao.getStartBackupEventHubList(cloudId, deviceType);
  }

  @Override
  public boolean isBkpStopped( int cloudId, String batchId) {
    BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
    boolean batchStopped = false;
    if(batch != null && !StringUtils.isEmpty(batch.getErrorCode())){
      if("1209".equalsIgnoreCase(batch.getErrorCode()) || 
      "1310".equalsIgnoreCase(batch.getErrorCode()) ||
      "1311".equalsIgnoreCase(batch.getErrorCode())){
      batchStopped = true;
      }
    }
    
    return  batchStopped;
  }

  @Override
  public List<OfficeBackupPolicy> getAllOfficeBackupPoliciesForBluKrypt(int cloudId, String policyType) {
   return msUtilDao.getAllOfficeBackupPoliciesForBluKrypt(cloudId, policyType);
  }
  

}
