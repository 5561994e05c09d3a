package com.pg.service;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;

import java.util.List;

import org.bson.types.ObjectId;

public interface MSService {
    Cloud getCloud(int cloudId);

    List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String EMail);

    List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String userName, String policyName);

    void processDeltaChangesForUserDrive(User user, Cloud cloud, OfficeBackupPolicy settingsPolicy, OfficeBackupPolicy driverBackupPolicy, boolean fullSync, String deviceID, long batchId);

    List<EventHub> getStartBackupEventHubList(int cloudId);

    List<EventHub> getStartBackupEventHubList(int cloudId, String deviceUUID);

    void deleteActionBasedOnBackupBatchStatus(int cloudId, String batchStatus, String tenant);

    Device getODDeviceForUserName(int cloudId, String userName);

    List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);

    OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String tenant, String EMail);

    void updateEventHubOdStatus(int cloudId, ObjectId objectId);

    boolean isPrevBkpPaused(String deviceUUID, String tenant);

    void updatePauseBkp(String deviceUUID, String tenant);

    User getUserInfo(int cloudId, String user);

    long getThreadSize(int cloudId, String user);

    void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy);

    OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName);

    List<ODBBackupBatch> getCurrentBatch(String deviceUUID, String tenant, String user);

    void processDeltaChangesForUserMail(User user, Cloud cloud, OfficeBackupPolicy settingsPolicy, boolean fullSync,
                                        boolean fullRefresh, String deviceId, long batchId, Device device);

    ObjectId saveEventHubAction(int cloudId, EventHub eventHub);

    void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory);

    List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String tenant, String deviceUUID);

    List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String tenant, String deviceUUID);

    Device getMailDeviceForUserName(int cloudId, String userName);

    RestoreEvents getRestoreEventsByUUID(int cloudId, String uuid);

    boolean isPrevBkpDeferred(String deviceUUID, String tenant);

    void updateDeferredBkp(String deviceUUID, String tenant);

    DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId, String tenant);

    List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId);

    void removeOldEventHub(int cloudId);

    void deleteEventHub(int cloudId, ObjectId eventHubId);

    Device getSharePointDeviceForUserName(int cloudId, String username);

    void processDeltaChangesForSite(User user, int cloudId, OfficeBackupPolicy settingsPolicy, boolean fullSync,
                                    boolean fullRefresh, String deviceId, long batchId, String sitId);

    List<User> getAllSitesForOfficeBackupPolicy(int cloudId, String policyName);

    void updateOverViewStatus(int cloudId, String uuid, int instanceId);

    List<User> getAllUsers(int cloudId);

    List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String uuid);

    BackupBatch getLastBackupOnly(int cloudId, String tenant, String uuid);

    UserPolicy getUserPolicy(String userName, String policyName);

    void saveUserPolicy(UserPolicy userPolicy);

    void deleteUserPolicy(String userName, String policyName);

    void saveUserBeforeBackup(UsersWOBackup usersWOBackup);

    void deleteUserAfterBackup(UsersWOBackup usersWOBackup);

    CloudPropertyElement getCloudPropertyElement(int cloudId);

    String saveBatchDetails(int cloudId, ODBBackupBatch odbBackupBatch, String uuid, long batchId);

    void createQueuedBatch(Cloud cloud, OfficeBackupPolicy officeBackupPolicy, long startdate, User user,
                           boolean isFullSync, Device device);

    Device getOutlookDeviceForUserName(int cloudId, String userName);

    boolean isFullBkpStarted(Cloud cloud, Device device, String userName);

    boolean isBkpStopped(int cloudId, String eventHubId);


    List<OfficeBackupPolicy> getAllOfficeBackupPoliciesForBluKrypt(int cloudId, String eventHubId);


    boolean isBkpAllowed(int cloudId, Device device, String userName, String eventHubId);

    List<EventHub> getFailedStartEventHubList(int cloudId, String instanceId);

    List<BackupBatch> getAllIncompleteBatch(int cloudId, String deviceUUID);

    void updateAllIncompleteBatchQueueStatus(int cloudId, String uuid);

    BackupBatch getIncompleteBatch(int cloudId, String uuid);

    long getNextScheduledMinute(OfficeBackupPolicy  mailPolicy);
}
