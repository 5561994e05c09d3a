/*
 * Drives the Exchange mail backup through MSService and MailAutoCrawlJob against the M365Stub
 * tenant and MongoDB. setUp rebuilds the cloud with recoverable items on, EWS app settings copied
 * from the tenant, and a due policy with a sender filter and contacts, calendar, tasks and archive
 * turned on. schedule() replays MailAutoScheduleJob's queueing loop, and crawl() hands the next
 * queued OUTLOOK batch to processUser. upload() turns the recorded DriveFileInfo items into backup
 * images and completes the batch, so a following crawl reports only changes. Tests that alter the
 * tenant undo it in finally blocks, and the multi-case tests call setUp again for each case.
 */
package com.pg.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EWSAppSetting;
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

// MailAutoScheduleJob and MailAutoCrawlJob behind their licence check, on the tenant user "dave" of the stand-in
public class MailJobsTest {

	/**
	 * IMAGES equals the destCollection that user() gives the device of "dave", name + "Images", so
	 * the images written by upload() sit in that device's collection.
	 */
	private static final String POLICY = "mail-policy", IMAGES = "daveImages";
	private final MSService msService = TestContext.bean(MSService.class);
	private MongoTemplate db;
	/**
	 * processUser and createQueuedBatch receive this object itself, so in-memory changes to it
	 * take effect without a save, such as mailOnly's recoverable-items flag or the detail
	 * errorPaths adds.
	 */
	private Cloud cloud;

	@Before
	public void setUp() {
		// The cloud gets only the Exchange feature by name; errorPaths adds ODB Enabled where it
		// needs it.
		cloud = TestContext.cleanDatabaseWithCloud("Exchange Backup Enabled");
		db = TestContext.bean(MongoTemplate.class);
		// 1 turns recoverable items on by default; mailOnly passes 0 to leave them out.
		cloud.setMailRecoverableItemsEnabled(1);
		db.save(cloud);
		// The EWS settings take the tenant id, client id and secret from the tenant's app entry,
		// so the stored app matches the one the tenant defines.
		JSONObject app = TestContext.m365().getTenant().getJSONObject("app");
		EWSAppSetting ews = new EWSAppSetting();
		ews.setTenantId(app.getString("tenantId"));
		ews.setClientId(app.getString("clientId"));
		ews.setClientSecretKey(app.getString("clientSecret"));
		db.insert(ews);
		// Due in one minute and of BluKrypt, which is what schedule() queues; the filter and the
		// enabled item kinds shape what crawlRecordsAllowedItemsThenOnlyChanges expects to be
		// recorded.
		OfficeBackupPolicy policy = policy(POLICY, "BluKrypt", 1);
		policy.setOutlookFilters(Map.of("from", "spam.example"));
		policy.setContactsEnabled(true);
		policy.setCalendarEnabled(true);
		policy.setTasksEnabled(true);
		policy.setInPlaceMailArchiveEnabled(true);
		db.insert(policy);
	}

	/**
	 * Cloud features are CloudCustomisableDetails entries known by name.
	 */
	private static CloudCustomisableDetails detail(String name) {
		CloudCustomisableDetails d = new CloudCustomisableDetails();
		d.setName(name);
		return d;
	}

	// an Exchange policy due in the given minutes
	private static OfficeBackupPolicy policy(String name, String blukrypt, int dueInMinutes) {
		OfficeBackupPolicy p = new OfficeBackupPolicy();
		p.setPolicyName(name);
		p.setPolicyType("Exchange");
		p.setMsAppBluKrypt(blukrypt);
		p.setActive(true);
		p.setPrivacyGateways(new ArrayList<>());
		// HH:mm drops the seconds, so a policy set one minute ahead can be reported as 0 or 1
		// minutes away, and schedule() accepts both.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, dueInMinutes);
		Schedule s = new Schedule();
		s.setTime(new SimpleDateFormat("HH:mm").format(at.getTime()));
		s.setDayArray(List.of(at.get(Calendar.DAY_OF_WEEK)));
		p.setSchedules(List.of(s));
		return p;
	}

	/**
	 * Inserts an active user with Exchange backup on and a target assigned, plus an OUTLOOK device
	 * whose UUID is name + "-mail" and whose images go to name + "Images"; blocked sets the
	 * device's flag.
	 */
	private User user(String name, String policyName, boolean blocked) {
		User u = new User();
		u.setUserName(name);
		u.setEmailId(name + "@contoso.example");
		u.setExchangePolicyName(policyName);
		u.setActive(true);
		u.setExchangeBkpEnabled(true);
		u.setBackupTargetAssigned(true);
		db.insert(u);
		Device d = new Device();
		d.setDeviceUUID(name + "-mail");
		d.setDeviceName(name + " mailbox");
		d.setDeviceType(Device.TYPE.OUTLOOK.name());
		d.setUserName(name);
		d.setDestCollection(name + "Images");
		d.setBlocked(blocked);
		db.insert(d);
		return u;
	}

