/*
 * Exercises the MSService calls that keep backup records, each against a MongoDB that setUp
 * empties before every test: event hub entries, paused and deferred OneDrive batches, user
 * policies, overviews and the batch queue, cloud settings, and the next scheduled minute. The
 * helpers insert their documents as they build them, except hub(), whose event is saved only by
 * saveEventHubAction. So the order of helper and service calls within a test decides what each
 * later query can see. Results are checked through the service's own getters or by reading
 * documents back with MongoTemplate.
 */
package com.pg.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudProperties;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.TestContext;
import com.pg.service.MSService;

// the MSService calls that are not a crawl, on the records they name
public class MSServiceBookkeepingTest {

	private final MSService msService = TestContext.bean(MSService.class);
	private MongoTemplate db;

	@Before
	public void setUp() {
		// cleanDatabase hands back the MongoTemplate of an emptied database, which is why the
		// exact counts asserted below hold.
		db = TestContext.cleanDatabase();
	}

	/**
	 * Builds an unsaved START_BACKUP event in CREATED state; a null odStatus gives a fresh start,
	 * while STARTED gives the start that getFailedStartEventHubList reports.
	 */
	private EventHub hub(String deviceUUID, String odStatus) {
		EventHub hub = new EventHub();
		hub.setAction("START_BACKUP");
		hub.setActionStatus("CREATED");
		hub.setActionToDeviceUUID(deviceUUID);
		hub.setOdStatus(odStatus);
		hub.setMsAppBluKrypt("blukrypt");
		return hub;
	}

	/**
	 * Saved at once, because the typed event queries in eventHubs are expected to tell the two
	 * od-1 events from the mail-1 one by the type of the device each event targets.
	 */
	private Device device(String deviceUUID, String type) {
		Device device = new Device();
		device.setDeviceUUID(deviceUUID);
		device.setDeviceType(type);
		db.insert(device);
		return device;
	}

	/**
	 * findById gives null for a removed document, which the deletion checks rely on.
	 */
	private <T> T stored(ObjectId id, Class<T> type) {
		return db.findById(id, type);
	}

