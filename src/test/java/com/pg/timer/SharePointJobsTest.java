/*
 * Exercises SharePoint backup scheduling and crawling against a database that setUp wipes down to
 * a single cloud, plus the tenant data held by TestContext.m365(). The helpers save policies,
 * sites and devices, then either replay the schedule round or queue one batch and hand it to
 * SharePointCrawlJob.processSite through the shared MSService. Outcomes are read back through the
 * same MongoTemplate: a batch's DriveFileInfo records, its ODBBackupBatch queue entry and its
 * BackupBatch, which all share one id. The upload helper plays the next stage, turning records
 * into images so that a later crawl can report deletions.
 */
package com.pg.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.parablu.pcbd.domain.User;
import com.pg.TestContext;
import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import com.pg.service.MSService;

// SPAutoScheduleJob and SharePointCrawlJob behind their licence check, on the stand-ins
public class SharePointJobsTest {

	// Team is changed by these tests only; Projects only for a moment, put back at once
	private static final String TEAM = "contoso.sharepoint.com,6c5b4a39-2b1a-4c9d-8e7f-7a6b5c4d3e2f,1e2d3c4b-5a69-4877-8695-b4c3d2e1f0a9";
	private static final String PROJECTS = "contoso.sharepoint.com,5e4d3c2b-1a09-4f8e-9d7c-6b5a4e3d2c1b,0f1e2d3c-4b5a-4968-8776-a5b4c3d2e1f0";

	private final MSService ms = TestContext.bean(MSService.class);
	/**
	 * One job per test instance; JUnit builds a fresh instance for each test, so the service
	 * swapped in by aCrawlWorkerThatEndsIsReplacedOnce does not carry over to other tests.
	 */
	private final SharePointCrawlJob crawlJob = new SharePointCrawlJob();
	private MongoTemplate db;
	private Cloud cloud;

	@Before
	public void setUp() {
		// Called before the template is fetched, so each test starts with only this cloud and
		// whole-collection counts such as findAll sizes hold.
		cloud = TestContext.cleanDatabaseWithCloud("Sharepoint Backup Enabled");
		db = TestContext.bean(MongoTemplate.class);
		crawlJob.setMsService(ms);
	}

	// a Sharepoint policy of this component, due in a minute when due (and still in the next minute)
	private OfficeBackupPolicy policy(String name, boolean active, boolean due) {
		List<Schedule> schedules = new ArrayList<>();
		// A due policy gets times one and two minutes ahead, so the round still sees one within a
		// minute if the clock turns over. Run at 10:15:59, it gets 10:16 and 10:17, and at
		// 10:16:01 the 10:17 slot is still one minute away. A policy that is not due gets a single
		// time 90 minutes ahead.
		for (int minutes : due ? new int[] { 1, 2 } : new int[] { 90 }) {
			Calendar at = Calendar.getInstance();
			at.add(Calendar.MINUTE, minutes);
			Schedule schedule = new Schedule();
			schedule.setTime(new SimpleDateFormat("HH:mm").format(at.getTime()));
			// The weekday comes from the same shifted Calendar, so a time that passes midnight
			// carries the next day's number.
			schedule.setDayArray(Arrays.asList(at.get(Calendar.DAY_OF_WEEK)));
			schedules.add(schedule);
		}
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(name);
		policy.setPolicyType("Sharepoint");
		policy.setMsAppBluKrypt("BluKrypt");
		policy.setActive(active);
		policy.setSchedules(schedules);
		policy.setPrivacyGateways(new ArrayList<>());
		// crawlRecordsAllowedItemsThenOnlyChanges overrides this with "1", under which a file over
		// 1 MB is left out.
		policy.setMaxFileSize("-1");
		db.save(policy);
		return policy;
	}

	// a site of the policy with its SharePoint device
	private User site(String name, String siteId, String policyName, boolean blocked) {
		User user = new User();
		user.setUserName(name);
		user.setSiteId(siteId);
		user.setSite(true);
		user.setActive(true);
		user.setPolicyName(policyName);
		db.insert(user);
		Device device = new Device();
		// Tests look devices and image collections up by these derived names, for example
		// "sp-alpha" and "images_Team".
		device.setDeviceUUID("sp-" + name);
		device.setDeviceName(name);
		device.setDeviceType(Device.TYPE.SHAREPOINT.name());
		device.setUserName(name);
		device.setDestCollection("images_" + name);
		device.setBlocked(blocked);
		db.insert(device);
		return user;
	}

