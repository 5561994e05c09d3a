/*
 * Runs MSUtilDao against the shared test context on a database emptied before each test.
 * BackupBatch and Device documents are inserted directly, while queue entries, event hub actions,
 * delta links and local policy copies go through the DAO. Each test then checks which documents
 * the DAO's queries pick, in what order, and what its updates and deletes leave behind.
 */
package com.parablu.pcbd.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.TestContext;

public class MSUtilDaoTest {

	private MongoTemplate mongoTemplate;
	private MSUtilDao dao;

	/**
	 * Drops the database so counts, such as the two queue entries checked later, start from zero.
	 */
	@Before
	public void setUp() {
		mongoTemplate = TestContext.cleanDatabase();
		dao = TestContext.bean(MSUtilDao.class);
	}

	/**
	 * Inserts a BackupBatch for user u1 and returns the inserted object, whose id the assertions
	 * compare against.
	 */
	private BackupBatch batch(String device, String type, String jobType, String status, long start) {
		BackupBatch batch = new BackupBatch();
		batch.setUserName("u1");
		batch.setDeviceUUID(device);
		batch.setDeviceType(type);
		batch.setJobType(jobType);
		batch.setStatus(status);
		batch.setBatchStartTimestamp(start);
		return mongoTemplate.insert(batch);
	}

	/**
	 * Saves a QUEUED entry under policy p1 through the DAO; the later id comparison relies on the
	 * save filling in the id of the object passed in.
	 */
	private ODBBackupBatch queued(String device, long start) {
		ODBBackupBatch batch = new ODBBackupBatch();
		batch.setDeviceUUID(device);
		batch.setUserName("u1");
		batch.setStatus("QUEUED");
		dao.saveBatchDetails(1, batch, "p1", start);
		return batch;
	}

	/**
	 * getIncompleteBatch picks QUEUED batches of the given device type, oldest start first, and
	 * does not hand the same batch out twice.
	 */
	@Test
	public void incompleteBatchIsTheOldestQueuedOfTheTypeAndHandedOutOnce() {
		BackupBatch newer = batch("d1", "ONEDRIVE", "BACKUP", "QUEUED", 200);
		BackupBatch oldest = batch("d2", "ONEDRIVE", "BACKUP", "QUEUED", 100);
		batch("d3", "ONEDRIVE", "BACKUP", "COMPLETED", 50);
		batch("d4", "OUTLOOK", "BACKUP", "QUEUED", 10);
		// Trace: d2 (start 100) comes first and d1 (200) second. d3 is COMPLETED and d4 is
		// OUTLOOK, so neither is returned, and the third call gives null.
		assertEquals(oldest.getId(), dao.getIncompleteBatch(1, "ONEDRIVE").getId());
		assertEquals(newer.getId(), dao.getIncompleteBatch(1, "ONEDRIVE").getId());
		assertNull(dao.getIncompleteBatch(1, "ONEDRIVE"));
		// a crawl job start gives back the batch whose queue entry was not finished
		ODBBackupBatch entry = new ODBBackupBatch();
		entry.setId(oldest.getId());
		entry.setStatus("STARTED");
		mongoTemplate.insert(entry);
		// Only oldest comes back, because newer has no STARTED queue entry; after that one handout
		// the next call is null again.
		dao.updateAllIncompleteBatchQueueStatus(1, "ONEDRIVE");
		assertEquals(oldest.getId(), dao.getIncompleteBatch(1, "ONEDRIVE").getId());
		assertNull(dao.getIncompleteBatch(1, "ONEDRIVE"));
	}

	/**
	 * getLastBackupOnly returns the latest BACKUP job of the user's device whatever its status,
	 * and null when there is none.
	 */
	@Test
	public void lastBackupOnlyIsTheDevicesLatestBackup() {
		assertNull(dao.getLastBackupOnly(1, "u1", "d1"));
		batch("d1", "ONEDRIVE", "BACKUP", "COMPLETED", 100);
		BackupBatch last = batch("d1", "ONEDRIVE", "BACKUP", "STARTED", 200);
		// Newer than the expected batch but skipped, the first because it is a RESTORE job and the
		// second because it belongs to another device.
		batch("d1", "ONEDRIVE", "RESTORE", "STARTED", 300);
		batch("d2", "ONEDRIVE", "BACKUP", "QUEUED", 400);
		BackupBatch found = dao.getLastBackupOnly(1, "u1", "d1");
		assertEquals(last.getId(), found.getId());
		assertEquals("STARTED", found.getStatus());
	}

	/**
	 * getQueuedBatch returns the latest entry for a device, policy and status, and
	 * deleteAndCreateBatch swaps the device's entries under a policy for one new entry.
	 */
	@Test
	public void queuedBatchIsReplacedByDeleteAndCreate() {
		queued("d1", 100);
		ODBBackupBatch latest = queued("d1", 200);
		queued("d2", 300);
		// Both d1 entries match, and the one with start 200 wins over the one with 100.
		ODBBackupBatch found = dao.getQueuedBatch("d1", "p1", "QUEUED");
		assertEquals(latest.getId(), found.getId());
		assertEquals("p1", found.getPolicyName());
		assertEquals(200, found.getBatchStartTimestamp());
		assertNull(dao.getQueuedBatch("d1", "p2", "QUEUED"));
		assertNull(dao.getQueuedBatch("d1", "p1", "STARTED"));
		// the queue entry takes the id of the device's BackupBatch
		ODBBackupBatch replacement = new ODBBackupBatch();
		replacement.setId(new ObjectId());
		replacement.setDeviceUUID("d1");
		replacement.setStatus("QUEUED");
		// The replacement carries no policy name, yet it is found under p1 afterwards, so the call
		// must set the policy on it.
		dao.deleteAndCreateBatch("d1", "p1", replacement);
		assertEquals(replacement.getId(), dao.getQueuedBatch("d1", "p1", "QUEUED").getId());
		// Three entries before the call: both d1 entries go, the replacement is added and d2
		// stays, which leaves 3 - 2 + 1 = 2.
		assertEquals(2, mongoTemplate.findAll(ODBBackupBatch.class).size());
	}

