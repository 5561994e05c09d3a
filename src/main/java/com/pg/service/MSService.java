/*
 * Declares one contract for reading and saving office backup policies, users, devices, event hubs,
 * batches, statistics and overviews, and for delta runs over drive, mail and site data. Most
 * methods are scoped by an int cloudId and keyed by user name or device UUID strings. A few take
 * whole Cloud or Device objects instead, and some take no cloud at all.
 */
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

    List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType);

    List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String productType);

    /**
     * Unlike the mail and site variants, it gets both the current and the previous policy, plus
     * isPolicyModified, the event hub id and the batch start time as a long.
     */
    void processDeltaChangesForUserDrive(User user, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy, OfficeBackupPolicy oldBackupPolicy, boolean isPolicyModified, String eventHubId, long batchStartTime);

    List<EventHub> getStartBackupEventHubList(int cloudId);

    /**
     * Overload of the method above that adds a device type string.
     */
    List<EventHub> getStartBackupEventHubList(int cloudId, String deviceType);

    void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action);

    Device getODDeviceForUserName(int cloudId, String userName);

    List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);

    OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName, String policyType);

    /**
     * Event hub entries are addressed by ObjectId here and in deleteEventHub, the same type that
     * saveEventHubAction returns.
     */
    void updateEventHubOdStatus(int cloudId, ObjectId objectId);

    /**
     * This pair and the deferred pair below are keyed only by device UUID and policy name, with no
     * cloudId.
     */
    boolean isPrevBkpPaused(String deviceUUID, String policyName);

    void updatePauseBkp(String deviceUUID, String policyName);

    User getUserInfo(int cloudId, String userName);

    /**
     * The only lookup here keyed by both a cloudId and a cloud name string.
     */
    long getThreadSize(int cloudId, String cloudName);

    void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy);

    OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName);

    /**
     * Also takes no cloudId, and returns a list of ODBBackupBatch entries for one user and device.
     */
    List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID);

    /**
     * Unlike the drive variant, it needs a Device and an isFullBackup flag but no previous policy.
     */
    void processDeltaChangesForUserMail(User user, Cloud cloud, OfficeBackupPolicy officeBackupPolicy, boolean isPolicyModified,
                                        boolean isFullBackup, String eventHubId, long batchStartTime, Device device);

    ObjectId saveEventHubAction(int cloudId, EventHub eventHub);

    void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory);

    List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName);

    List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName);

    Device getMailDeviceForUserName(int cloudId, String userName);

    RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID);

    boolean isPrevBkpDeferred(String deviceUUID, String policyName);

    void updateDeferredBkp(String deviceUUID, String policyName);

    DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId, String deviceUUID);

    List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId);

    void removeOldEventHub(int cloudId);

    void deleteEventHub(int cloudId, ObjectId eventHubId);

    Device getSharePointDeviceForUserName(int cloudId, String username);

    /**
     * Takes a plain cloudId rather than a Cloud, plus a siteId string next to the user.
     */
    void processDeltaChangesForSite(User user, int cloudId, OfficeBackupPolicy spPolicy, boolean isPolicyModified,
                                    boolean isFullBkp, String eventHubId, long batchStartTime, String siteId);

    List<User> getAllSitesForOfficeBackupPolicy(int cloudId, String policyName);

    void updateOverViewStatus(int cloudId, String deviceUUID, int errorCode);

    List<User> getAllUsers(int cloudId);

    List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName);

    BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID);

    /**
     * From here through deleteUserAfterBackup, the methods take no cloudId.
     */
    UserPolicy getUserPolicy(String userName, String policyType);

    void saveUserPolicy(UserPolicy userPolicy);

    void deleteUserPolicy(String userName, String policyType);

    void saveUserBeforeBackup(UsersWOBackup usersWOBackup);

    void deleteUserAfterBackup(UsersWOBackup usersWOBackup);

    CloudPropertyElement getCloudPropertyElement(int cloudId);

    /**
     * Returns a String rather than the ObjectId that saveEventHubAction returns.
     */
    String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime);

    void createQueuedBatch(Cloud cloud, OfficeBackupPolicy officeBackupPolicy, long batchStartTime, User user,
                           boolean isFullBackup, Device device);

    Device getOutlookDeviceForUserName(int cloudId, String userName);

    /**
     * Like createQueuedBatch, it takes a Cloud object rather than an id.
     */
    boolean isFullBkpStarted(Cloud cloud, Device device, String userName);

    boolean isBkpStopped(int cloudId, String batchId);


    List<OfficeBackupPolicy> getAllOfficeBackupPoliciesForBluKrypt(int cloudId, String policyType);


    boolean isBkpAllowed(int cloudId, Device device, String userName, String policyName);

    List<EventHub> getFailedStartEventHubList(int cloudId, String deviceType);

    List<BackupBatch> getAllIncompleteBatch(int cloudId, String deviceType);

    void updateAllIncompleteBatchQueueStatus(int cloudId, String deviceType);

    BackupBatch getIncompleteBatch(int cloudId, String deviceType);

    /**
     * Needs only the policy, with no cloud or user, to produce its long result.
     */
    long getNextScheduledMinute(OfficeBackupPolicy officeBackupPolicy);
}