	// SPAutoScheduleJob's round after the check, through the calls it makes
	private void scheduleRound() {
		// A single start time is shared by every batch queued in this round.
		long batchStartTime = System.currentTimeMillis();
		for (OfficeBackupPolicy policy : ms.getAllOfficeBackupPoliciesForBluKrypt(1, "Sharepoint")) {
			// An inactive policy is skipped, and so is one whose next slot is more than a minute
			// off; "later" at 90 minutes and "off" drop out here.
			if (!policy.isActive() || ms.getNextScheduledMinute(policy) > 1) {
				continue;
			}
			for (User user : ms.getAllSitesForOfficeBackupPolicy(1, policy.getPolicyName())) {
				Device device = ms.getSharePointDeviceForUserName(1, user.getUserName());
				BackupBatch last = device == null ? null : ms.getLastBackupOnly(1, user.getUserName(), device.getDeviceUUID());
				// A site is queued only with an unblocked, undeleted device and no last batch in
				// one of these four running states. On the second round, alpha's QUEUED batch
				// stops a duplicate.
				if (user.isSite() && device != null && !device.isBlocked() && !device.isDeleted()
						&& (last == null || !Arrays.asList("STARTED", "PAUSED", "QUEUED", "SCANNING").contains(last.getStatus()))) {
					ms.createQueuedBatch(cloud, policy, batchStartTime, user, ms.isFullBkpStarted(cloud, device, user.getUserName()), device);
				}
			}
		}
	}

	// one queued batch for the site, handed to the crawl as SharePointCrawlJob takes it, then crawled
	private String crawl(User user, OfficeBackupPolicy policy, boolean policyModified) {
		Device device = ms.getSharePointDeviceForUserName(1, user.getUserName());
		long batchStartTime = System.currentTimeMillis();
		// The crawl passes false for the full-backup flag that the schedule round reads from
		// isFullBkpStarted.
		ms.createQueuedBatch(cloud, policy, batchStartTime, user, false, device);
		BackupBatch batch = ms.getIncompleteBatch(1, Device.TYPE.SHAREPOINT.name());
		// Checks that the batch the crawl would take is the one just queued for this site before
		// it is crawled.
		assertEquals(device.getDeviceUUID(), batch.getDeviceUUID());
		// The site is crawled with the same start time its queued batch was created with.
		crawlJob.processSite(user, 1, policy, policyModified, batchStartTime);
		// This id keys the DriveFileInfo records, the queue entry and the BackupBatch alike.
		return batch.getId().toString();
	}

	private <T> List<T> find(Class<T> type, String key, Object value) {
		return db.find(new Query(Criteria.where(key).is(value)), type);
	}

	// "name" or "name@version" of the items recorded for the batch
	private Set<String> recorded(String batchId) {
		Set<String> names = new TreeSet<>();
		for (DriveFileInfo info : find(DriveFileInfo.class, "backupBatchId", batchId)) {
			assertTrue(info.isSharePoint());
			names.add(info.getItemName() + (info.getVersionId() == null ? "" : "@" + info.getVersionId()));
		}
		return names;
	}

	private static Set<String> set(String... names) {
		// A TreeSet, like recorded, so comparisons ignore the order of items.
		return new TreeSet<>(Arrays.asList(names));
	}

	private ODBBackupBatch queued(String batchId) {
		// Same id as batch below, read from the queue entry's class instead of the batch's.
		return db.findById(new ObjectId(batchId), ODBBackupBatch.class);
	}

	private BackupBatch batch(String batchId) {
		return db.findById(new ObjectId(batchId), BackupBatch.class);
	}