	// what MailAutoScheduleJob does after its licence check, without its one-minute wait
	private void schedule() {
		// One start time shared by every batch this pass queues.
		long start = System.currentTimeMillis();
		// the test's policy falls due now, however long the test has run
		db.updateMulti(Query.query(Criteria.where("policyName").is(POLICY)),
				Update.update("schedules", policy(POLICY, "BluKrypt", 1).getSchedules()), OfficeBackupPolicy.class);
		// Only policies of BluKrypt are listed, so one of AnotherBluKrypt is never queued here.
		for (OfficeBackupPolicy p : msService.getAllOfficeBackupPoliciesForBluKrypt(1, "Exchange")) {
			// Inactive policies and those more than a minute away are skipped, such as the one due
			// in 180 minutes.
			if (!p.isActive() || msService.getNextScheduledMinute(p) > 1) {
				continue;
			}
			for (User u : msService.getAllUsersForOfficeBackupPolicy(1, p.getPolicyName(), "Exchange")) {
				Device d = msService.getMailDeviceForUserName(1, u.getUserName());
				BackupBatch last = d == null ? null : msService.getLastBackupOnly(1, u.getUserName(), d.getDeviceUUID());
				// A user is queued only with Exchange backup on, a mail device that is neither
				// blocked nor deleted, and no last batch in STARTED, PAUSED, QUEUED or SCANNING;
				// this last rule keeps a second pass from adding a batch.
				if (u.isExchangeBkpEnabled() && d != null && !d.isBlocked() && !d.isDeleted() && (last == null
						|| !Set.of("STARTED", "PAUSED", "QUEUED", "SCANNING").contains(last.getStatus()))) {
					// The Outlook device is the one the batch is queued for and the one
					// isFullBkpStarted checks.
					Device outlook = msService.getOutlookDeviceForUserName(1, u.getUserName());
					msService.createQueuedBatch(cloud, p, start, u, msService.isFullBkpStarted(cloud, outlook, u.getUserName()), outlook);
				}
			}
		}
	}

	// what MailAutoCrawlJob does with the next queued batch; returns the batch
	private BackupBatch crawl(User user) {
		// Takes the oldest free OUTLOOK batch, which the service then marks PROCESSING, and checks
		// it is the given user's before crawling.
		BackupBatch batch = msService.getIncompleteBatch(1, Device.TYPE.OUTLOOK.name());
		assertEquals(user.getUserName(), batch.getUserName());
		MailAutoCrawlJob job = new MailAutoCrawlJob();
		job.setMsService(msService);
		// The same policy is passed as the current and the local copy with policyModified false,
		// so the crawl runs as for an unchanged policy.
		OfficeBackupPolicy p = msService.getOfficeBackupPolicyForUserName(1, user.getUserName(), "Exchange");
		job.processUser(user, cloud, p, p, false, batch.getBatchStartTimestamp());
		// Read again so the caller sees the status and counts the crawl stored.
		return db.findById(batch.getId(), BackupBatch.class);
	}

	/**
	 * The item ids the crawl recorded for the device, in a set so their order does not matter.
	 */
	private Set<String> recorded(String deviceUUID) {
		Set<String> ids = new TreeSet<>();
		db.find(Query.query(Criteria.where("deviceUUID").is(deviceUUID)), DriveFileInfo.class).forEach(i -> ids.add(i.getItemId()));
		return ids;
	}

	// the upload that another component does: each recorded item becomes a backup image, the batch completes
	private void upload(BackupBatch batch) {
		// findAllAndRemove empties DriveFileInfo, so recorded() after the next crawl shows only
		// that crawl's items.
		for (DriveFileInfo i : db.findAllAndRemove(new Query(), DriveFileInfo.class)) {
			BackUpImage image = new BackUpImage();
			image.setDeviceUUID(i.getDeviceUUID());
			image.setUserName(i.getUserName());
			image.setOdItemId(i.getItemId());
			image.setDevicePath(i.getItemPath());
			image.setPresent(true);
			image.setMail(i.isMail());
			db.insert(image, IMAGES);
		}
		// COMPLETED is not among the statuses schedule() holds back on, so the user can be queued
		// again.
		db.updateFirst(Query.query(Criteria.where("id").is(batch.getId())), Update.update("status", "COMPLETED"), BackupBatch.class);
	}