	/**
	 * Builds an unsaved event hub action with status CREATED and odStatus STARTED for the given
	 * device.
	 */
	private EventHub eventHub(String device, String action) {
		EventHub eventHub = new EventHub();
		eventHub.setAction(action);
		eventHub.setActionStatus("CREATED");
		eventHub.setActionToDeviceUUID(device);
		eventHub.setOdStatus(EventHub.ODSTATUS.STARTED.toString());
		return eventHub;
	}

	/**
	 * Saves three actions, then lists, marks and deletes them through the DAO, checking that each
	 * step touches only its target.
	 */
	@Test
	public void eventHubIsSavedListedProcessedAndDeleted() {
		Device device = new Device();
		device.setDeviceUUID("d1");
		device.setDeviceType("ONEDRIVE");
		mongoTemplate.insert(device);
		ObjectId id = dao.saveEventHubAction(1, eventHub("d1", "START_BACKUP"));
		ObjectId other = dao.saveEventHubAction(1, eventHub("d2", "START_BACKUP"));
		dao.saveEventHubAction(1, eventHub("d1", "FULL_BACKUP"));
		EventHub saved = mongoTemplate.findById(id, EventHub.class);
		assertTrue(saved.getTimestamp() > 0);
		// Two START_BACKUP actions are counted and the FULL_BACKUP one is left out.
		assertEquals(2, dao.getStartBackupEventHubList(1).size());
		// Only d1 has a Device document of type ONEDRIVE, so the d2 action drops out and 1
		// remains.
		List<EventHub> ofType = dao.getStartBackupEventHubList(1, "ONEDRIVE");
		assertEquals(1, ofType.size());
		assertEquals(id, ofType.get(0).getId());
		// Marks only the given id as PROCESSED; the d2 action keeps STARTED.
		dao.updateEventHubOdStatus(1, id);
		assertEquals("PROCESSED", mongoTemplate.findById(id, EventHub.class).getOdStatus());
		assertEquals("STARTED", mongoTemplate.findById(other, EventHub.class).getOdStatus());
		dao.deleteEventHub(1, id);
		assertNull(mongoTemplate.findById(id, EventHub.class));
		assertNotNull(mongoTemplate.findById(other, EventHub.class));
	}

	/**
	 * Delta links are keyed by folder path and user together, and a second update for the same
	 * pair overwrites the first.
	 */
	@Test
	public void deltaLinkIsKeptPerPathAndUser() {
		assertNull(dao.getDeltaLinkForPathAndUser("Inbox", "u1"));
		dao.updateDeltaForPathAndUser("Inbox", "u1", "a");
		dao.updateDeltaForPathAndUser("Inbox", "u2", "b");
		dao.updateDeltaForPathAndUser("calendar", "u1", "c");
		dao.updateDeltaForPathAndUser("Inbox", "u1", "a2");
		assertEquals("a2", dao.getDeltaLinkForPathAndUser("Inbox", "u1"));
		assertEquals("b", dao.getDeltaLinkForPathAndUser("Inbox", "u2"));
		assertEquals("c", dao.getDeltaLinkForPathAndUser("calendar", "u1"));
		// u1 has Inbox and calendar; the overwrite to a2 replaced the entry rather than adding a
		// third.
		assertEquals(2, dao.getAllDeltaLinkUser("u1").size());
	}

	private OfficeBackupPolicy policy(String name, long modified) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(name);
		policy.setPolicyType("ONEDRIVE");
		policy.setLastModifiedTimestamp(modified);
		return policy;
	}

	/**
	 * saveOfficeBackupPolicy writes to a local copy kept apart from the collection that
	 * getAllOfficeBackupPolicies reads.
	 */
	@Test
	public void localPolicyCopyIsApartFromThePolicies() {
		OfficeBackupPolicy policy = mongoTemplate.insert(policy("p1", 1));
		// p1 exists among the policies, but the local copy is empty until a save.
		assertNull(dao.getOfficeBackupPolicyFromLocal(1, "p1"));
		dao.saveOfficeBackupPolicy(1, policy);
		policy.setLastModifiedTimestamp(2);
		dao.saveOfficeBackupPolicy(1, policy);
		dao.saveOfficeBackupPolicy(1, policy("p2", 5));
		// The second save of p1 replaced the local copy, so it reads 2, while the stored policy
		// below still reads 1 and p2 is absent from that list.
		assertEquals(2, dao.getOfficeBackupPolicyFromLocal(1, "p1").getLastModifiedTimestamp());
		assertEquals(5, dao.getOfficeBackupPolicyFromLocal(1, "p2").getLastModifiedTimestamp());
		List<OfficeBackupPolicy> policies = dao.getAllOfficeBackupPolicies(1, "ONEDRIVE");
		assertEquals(1, policies.size());
		assertEquals(1, policies.get(0).getLastModifiedTimestamp());
	}
}