	// the upload (another component) turns the batch's records into backup images and ends the batch
	private void upload(String batchId, String collection) {
		// Each record becomes a present image in the device's collection and is then removed.
		for (DriveFileInfo info : find(DriveFileInfo.class, "backupBatchId", batchId)) {
			BackUpImage image = new BackUpImage();
			image.setDeviceUUID(info.getDeviceUUID());
			image.setUserName(info.getUserName());
			image.setOdItemId(info.getItemId());
			image.setDevicePath(info.getItemPath());
			image.setFileName(info.getItemName());
			image.setPresent(true);
			db.insert(image, collection);
			db.remove(info);
		}
		BackupBatch ended = batch(batchId);
		// Ending the batch means its status is no longer one of the running ones the schedule
		// round checks.
		ended.setStatus("COMPLETED");
		db.save(ended);
	}

	@Test
	public void scheduleQueuesOneBatchPerUsableSiteOfDuePolicies() {
		policy("due", true, true);
		policy("later", true, false);
		policy("off", false, true);
		site("alpha", PROJECTS, "due", false);
		site("blocked", PROJECTS, "due", true);
		site("notyet", PROJECTS, "later", false);
		site("inactive", PROJECTS, "off", false);
		scheduleRound();
		scheduleRound(); // alpha's batch is still queued: no second one

		// Counts the whole queue, so it shows that the blocked, not-yet-due and inactive sites
		// added nothing.
		List<ODBBackupBatch> queue = db.findAll(ODBBackupBatch.class);
		assertEquals(1, queue.size());
		ODBBackupBatch q = queue.get(0);
		assertEquals("alpha", q.getUserName());
		assertEquals("due", q.getPolicyName());
		assertEquals("QUEUED", q.getStatus());
		BackupBatch batch = batch(q.getId().toString());
		assertEquals("QUEUED", batch.getStatus());
		assertEquals("BACKUP", batch.getJobType());
		assertEquals("SHAREPOINT", batch.getDeviceType());
		// One attempt record, in QUEUED, and one device overview are written alongside the batch.
		assertEquals("QUEUED", find(BackupAttempt.class, "batchId", q.getId().toString()).get(0).getStatus());
		assertEquals(1, find(DeviceBackupOverView.class, "deviceUUID", "sp-alpha").size());
	}

	// a site whose batch cannot be queued still counts down the latch that the schedule waits on
	@Test
	public void aFailedQueueingStillReleasesTheSchedule() {
		OfficeBackupPolicy due = policy("due", true, true);
		User alpha = site("alpha", PROJECTS, "due", false);
		SPAutoScheduleJob job = new SPAutoScheduleJob();
		// The job's createQueuedBatch call is made to throw this exception.
		job.setMsService(TestContext.watched("createQueuedBatch", new AtomicInteger(), new IllegalStateException("database down")));
		CountDownLatch latch = new CountDownLatch(1);
		// createQueueForUser is reached through TestContext.invoke; the exception must reach the
		// caller, and the latch must still be at zero, so the count-down does not depend on
		// success.
		assertThrows(IllegalStateException.class, () -> TestContext.invoke(job, "createQueueForUser", cloud, due, 0L, 1, alpha, latch));
		assertEquals(0, latch.getCount());
	}

	// a crawl worker that ends is replaced once, by the job's timer
	@Test
	public void aCrawlWorkerThatEndsIsReplacedOnce() throws Exception {
		policy("due", true, true);
		site("alpha", PROJECTS, "due", false);
		scheduleRound();
		// Two requests are the first worker plus exactly one replacement.
		assertEquals(2, TestContext.batchRequests((ms, executor, pool) -> {
			crawlJob.setMsService(ms);
			crawlJob.checkThreadStatusAndStartUpload(cloud, executor, pool);
		}));
	}

