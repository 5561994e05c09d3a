/*
 * Drives the OneDrive backup through MSService and ODBAutoCrawlJob against a drive in the M365Stub
 * tenant and MongoDB. setUp builds a due policy with folder, extension and size rules plus
 * user-defined folders, so the recorded file names show how those rules combine. schedule()
 * replays ODBAutoScheduleJob's queueing loop, and crawl() hands the user's last batch to
 * processUser. upload() turns a batch's recorded items into backup images and completes it, so a
 * second crawl reports only additions and deletions. The abort and skip tests check the status,
 * error code and reason left on the batch, its attempt and the overview.
 */
package com.pg.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.TestContext;
import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import com.pg.service.MSService;

import stubs.M365Stub;

// the OneDrive jobs behind their licence check, on carol's drive in the Microsoft 365 stand-in
public class ODBJobsTest {

	/**
	 * IMAGES equals the destCollection that user() gives the device of "carol", name + "Images".
	 */
	private static final String POLICY = "odb", IMAGES = "carolImages";

	private final MSService msService = TestContext.bean(MSService.class);
	/**
	 * One job per test; setUp gives it the real service, and aCrawlWorkerThatEndsIsReplacedOnce
	 * swaps in the one batchRequests provides.
	 */
	private final ODBAutoCrawlJob crawlJob = new ODBAutoCrawlJob();
	private MongoTemplate db;
	private Cloud cloud;

	@Before
	public void setUp() {
		cloud = TestContext.cleanDatabaseWithCloud("OneDrive Backup Enabled", "ODB Enabled");
		db = TestContext.bean(MongoTemplate.class);
		crawlJob.setMsService(msService);
		// /Documents backed up but /Documents/Private, no .exe, at most 2 MB
		OfficeBackupPolicy policy = policy(POLICY, "BluKrypt", 1);
		policy.setBackupFolders(folders("/Documents"));
		ExcludedFolders excluded = new ExcludedFolders();
		excluded.setFolderPath("/Documents/Private");
		policy.setExcludedFolders(new ArrayList<>(List.of(excluded)));
		InclusionFilter exe = new InclusionFilter();
		exe.setExtensionName("exe");
		policy.setInclusionFilter(List.of(exe));
		// exclusion makes the extension list one of file types to leave out.
		policy.setFilterType("exclusion");
		// The size limit is a string in megabytes, replacing the "-1" that policy() sets.
		policy.setMaxFileSize("2");
		db.save(policy);
		user("carol", POLICY, "carol@contoso.example");
		// carol's own choices: /Projects in, /Documents/Temp out
		userFolder("/Projects", false);
		userFolder("/Documents/Temp", true);
	}