	private List<BackUpImage> deleted() {
		return db.find(Query.query(Criteria.where("status").is("DELETED")), BackUpImage.class, IMAGES);
	}

	@Test
	public void scheduleQueuesOneBatchPerEligibleUser() {
		// Of four users only "dave" qualifies: "blocked" has a blocked device, "other" a policy of
		// AnotherBluKrypt, and "later" a policy due in 180 minutes.
		User dave = user("dave", POLICY, false);
		user("blocked", POLICY, true);
		user("other", "other-policy", false);
		db.insert(policy("other-policy", "AnotherBluKrypt", 1));
		user("later", "later-policy", false);
		db.insert(policy("later-policy", "BluKrypt", 180));
		schedule();
		// createQueuedBatch leaves an ODBBackupBatch and a BackupBatch sharing one id, a QUEUED
		// BackupAttempt and a device overview, each checked below.
		ODBBackupBatch queued = db.findOne(new Query(), ODBBackupBatch.class);
		assertEquals(1, db.count(new Query(), ODBBackupBatch.class));
		assertEquals("dave-mail", queued.getDeviceUUID());
		assertEquals(POLICY, queued.getPolicyName());
		BackupBatch batch = db.findById(queued.getId(), BackupBatch.class);
		assertEquals("QUEUED", batch.getStatus());
		assertEquals("OUTLOOK", batch.getDeviceType());
		assertEquals("QUEUED", db.findOne(new Query(), BackupAttempt.class).getStatus());
		assertNotNull(msService.getDeviceBackupOverViewForDevice(1, "dave-mail"));
		// a user whose batch is still queued gets none
		schedule();
		assertEquals(1, db.count(new Query(), BackupBatch.class));
		// The queued batch is still free to be taken and belongs to the same user.
		assertEquals(dave.getUserName(), msService.getIncompleteBatch(1, "OUTLOOK").getUserName());
	}

	// a user whose batch cannot be queued still counts down the latch that the schedule waits on
	@Test
	public void aFailedQueueingStillReleasesTheSchedule() {
		User dave = user("dave", POLICY, false);
		MailAutoScheduleJob job = new MailAutoScheduleJob();
		// watched gives a service whose createQueuedBatch throws the given exception;
		// createQueueForUser is called by name through TestContext.invoke, and the exception
		// reaches the test.
		job.setMsService(TestContext.watched("createQueuedBatch", new AtomicInteger(), new IllegalStateException("database down")));
		CountDownLatch latch = new CountDownLatch(1);
		assertThrows(IllegalStateException.class, () -> TestContext.invoke(job, "createQueueForUser", cloud,
				msService.getOfficeBackupPolicyForUserName(1, "dave", "Exchange"), 0L, 1, dave, latch));
		assertEquals(0, latch.getCount());
	}

	// a crawl worker that ends is replaced once, by the job's timer
	@Test
	public void aCrawlWorkerThatEndsIsReplacedOnce() throws Exception {
		user("dave", POLICY, false);
		schedule();
		MailAutoCrawlJob job = new MailAutoCrawlJob();
		assertEquals(2, TestContext.batchRequests((ms, executor, pool) -> {
			job.setMsService(ms);
			job.checkThreadStatusAndStartUpload(cloud, executor, pool);
		}));
	}