	@Test
	public void crawlRecordsAllowedItemsThenOnlyChanges() {
		OfficeBackupPolicy policy = policy("team", true, true);
		InclusionFilter tmp = new InclusionFilter();
		tmp.setExtensionName("tmp");
		policy.setInclusionFilter(Arrays.asList(tmp));
		// With "exclusion", the tmp extension listed in the filter removes items instead of
		// selecting them.
		policy.setFilterType("exclusion");
		policy.setMaxFileSize("1");
		db.save(policy);
		User team = site("Team", TEAM, "team", false);

		String first = crawl(team, policy, false);
		// scratch.tmp (extension) and video.mp4 (over 1 MB) are left out, the folder is not an item
		assertEquals(set("handbook.pdf", "notes.txt", "q1.xlsx"), recorded(first));
		ODBBackupBatch done = queued(first);
		assertEquals("COMPLETED", done.getStatus());
		// The same count is kept as a number in one field and as a string in the other.
		assertEquals(3, done.getNoOfFiles());
		assertEquals("3", done.getTotalNoOfFiles());
		assertTrue(batch(first).isFullBackup());
		List<SiteDeltaPath> tokens = find(SiteDeltaPath.class, "siteId", TEAM);
		// Two non-empty delta tokens are saved for the site and another on the device, so the
		// second crawl records only what changed.
		assertEquals(2, tokens.size());
		tokens.forEach(t -> assertFalse(t.getDeltaToken().isEmpty()));
		assertNotNull(ms.getSharePointDeviceForUserName(1, "Team").getDeltaToken());
		assertEquals("PROCESSED", find(EventHub.class, "actionToDeviceUUID", "sp-Team").get(0).getOdStatus());

		upload(first, "images_Team");

		JSONArray sites = TestContext.m365().getTenant().getJSONArray("sites");
		// Team is the tenant's last site; its first list feeds docs and its second feeds policies.
		JSONArray lists = sites.getJSONObject(sites.length() - 1).getJSONArray("lists");
		JSONArray docs = lists.getJSONObject(0).getJSONObject("drive").getJSONArray("items");
		JSONArray policies = lists.getJSONObject(1).getJSONObject("drive").getJSONArray("items");
		// agenda is a copy of the second policies item under a new id and name, so only that item
		// is new to the next crawl.
		JSONObject agenda = new JSONObject(policies.getJSONObject(1).toString()).put("id", "TEAM-AGENDA").put("name", "agenda.docx");
		TestContext.m365().put(policies, agenda);
		TestContext.m365().remove(docs, "TEAM-NOTES");

		String second = crawl(team, policy, false);
		// Only the added item is recorded, and the removed notes item shows up as an image marked
		// DELETED and no longer present.
		assertEquals(set("agenda.docx"), recorded(second));
		assertEquals(1, queued(second).getNoOfFiles());
		List<BackUpImage> deleted = db.find(new Query(Criteria.where("status").is("DELETED")), BackUpImage.class, "images_Team");
		assertEquals(1, deleted.size());
		assertEquals("TEAM-NOTES", deleted.get(0).getOdItemId());
		assertFalse(deleted.get(0).isPresent());

		// a changed policy (pdf left out too) takes its modified-policy path: the batch stays scanning
		db.remove(new Query(), DriveFileInfo.class);
		// The second batch is ended by hand, as upload would, without writing images.
		BackupBatch secondEnded = batch(second);
		secondEnded.setStatus("COMPLETED");
		db.save(secondEnded);
		InclusionFilter pdf = new InclusionFilter();
		// Two extensions are given comma-separated within one filter entry.
		pdf.setExtensionName("tmp,pdf");
		policy.setInclusionFilter(Arrays.asList(pdf));
		// The new timestamp, together with the true flag passed to crawl, sends processSite down
		// its modified-policy path.
		policy.setLastModifiedTimestamp(System.currentTimeMillis());
		db.save(policy);
		TestContext.m365().put(policies, new JSONObject(agenda.toString()).put("id", "TEAM-FORM").put("name", "form.pdf"));
		TestContext.m365().put(policies, new JSONObject(agenda.toString()).put("id", "TEAM-MINUTES").put("name", "minutes.docx"));
		String third = crawl(team, policy, true);
		// form.pdf is excluded by the new filter, minutes.docx is recorded, and agenda.docx is not
		// recorded again.
		assertEquals(set("minutes.docx"), recorded(third));
		assertEquals("COMPLETED", queued(third).getStatus());
		// The queue entry is done while its BackupBatch is left in SCANNING.
		assertEquals("SCANNING", batch(third).getStatus());
	}