	@Test
	public void eventHubs() {
		device("od-1", "ONEDRIVE");
		device("mail-1", "OUTLOOK");
		// saveEventHubAction returns the generated id and is expected to stamp a positive
		// timestamp on the stored event.
		ObjectId started = msService.saveEventHubAction(1, hub("od-1", null));
		ObjectId failed = msService.saveEventHubAction(1, hub("od-1", "STARTED"));
		ObjectId mail = msService.saveEventHubAction(1, hub("mail-1", null));
		assertTrue(stored(started, EventHub.class).getTimestamp() > 0);
		// All three events are START_BACKUP in CREATED state, so both untyped lists hold 3; the
		// ONEDRIVE list drops the one aimed at the OUTLOOK device, leaving 2.
		assertEquals(3, msService.getStartBackupEventHubList(1).size());
		assertEquals(3, msService.getStartBackupEventHubListForBlukrypt(1).size());
		assertEquals(2, msService.getStartBackupEventHubList(1, "ONEDRIVE").size());
		assertEquals(2, msService.getEventHubForDeviceUUID(1, "od-1").size());
		assertEquals(failed, msService.getFailedStartEventHubList(1, "ONEDRIVE").get(0).getId());

		// Setting odStatus to PROCESSED takes the event out of the failed list, which drops to 0.
		msService.updateEventHubOdStatus(1, failed);
		assertEquals("PROCESSED", stored(failed, EventHub.class).getOdStatus());
		assertEquals(0, msService.getFailedStartEventHubList(1, "ONEDRIVE").size());

		msService.deleteEventHub(1, mail);
		assertNull(stored(mail, EventHub.class));
		// Backdated by two days so it is old enough for removeOldEventHub, while the other od-1
		// event keeps its fresh timestamp.
		db.updateFirst(new Query(Criteria.where("id").is(started)),
				Update.update("timestamp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)), EventHub.class);
		msService.removeOldEventHub(1);
		assertNull(stored(started, EventHub.class));
		// Clears whatever START_BACKUP events of od-1 remain, leaving the collection empty.
		msService.deleteActionBasedOnBackupBatchStatus(1, "od-1", "START_BACKUP");
		assertEquals(0, db.count(new Query(), EventHub.class));
	}

	/**
	 * Inserts an ODBBackupBatch of policy P and returns its generated id; the status chosen
	 * decides whether it answers the paused or the deferred check.
	 */
	private ObjectId queued(String deviceUUID, String status) {
		ODBBackupBatch batch = new ODBBackupBatch();
		batch.setPolicyName("P");
		batch.setUserName("alice");
		batch.setDeviceUUID(deviceUUID);
		batch.setStatus(status);
		db.insert(batch);
		return batch.getId();
	}

	@Test
	public void pauseAndDefer() {
		ObjectId paused = queued("od-1", "PAUSED");
		ObjectId deferred = queued("od-1", "DEFERRED");
		// The match is on device and policy name together: the same device under policy Q has no
		// paused batch.
		assertTrue(msService.isPrevBkpPaused("od-1", "P"));
		assertFalse(msService.isPrevBkpPaused("od-1", "Q"));
		// updatePauseBkp sets the PAUSED batch to COMPLETED, so the paused check turns false while
		// the DEFERRED batch is left alone.
		msService.updatePauseBkp("od-1", "P");
		assertFalse(msService.isPrevBkpPaused("od-1", "P"));
		assertEquals("COMPLETED", stored(paused, ODBBackupBatch.class).getStatus());

		assertTrue(msService.isPrevBkpDeferred("od-1", "P"));
		msService.updateDeferredBkp("od-1", "P");
		assertFalse(msService.isPrevBkpDeferred("od-1", "P"));
		assertEquals("COMPLETED", stored(deferred, ODBBackupBatch.class).getStatus());
		// Both batches still match policy, user and device after being completed, so
		// getCurrentBatch counts 2; the status changes did not remove them.
		assertEquals(2, msService.getCurrentBatch("P", "alice", "od-1").size());
	}

	@Test
	public void userPoliciesAndUsersWithoutBackup() {
		UserPolicy userPolicy = new UserPolicy();
		userPolicy.setUserName("alice");
		userPolicy.setPolicyName("P");
		userPolicy.setPolicyType("ODB");
		msService.saveUserPolicy(userPolicy);
		// Stored user policies are found by user name and policy type, so the same user under
		// Exchange finds none.
		assertEquals("P", msService.getUserPolicy("alice", "ODB").getPolicyName());
		assertNull(msService.getUserPolicy("alice", "Exchange"));
		msService.deleteUserPolicy("alice", "ODB");
		assertNull(msService.getUserPolicy("alice", "ODB"));

		UsersWOBackup user = new UsersWOBackup();
		user.setUserName("alice");
		msService.saveUserBeforeBackup(user);
		assertEquals(1, db.count(new Query(), UsersWOBackup.class));
		// A fresh object carrying only the user name removes the saved record, so
		// deleteUserAfterBackup does not need the saved object's id.
		UsersWOBackup same = new UsersWOBackup();
		same.setUserName("alice");
		msService.deleteUserAfterBackup(same);
		assertEquals(0, db.count(new Query(), UsersWOBackup.class));
	}

	/**
	 * Inserts a ONEDRIVE BACKUP batch; start is the batchStartTimestamp by which the last batch
	 * and the queue order are picked.
	 */
	private BackupBatch batch(String deviceUUID, String status, long start) {
		BackupBatch batch = new BackupBatch();
		batch.setUserName("alice");
		batch.setDeviceUUID(deviceUUID);
		batch.setDeviceType("ONEDRIVE");
		batch.setJobType("BACKUP");
		batch.setStatus(status);
		batch.setBatchStartTimestamp(start);
		db.insert(batch);
		return batch;
	}

	@Test
	public void overviewsAndBatches() {
		DeviceBackupOverView overView = new DeviceBackupOverView();
		overView.setUserName("alice");
		overView.setDeviceUUID("od-1");
		overView.setLastBkpStatus("INTERRUPTED");
		db.insert(overView);
		assertEquals(1, msService.getAllOfficeOverViews(1, "alice").size());
		Device device = device("od-1", "ONEDRIVE");
		// With the overview INTERRUPTED and no reason recorded, od-1 may not be backed up.
		assertFalse(msService.isBkpAllowed(1, device, "alice", "P"));
		// deferred for the overload limit: a backup is under way
		msService.updateOverViewStatus(1, "od-1", 1996);
		// The int reason is stored as the string "1996", and with that reason recorded
		// isBkpAllowed turns true.
		assertEquals("1996", msService.getDeviceBackupOverViewForDevice(1, "od-1").getReason());
		assertTrue(msService.isBkpAllowed(1, device, "alice", "P"));

		Device other = device("od-2", "ONEDRIVE");
		batch("od-2", "COMPLETED", 100);
		BackupBatch last = batch("od-2", "STARTED", 200);
		// The last backup is the one with the later start, 200 against 100, even though the
		// earlier one is COMPLETED.
		assertEquals(last.getId(), msService.getLastBackupOnly(1, "alice", "od-2").getId());
		// A STARTED last batch still allows a backup; once it is COMPLETED with error code 1310
		// the answer becomes false.
		assertTrue(msService.isBkpAllowed(1, other, "alice", "P"));
		db.updateFirst(new Query(Criteria.where("id").is(last.getId())), Update.update("status", "COMPLETED").set("errorCode", "1310"),
				BackupBatch.class);
		assertFalse(msService.isBkpAllowed(1, other, "alice", "P"));
		// isBkpStopped takes the batch id as a string; the 1310 batch counts as stopped, a plain
		// COMPLETED one started at 300 does not.
		assertTrue(msService.isBkpStopped(1, last.getId().toString()));
		assertFalse(msService.isBkpStopped(1, batch("od-2", "COMPLETED", 300).getId().toString()));

		// the queue: the oldest free batch is taken; a crawl that did not finish gives its batch back
		BackupBatch first = batch("od-1", "QUEUED", 10);
		batch("od-2", "QUEUED", 20);
		// The three od-2 batches now all read COMPLETED, so only the two QUEUED ones are
		// incomplete.
		assertEquals(2, msService.getAllIncompleteBatch(1, "ONEDRIVE").size());
		// The start-10 batch is handed out first and marked PROCESSING, so the next call skips it
		// and takes the start-20 one, and a third call finds none.
		assertEquals(first.getId(), msService.getIncompleteBatch(1, "ONEDRIVE").getId());
		assertEquals("PROCESSING", stored(first.getId(), BackupBatch.class).getQueueStatus());
		assertEquals(20, msService.getIncompleteBatch(1, "ONEDRIVE").getBatchStartTimestamp());
		assertNull(msService.getIncompleteBatch(1, "ONEDRIVE"));
		// The ODBBackupBatch gets the same id as the taken BackupBatch, which is how the reset
		// below finds the BackupBatch to free; left STARTED, it is set back to QUEUED.
		ODBBackupBatch entry = new ODBBackupBatch();
		entry.setId(first.getId());
		entry.setStatus("STARTED");
		db.insert(entry);
		msService.updateAllIncompleteBatchQueueStatus(1, "ONEDRIVE");
		assertEquals("QUEUED", stored(first.getId(), ODBBackupBatch.class).getStatus());
		assertEquals(first.getId(), msService.getIncompleteBatch(1, "ONEDRIVE").getId());
	}

	@Test
	public void theCloud() {
		// No CloudProperties exist yet, so the lookup gives null.
		assertNull(msService.getCloudPropertyElement(1));
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		cloud.setCloudName("contoso");
		cloud.setThreadSize(7);
		db.insert(cloud);
		CloudProperties properties = new CloudProperties();
		properties.setCloudId(1);
		db.insert(properties);
		assertEquals("contoso", msService.getCloud(1).getCloudName());
		// The thread size is read from the Cloud found by id and cloud name, here 7.
		assertEquals(7, msService.getThreadSize(1, "contoso"));
		assertEquals(1, msService.getCloudPropertyElement(1).getCloudId());

		assertEquals(0, msService.getAllUsers(1).size());
		User user = new User();
		user.setUserName("alice");
		db.insert(user);
		assertEquals("alice", msService.getAllUsers(1).get(0).getUserName());

		AuditHistory audit = new AuditHistory();
		audit.setAction("BACKUP");
		// The audit record is stored as given, so its action reads back unchanged.
		msService.saveStatisticToDatabase(1, audit);
		assertEquals("BACKUP", db.findAll(AuditHistory.class).get(0).getAction());
	}

	// a policy scheduled at the time of now plus the minutes, on that day
	private long nextMinute(int minutes) {
		// The schedule carries only HH:mm and the weekday of the shifted moment, so a negative
		// offset can fall earlier the same day and two days ahead lands on another weekday.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutes);
		Schedule schedule = new Schedule();
		schedule.setTime(new SimpleDateFormat("HH:mm").format(at.getTime()));
		schedule.setDayArray(Arrays.asList(at.get(Calendar.DAY_OF_WEEK)));
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName("P");
		policy.setSchedules(Arrays.asList(schedule));
		return msService.getNextScheduledMinute(policy);
	}

	/**
	 * Accepts one minute less than expected, because HH:mm drops the seconds of now: set 90
	 * minutes ahead at 10:00:30, the policy is due at 11:30:00, 89.5 minutes away, which can count
	 * as 89.
	 */
	private static void assertAbout(long expected, long actual) {
		assertTrue(expected + " expected, was " + actual, actual == expected || actual == expected - 1);
	}

	@Test
	public void nextScheduledMinute() {
		// The same time 90 minutes back is reached again only a week later: 7 × 1440 − 90 = 9990
		// minutes.
		assertAbout(90, nextMinute(90));
		// earlier today: next week's
		assertAbout(7 * 24 * 60 - 90, nextMinute(-90));
		// Two days ahead on that weekday: 2 × 1440 = 2880 minutes.
		assertAbout(2 * 24 * 60, nextMinute(2 * 24 * 60));
		// A policy with no schedules at all gives 12.
		assertEquals(12, msService.getNextScheduledMinute(new OfficeBackupPolicy()));
	}
}