	@Test
	public void crawlRecordsAllowedItemsThenOnlyChanges() {
		User dave = user("dave", POLICY, false);
		schedule();
		BackupBatch first = crawl(dave);
		// Nine ids, with the task written as its list id, -##-, then its own id; DAVE-MSG-2 is
		// absent, and the nine match the total checked below.
		Set<String> all = Set.of("DAVE-MSG-1", "DAVE-MSG-3", "DAVE-MSG-4", "DAVE-MSG-5", "DAVE-CON-1", "DAVE-EVT-1",
				"DAVE-TL-1-##-DAVE-TASK-1", "DAVE-AI-1", "DAVE-AI-2");
		assertEquals(all, recorded("dave-mail"));
		// A message in a subfolder gets the folder path, with its levels joined by /.
		assertEquals("Inbox/Projects", db.findOne(Query.query(Criteria.where("itemId").is("DAVE-MSG-3")), DriveFileInfo.class).getItemPath());
		// The total number of files is stored on the batch as a string.
		assertEquals("9", first.getTotalNoOfFiles());
		assertEquals("COMPLETED", db.findById(first.getId(), ODBBackupBatch.class).getStatus());
		MSUtilDao dao = TestContext.bean(MSUtilDao.class);
		// A delta link is kept for each folder path, subfolders and the archive's Inbox included,
		// and for tasks one per task list, so the next crawl can ask only for changes.
		for (String path : List.of("Inbox", "Inbox/Projects", "Sent Items", "Recoverable Items", "contacts", "calendar", "In-Place Archive/Inbox")) {
			assertNotNull(path, dao.getDeltaLinkForPathAndUser(path, "dave"));
		}
		assertNotNull(dao.getDeltaLinkForPathAndUserTasks("tasks", "dave", "DAVE-TL-1"));

		// one message added, one deleted
		upload(first);
		M365Stub m365 = TestContext.m365();
		JSONObject box = m365.user("dave@contoso.example");
		// Keeps the first message and the mail folder restored in the finally block, so both can
		// be put back after the removals below.
		JSONObject msg1 = box.getJSONArray("messages").getJSONObject(0), proj = box.getJSONArray("mailFolders").getJSONObject(3);
		try {
			// A copy of the first message under a new id shows up as one new message.
			m365.put(box.getJSONArray("messages"), new JSONObject(msg1.toString()).put("id", "DAVE-MSG-6"));
			m365.remove(box.getJSONArray("messages"), "DAVE-MSG-1");
			schedule();
			BackupBatch second = crawl(dave);
			// Only the new message is recorded, and only the image of DAVE-MSG-1 is marked
			// DELETED, giving 1 file in the batch.
			assertEquals(Set.of("DAVE-MSG-6"), recorded("dave-mail"));
			assertEquals("1", second.getTotalNoOfFiles());
			assertEquals(1, deleted().size());
			assertEquals("DAVE-MSG-1", deleted().get(0).getOdItemId());

			// a folder deleted: its mails and the folder are recorded as deleted; invalid sync states are reset
			upload(second);
			// An expired delta token and a value that is no sync state at all; both are expected
			// back as empty strings after the crawl.
			dao.updateDeltaForPathAndUser("Sent Items", "dave", "https://localhost/v1.0/messages/delta?$deltatoken=expired");
			dao.updateDeltaForPathAndUser("In-Place Archive/Inbox", "dave", "not-a-sync-state");
			// The image of the Projects folder itself, under the path Inbox, so removing the
			// folder marks it DELETED by its name.
			BackUpImage folder = new BackUpImage();
			folder.setDeviceUUID("dave-mail");
			folder.setDevicePath("Inbox");
			folder.setFileName("Projects");
			folder.setFolder(true);
			folder.setPresent(true);
			db.insert(folder, IMAGES);
			m365.remove(box.getJSONArray("mailFolders"), "DAVE-MF-PROJ");
			schedule();
			crawl(dave);
			// Nothing new is recorded; DELETED holds DAVE-MSG-1 from before, DAVE-MSG-3, which
			// lived in the removed folder, and the folder image, which has no item id.
			assertTrue(recorded("dave-mail").isEmpty());
			Set<String> gone = new TreeSet<>();
			deleted().forEach(i -> gone.add(i.getOdItemId() + ":" + i.getFileName()));
			assertEquals(Set.of("DAVE-MSG-1:null", "DAVE-MSG-3:null", "null:Projects"), gone);
			// The removed folder's delta link is gone altogether, unlike the two reset ones, which
			// stay as empty strings.
			assertNull(dao.getDeltaLinkForPathAndUser("Inbox/Projects", "dave"));
			assertEquals("", dao.getDeltaLinkForPathAndUser("Sent Items", "dave"));
			assertEquals("", dao.getDeltaLinkForPathAndUser("In-Place Archive/Inbox", "dave"));
		} finally {
			// the tenant as it was, for the other tests
			m365.put(box.getJSONArray("messages"), new JSONObject(msg1, JSONObject.getNames(msg1)).put("_deleted", false));
			// Copies put back with _deleted set to false undo the removals, while DAVE-MSG-6,
			// added by this test, is removed.
			m365.put(box.getJSONArray("mailFolders"), new JSONObject(proj, JSONObject.getNames(proj)).put("_deleted", false));
			m365.remove(box.getJSONArray("messages"), "DAVE-MSG-6");
		}
	}