	@Test
	public void allVersionsAndExcludedFolders() {
		OfficeBackupPolicy policy = policy("projects", true, true);
		policy.setBackupAllVersions(true);
		// With all versions on and a crawl depth of 2, only the two latest versions of
		// roadmap.docx are recorded.
		policy.setCrawlVersions(2);
		ExcludedFolders archive = new ExcludedFolders();
		archive.setFolderPath("/Archive");
		policy.setExcludedFolders(new ArrayList<>(Arrays.asList(archive)));
		db.save(policy);
		User projects = site("Projects", PROJECTS, "projects", false);
		String batchId = crawl(projects, policy, false);
		// the two latest versions of roadmap.docx, the one of charter.pdf; nothing of the Archive list
		assertEquals(set("charter.pdf@1.0", "roadmap.docx@2.0", "roadmap.docx@3.0"), recorded(batchId));
		assertEquals("COMPLETED", queued(batchId).getStatus());

		// charter.pdf, at the library's root (its images are stored under the path without a trailing "/"), is deleted
		upload(batchId, "images_Projects");
		JSONArray docs = TestContext.m365().getTenant().getJSONArray("sites").getJSONObject(0).getJSONArray("lists")
				.getJSONObject(0).getJSONObject("drive").getJSONArray("items");
		// A copy is taken before removal so that the finally block can restore the item.
		JSONObject charter = new JSONObject(docs.getJSONObject(3).toString());
		try {
			TestContext.m365().remove(docs, "DOCS-CHARTER");
			// The batch id of this second crawl is not needed; the deletion is read from the image
			// collection.
			crawl(projects, policy, false);
			List<BackUpImage> deleted = db.find(new Query(Criteria.where("status").is("DELETED")), BackUpImage.class,
					"images_Projects");
			assertEquals(1, deleted.size());
			assertEquals("DOCS-CHARTER", deleted.get(0).getOdItemId());
		} finally {
			// the tenant as it was, for the other tests
			TestContext.m365().put(docs, charter);
		}
	}

	@Test
	public void errorPaths() {
		OfficeBackupPolicy policy = policy("sp", true, true);
		// a site that Graph does not find: device blocked, audit entry, batch aborted with 545
		String gone = crawl(site("Gone", "contoso.sharepoint.com,gone,gone", "sp", false), policy, false);
		// A site id that the tenant lacks gets its device blocked, an audit entry and an aborted
		// batch.
		assertTrue(ms.getSharePointDeviceForUserName(1, "Gone").isBlocked());
		assertEquals(14, db.findAll(AuditHistory.class).get(0).getActionType());
		assertEquals("ABORTED", batch(gone).getStatus());
		assertEquals("545", batch(gone).getErrorCode());
		// The queue entry of the aborted batch no longer exists.
		assertEquals(null, queued(gone));

		// a blocked device, and a policy of another component: nothing is crawled
		String blocked = crawl(site("Blocked", PROJECTS, "sp", true), policy, false);
		// The blocked device's entry is never taken and stays QUEUED, as does the entry for a
		// policy under another BluKrypt value.
		assertEquals("QUEUED", queued(blocked).getStatus());
		OfficeBackupPolicy other = policy("other", true, true);
		other.setMsAppBluKrypt("OtherKrypt");
		db.save(other);
		String foreign = crawl(site("Foreign", PROJECTS, "other", false), other, false);
		assertEquals("QUEUED", queued(foreign).getStatus());
		// The sum is zero only if no records exist at all and no event was written for either
		// site.
		assertEquals(0, db.count(new Query(), DriveFileInfo.class) + find(EventHub.class, "actionToUserName", "Blocked").size()
				+ find(EventHub.class, "actionToUserName", "Foreign").size());

		// the PG overload limit reached: the crawled batch is interrupted with 1996 and deferred
		System.setProperty("pg.overload.limit", "0");
		String overloaded;
		try {
			overloaded = crawl(site("Projects", PROJECTS, "sp", false), policy, false);
		} finally {
			System.clearProperty("pg.overload.limit");
		}
		// The three items are still recorded before the batch is interrupted and its queue entry
		// deferred.
		assertEquals(3, recorded(overloaded).size());
		assertEquals("INTERRUPTED", batch(overloaded).getStatus());
		assertEquals("1996", batch(overloaded).getErrorCode());
		assertEquals("DEFERRED", queued(overloaded).getStatus());
		// The device overview carries the same status and code as the interrupted batch.
		DeviceBackupOverView overview = find(DeviceBackupOverView.class, "deviceUUID", "sp-Projects").get(0);
		assertEquals("INTERRUPTED", overview.getLastBkpStatus());
		assertEquals("1996", overview.getReason());
	}
}