	// a schedule that falls due in the given minutes; read before the minute turns, so not in its last seconds
	private static List<Schedule> dueIn(int minutes) {
		// Waits in half-second steps while the clock is at second 55 or later, so the minute read
		// below and the service's own reading of now fall in the same minute.
		while (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
			LockSupport.parkNanos(500_000_000L);
		}
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutes);
		Schedule schedule = new Schedule();
		schedule.setTime(new SimpleDateFormat("HH:mm").format(at.getTime()));
		schedule.setDayArray(List.of(at.get(Calendar.DAY_OF_WEEK)));
		return List.of(schedule);
	}

	/**
	 * Saves the policy at once and returns the saved instance, which a test may change and save
	 * again, as with the inactive "off" policy.
	 */
	private OfficeBackupPolicy policy(String name, String blukrypt, int minutesAhead) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(name);
		policy.setPolicyType("ODB");
		policy.setMsAppBluKrypt(blukrypt);
		policy.setActive(true);
		policy.setMaxFileSize("-1");
		policy.setSchedules(dueIn(minutesAhead));
		return db.save(policy);
	}

	private static List<BackupFolders> folders(String path) {
		BackupFolders folder = new BackupFolders();
		folder.setFolderPath(path);
		return new ArrayList<>(List.of(folder));
	}

	/**
	 * Inserts a user with OneDrive backup on and a target assigned, and saves a ONEDRIVE device
	 * named name + "-od" with images in name + "Images"; the device is returned so a test can
	 * block it.
	 */
	private Device user(String name, String policyName, String mail) {
		User user = new User();
		user.setUserName(name);
		user.setEmailId(mail);
		user.setPolicyName(policyName);
		user.setActive(true);
		user.setOnedriveBkpEnabled(true);
		user.setBackupTargetAssigned(true);
		db.insert(user);
		Device device = new Device();
		device.setDeviceUUID(name + "-od");
		device.setDeviceName(name + " OneDrive");
		device.setDeviceType("ONEDRIVE");
		device.setUserName(name);
		device.setDestCollection(name + "Images");
		return db.save(device);
	}

	/**
	 * Folders chosen for the device of "carol" beside the policy's own; excluded true takes a
	 * folder out, false adds one.
	 */
	private void userFolder(String path, boolean excluded) {
		UserDefinedFolders folder = new UserDefinedFolders();
		folder.setDeviceUUID("carol-od");
		folder.setUserName("carol");
		folder.setFolderPath(path);
		folder.setExcluded(excluded);
		db.insert(folder);
	}

	// what ODBAutoScheduleJob does after the licence check and its wait (createQueueForUser per eligible user)
	private void schedule() {
		// One start time for every batch queued in this pass.
		long batchStartTime = System.currentTimeMillis();
		for (OfficeBackupPolicy policy : msService.getAllOfficeBackupPoliciesForBluKrypt(1, "ODB")) {
			// Inactive policies and those more than a minute away are passed over, so "off" and
			// "later" queue nothing.
			if (!policy.isActive() || msService.getNextScheduledMinute(policy) > 1) {
				continue;
			}
			for (User user : msService.getAllUsersForOfficeBackupPolicy(1, policy.getPolicyName(), "ODB")) {
				Device device = msService.getODDeviceForUserName(1, user.getUserName());
				// Unlike the mail loop, the last batch is not checked here, so leaving out "dan",
				// whose batch is STARTED, is up to the service calls below.
				if (user.isOnedriveBkpEnabled() && device != null && !device.isBlocked() && !device.isDeleted()) {
					msService.createQueuedBatch(cloud, policy, batchStartTime, user,
							msService.isFullBkpStarted(cloud, device, user.getUserName()), device);
				}
			}
		}
	}

	// the user's queued batch crawled as ODBAutoCrawlJob hands it over
	private void crawl(String userName, OfficeBackupPolicy local, boolean policyModified) {
		// The user and the policy are read fresh, so database changes made after queueing reach
		// processUser.
		User user = msService.getUserInfo(1, userName);
		OfficeBackupPolicy policy = msService.getOfficeBackupPolicyForUserName(1, userName, "ODB");
		// A null local lets the current policy stand as the local copy; the start time is taken
		// from the user's last batch, the one schedule() just queued.
		crawlJob.processUser(user, cloud, policy, local == null ? policy : local, policyModified,
				msService.getLastBackupOnly(1, userName, userName + "-od").getBatchStartTimestamp());
	}

	private static Query by(String field, Object value) {
		return new Query(Criteria.where(field).is(value));
	}

	/**
	 * Names of the items recorded for one batch, sorted so whole lists can be compared.
	 */
	private List<String> recorded(ObjectId batchId) {
		List<String> names = new ArrayList<>();
		db.find(by("backupBatchId", batchId.toString()), DriveFileInfo.class).forEach(i -> names.add(i.getItemName()));
		Collections.sort(names);
		return names;
	}

	private BackupAttempt lastAttempt(ObjectId batchId) {
		// ObjectIds begin with their creation time, so sorting by id in descending order puts the
		// latest attempt first.
		return db.findOne(by("batchId", batchId.toString()).with(Sort.by(Sort.Direction.DESC, "id")), BackupAttempt.class);
	}

	private List<String> deletedImages() {
		List<String> names = new ArrayList<>();
		db.find(by("status", "DELETED"), BackUpImage.class, IMAGES).forEach(i -> names.add(i.getFileName()));
		Collections.sort(names);
		return names;
	}

	// the upload component's part: the batch's items become backed up images and the batch ends
	private void upload(ObjectId batchId) {
		// Only this batch's items are removed and written as present images carrying their drive
		// item ids.
		for (DriveFileInfo item : db.findAllAndRemove(by("backupBatchId", batchId.toString()), DriveFileInfo.class)) {
			BackUpImage image = new BackUpImage();
			image.setDeviceUUID(item.getDeviceUUID());
			image.setUserName(item.getUserName());
			image.setFileName(item.getItemName());
			image.setDevicePath(item.getItemPath());
			image.setOdItemId(item.getItemId());
			image.setPresent(true);
			db.insert(image, IMAGES);
		}
		db.updateFirst(by("id", batchId), Update.update("status", "COMPLETED"), BackupBatch.class);
	}

	@Test
	public void scheduleQueuesOneBatchPerEligibleUser() {
		// "dan" already has a STARTED batch, the device of "erin" is blocked, "fay" has OneDrive
		// backup off, the policy of "gus" is due in 180 minutes, that of "hal" belongs to another
		// BluKrypt and that of "ivy" is inactive, so only "carol" is queued.
		user("dan", POLICY, "dan@contoso.example");
		BackupBatch running = new BackupBatch();
		running.setUserName("dan");
		running.setDeviceUUID("dan-od");
		running.setJobType("BACKUP");
		running.setStatus("STARTED");
		db.insert(running);
		db.updateFirst(by("deviceUUID", user("erin", POLICY, "erin@contoso.example").getDeviceUUID()),
				Update.update("blocked", true), Device.class);
		user("fay", POLICY, "fay@contoso.example");
		db.updateFirst(by("userName", "fay"), Update.update("onedriveBkpEnabled", false), User.class);
		policy("later", "BluKrypt", 180);
		user("gus", "later", "gus@contoso.example");
		policy("other", "OtherBluKrypt", 1);
		user("hal", "other", "hal@contoso.example");
		OfficeBackupPolicy off = policy("off", "BluKrypt", 1);
		off.setActive(false);
		db.save(off);
		user("ivy", "off", "ivy@contoso.example");

		schedule();

		List<ODBBackupBatch> queued = db.findAll(ODBBackupBatch.class);
		assertEquals(1, queued.size());
		ODBBackupBatch odb = queued.get(0);
		assertEquals(List.of("carol", POLICY, "QUEUED"), List.of(odb.getUserName(), odb.getPolicyName(), odb.getStatus()));
		BackupBatch batch = db.findById(odb.getId(), BackupBatch.class);
		assertEquals(List.of("carol-od", "QUEUED", "ONEDRIVE", "BACKUP"),
				List.of(batch.getDeviceUUID(), batch.getStatus(), batch.getDeviceType(), batch.getJobType()));
		assertEquals("QUEUED", lastAttempt(odb.getId()).getStatus());
		assertEquals("carol", db.findOne(by("deviceUUID", "carol-od"), DeviceBackupOverView.class).getUserName());
		// Two BackupBatch documents: the STARTED one inserted above and the new QUEUED one.
		assertEquals(2, db.count(new Query(), BackupBatch.class));
		// the crawl job takes it once
		assertEquals(odb.getId(), msService.getIncompleteBatch(1, "ONEDRIVE").getId());
		assertNull(msService.getIncompleteBatch(1, "ONEDRIVE"));
	}

	// a user whose batch cannot be queued still counts down the latch that the schedule waits on
	@Test
	public void aFailedQueueingStillReleasesTheSchedule() {
		ODBAutoScheduleJob job = new ODBAutoScheduleJob();
		job.setMsService(TestContext.watched("createQueuedBatch", new AtomicInteger(), new IllegalStateException("database down")));
		CountDownLatch latch = new CountDownLatch(1);
		// createQueueForUser is called by name with a service whose createQueuedBatch throws; the
		// exception reaches the test.
		assertThrows(IllegalStateException.class, () -> TestContext.invoke(job, "createQueueForUser", cloud,
				msService.getOfficeBackupPolicyForUserName(1, "carol", "ODB"), 0L, 1, msService.getUserInfo(1, "carol"), latch));
		assertEquals(0, latch.getCount());
	}

	// a crawl worker that ends is replaced once, by the job's timer
	@Test
	public void aCrawlWorkerThatEndsIsReplacedOnce() throws Exception {
		schedule();
		assertEquals(2, TestContext.batchRequests((ms, executor, pool) -> {
			crawlJob.setMsService(ms);
			crawlJob.checkThreadStatusAndStartUpload(cloud, executor, pool);
		}));
	}

	@Test
	public void crawlRecordsTheAllowedItemsThenOnlyTheChanges() {
		schedule();
		ObjectId first = db.findOne(new Query(), ODBBackupBatch.class).getId();
		crawl("carol", null, false);

		// Three files pass the folder, exclusion, extension and size rules of setUp together with
		// the user-defined folders.
		assertEquals(List.of("notes.txt", "plan.txt", "report.docx"), recorded(first));
		ODBBackupBatch odb = db.findById(first, ODBBackupBatch.class);
		assertEquals("COMPLETED", odb.getStatus());
		// The same three files are counted on the ODBBackupBatch as a number and on the
		// BackupBatch as the string "3".
		assertEquals(3, odb.getNoOfFiles());
		BackupBatch batch = db.findById(first, BackupBatch.class);
		assertEquals("3", batch.getTotalNoOfFiles());
		// The device had no delta token before this crawl, and the batch is marked as a full
		// backup.
		assertTrue(batch.isFullBackup());
		// The attempt and the overview are left at SCANNING while the ODBBackupBatch reads
		// COMPLETED, and the event hub entry is marked PROCESSED.
		assertEquals("SCANNING", lastAttempt(first).getStatus());
		assertEquals("SCANNING", db.findOne(by("deviceUUID", "carol-od"), DeviceBackupOverView.class).getLastBkpStatus());
		assertEquals("PROCESSED", db.findOne(new Query(), EventHub.class).getOdStatus());
		// The delta token saved on the device is expected to change after the second crawl.
		String token = db.findOne(by("deviceUUID", "carol-od"), Device.class).getDeltaToken();
		assertFalse(token.isEmpty());

		upload(first);
		// a file added, one deleted; undone at the end, since the stand-in is shared
		M365Stub m365 = TestContext.m365();
		JSONArray items = m365.user("carol@contoso.example").getJSONObject("drive").getJSONArray("items");
		JSONObject notes = null;
		// Keeps a copy of the notes file so the finally block can put it back.
		for (Object o : items) {
			if ("CAROL-NOTES".equals(((JSONObject) o).getString("id"))) {
				notes = new JSONObject(o.toString());
			}
		}
		try {
			// A copy of notes under a new id and name is one added file; removing CAROL-NOTES
			// deletes notes.txt.
			m365.put(items, new JSONObject(notes.toString()).put("id", "CAROL-MINUTES").put("name", "minutes.txt"));
			m365.remove(items, "CAROL-NOTES");
			// The schedule is made due again, since time has passed since setUp.
			db.updateFirst(by("policyName", POLICY), Update.update("schedules", dueIn(1)),
					OfficeBackupPolicy.class);
			schedule();
			// The second batch is the ODBBackupBatch other than the first, which stays in the
			// collection as COMPLETED.
			ODBBackupBatch second = db.findOne(new Query(Criteria.where("id").ne(first)), ODBBackupBatch.class);
			crawl("carol", null, false);

			assertEquals(List.of("minutes.txt"), recorded(second.getId()));
			// Only the removed file's image is marked DELETED.
			assertEquals(List.of("notes.txt"), deletedImages());
			assertEquals(1, db.findById(second.getId(), ODBBackupBatch.class).getNoOfFiles());
			assertEquals("COMPLETED", db.findById(second.getId(), ODBBackupBatch.class).getStatus());
			assertNotEquals(token, db.findOne(by("deviceUUID", "carol-od"), Device.class).getDeltaToken());
		} finally {
			m365.remove(items, "CAROL-MINUTES");
			// notes is the copy taken before the change, put back in place of the removed item.
			m365.put(items, notes);
		}
	}

	@Test
	public void modifiedPolicyRecordsWhatCameIntoOrWentOutOfScope() {
		// The current policy is saved as the local copy first; then the stored one moves to /Music
		// with a later lastModifiedTimestamp, giving crawl() an old scope and a new one to
		// compare.
		OfficeBackupPolicy local = msService.getOfficeBackupPolicyForUserName(1, "carol", "ODB");
		msService.saveOfficeBackupPolicy(1, local);
		db.updateFirst(by("policyName", POLICY), Update.update("backupFolders", folders("/Music")).set("lastModifiedTimestamp", 2L),
				OfficeBackupPolicy.class);
		// The device gets a delta token and two images, as after an earlier backup.
		db.updateFirst(by("deviceUUID", "carol-od"), Update.update("deltaToken", "1"), Device.class);
		for (String[] file : new String[][] { { "CAROL-REPORT", "report.docx" }, { "CAROL-PLAN", "plan.txt" } }) {
			BackUpImage image = new BackUpImage();
			image.setDeviceUUID("carol-od");
			image.setOdItemId(file[0]);
			image.setFileName(file[1]);
			db.insert(image, IMAGES);
		}
		schedule();
		ObjectId batchId = db.findOne(new Query(), ODBBackupBatch.class).getId();
		// policyModified is true, with the local copy read back through
		// getOfficeBackupPolicyFromLocal.
		crawl("carol", msService.getOfficeBackupPolicyFromLocal(1, POLICY), true);

		// song.mp3 came into scope; report.docx went out of it, plan.txt stays (carol's own /Projects)
		assertEquals(List.of("song.mp3"), recorded(batchId));
		assertEquals(List.of("report.docx"), deletedImages());
		assertEquals("COMPLETED", db.findById(batchId, ODBBackupBatch.class).getStatus());
	}

	@Test
	public void unknownUserAndUnassignedTargetAbortTheBatch() {
		// "ghost" has a user and a device here, but nothing in the tenant; "carol" loses the
		// backup target while ODB Enabled stays on the cloud.
		user("ghost", POLICY, "ghost@contoso.example");
		db.updateFirst(by("userName", "carol"), Update.update("backupTargetAssigned", false), User.class);
		schedule();
		crawl("ghost", null, false);
		crawl("carol", null, false);

		// The unknown user ends with 546 and the unassigned target with 543, each written to the
		// batch, its last attempt and the overview reason.
		for (String[] expected : new String[][] { { "ghost-od", "546" }, { "carol-od", "543" } }) {
			BackupBatch batch = db.findOne(by("deviceUUID", expected[0]), BackupBatch.class);
			assertEquals(List.of("ABORTED", expected[1]), List.of(batch.getStatus(), batch.getErrorCode()));
			BackupAttempt attempt = lastAttempt(batch.getId());
			assertEquals(List.of("ABORTED", expected[1]), List.of(attempt.getStatus(), attempt.getErrorCode()));
			assertEquals(expected[1], db.findOne(by("deviceUUID", expected[0]), DeviceBackupOverView.class).getReason());
		}
		// Aborting leaves no ODBBackupBatch, event hub entry or recorded item behind.
		assertEquals(0, db.count(new Query(), ODBBackupBatch.class));
		assertEquals(0, db.count(new Query(), EventHub.class));
		assertEquals(0, db.count(new Query(), DriveFileInfo.class));
	}

	@Test
	public void blockedDeviceOrPolicyOfAnotherComponentIsNotCrawled() {
		schedule();
		// The first crawl runs with the device blocked after queueing, the second with it
		// unblocked but the policy moved to another BluKrypt; neither touches the batch.
		db.updateFirst(by("deviceUUID", "carol-od"), Update.update("blocked", true), Device.class);
		crawl("carol", null, false);
		db.updateFirst(by("deviceUUID", "carol-od"), Update.update("blocked", false), Device.class);
		db.updateFirst(by("policyName", POLICY), Update.update("msAppBluKrypt", "OtherBluKrypt"), OfficeBackupPolicy.class);
		crawl("carol", null, false);

		assertEquals("QUEUED", db.findOne(new Query(), ODBBackupBatch.class).getStatus());
		assertEquals(0, db.count(new Query(), EventHub.class));
		assertEquals(0, db.count(new Query(), DriveFileInfo.class));
		// No delta token was written, so neither crawl read the drive.
		assertNull(db.findOne(by("deviceUUID", "carol-od"), Device.class).getDeltaToken());
	}
}