	// a first crawl of dave with only mail: the cloud's recoverable items flag, a policy folder, a user-defined folder, filters
	private Set<String> mailOnly(int recoverable, String policyFolder, String userFolder, boolean excluded, Map<String, String> filters) {
		// Calls setUp itself so that one test can run several crawls, each from a fresh database
		// and cloud.
		setUp();
		cloud.setMailRecoverableItemsEnabled(recoverable);
		// Built fresh, so contacts, calendar, tasks and archive stay off, and it replaces the
		// setUp policy together with its filter.
		OfficeBackupPolicy policy = policy(POLICY, "BluKrypt", 1);
		if (policyFolder != null) {
			BackupFolders folder = new BackupFolders();
			folder.setFolderPath(policyFolder);
			policy.setBackupFolders(new ArrayList<>(List.of(folder)));
		}
		// filters replaces the setUp sender filter entirely; a null policyFolder leaves the policy
		// without backup folders.
		policy.setOutlookFilters(filters);
		db.remove(new Query(), OfficeBackupPolicy.class);
		db.insert(policy);
		User dave = user("dave", POLICY, false);
		// The user-defined folder is added to the scope when excluded is false and taken out of it
		// when true.
		UserDefinedFolders folder = new UserDefinedFolders();
		folder.setDeviceUUID("dave-mail");
		folder.setUserName("dave");
		folder.setFolderPath(userFolder);
		folder.setExcluded(excluded);
		db.insert(folder);
		schedule();
		crawl(dave);
		return recorded("dave-mail");
	}

	@Test
	public void foldersAndFiltersDecideWhichMailsAreRecorded() {
		// no recoverable items; a user-excluded folder; a subject filter
		assertEquals(Set.of("DAVE-MSG-2", "DAVE-MSG-4"), mailOnly(0, null, "Inbox/Projects", true, Map.of("subject", "welcome")));
		// recoverable items whatever the scope; policy and user-defined folders; to and from filters, both unmet
		assertEquals(Set.of("DAVE-MSG-3", "DAVE-MSG-5"), mailOnly(1, "Sent Items", "Inbox/Projects", false,
				Map.of("to", "carol@", "from", "dave@")));
	}

	// a queued batch of the user, changed by the given step, then crawled
	private BackupBatch queueAndCrawl(User user, Runnable change) {
		// The change runs after queueing and before crawling, to test a condition that turns false
		// only once the batch is queued.
		schedule();
		change.run();
		return crawl(user);
	}

	@Test
	public void errorPaths() {
		// no such mailbox user in Graph, a user without a mailbox: aborted with 544
		for (String name : List.of("ghost", "erin")) {
			// A fresh database for each name keeps exactly one batch and one ABORTED attempt to
			// check.
			setUp();
			BackupBatch batch = queueAndCrawl(user(name, POLICY, false), () -> { });
			// The user name is the assertion message, telling which case failed.
			assertEquals(name, "ABORTED", batch.getStatus());
			assertEquals(name, "544", batch.getErrorCode());
			assertEquals(name, "544", db.findOne(Query.query(Criteria.where("status").is("ABORTED")), BackupAttempt.class).getErrorCode());
		}
		// backup target not assigned (OneDrive enabled on the cloud): aborted with 543, taken off the queue
		setUp();
		// Added to the in-memory cloud only, which is enough because crawl() hands this object
		// over.
		cloud.getCloudCustomisableDetails().add(detail("ODB Enabled"));
		User dave = user("dave", POLICY, false);
		// Both the stored user and the object passed to processUser lose the target, since crawl()
		// passes the object as it is rather than reading it again.
		db.updateFirst(new Query(), Update.update("backupTargetAssigned", false), User.class);
		dave.setBackupTargetAssigned(false);
		BackupBatch batch = queueAndCrawl(dave, () -> { });
		assertEquals("ABORTED", batch.getStatus());
		assertEquals("543", batch.getErrorCode());
		// The abort also deletes the ODBBackupBatch, taking it off the queue.
		assertEquals(0, db.count(new Query(), ODBBackupBatch.class));
		// a device blocked after queueing, a policy now of another BluKrypt: nothing crawled
		List<Runnable> changes = List.of(() -> db.updateFirst(new Query(), Update.update("blocked", true), Device.class),
				() -> db.updateFirst(new Query(), Update.update("msAppBluKrypt", "AnotherBluKrypt"), OfficeBackupPolicy.class));
		for (Runnable change : changes) {
			setUp();
			batch = queueAndCrawl(user("dave", POLICY, false), change);
			// QUEUED means the batch was never crawled; an empty DeltaPath collection means no
			// sync state was stored either.
			assertEquals("QUEUED", batch.getStatus());
			assertTrue(recorded("dave-mail").isEmpty());
			assertTrue(db.findAll(DeltaPath.class).isEmpty());
		}
	}
}
