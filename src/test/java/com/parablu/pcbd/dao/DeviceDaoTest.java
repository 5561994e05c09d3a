/*
 * Checks that DeviceDao keeps a user's included and excluded folders on a device apart. It stores
 * UserDefinedFolders directly through MongoTemplate and reads them back through the DAO.
 */
package com.parablu.pcbd.dao;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.TestContext;

public class DeviceDaoTest {

	/**
	 * Inserts one UserDefinedFolders document; the excluded flag decides which of the DAO's two
	 * lists it lands in.
	 */
	private static void folder(MongoTemplate mongoTemplate, String device, String user, String path,
			boolean excluded) {
		UserDefinedFolders folder = new UserDefinedFolders();
		folder.setDeviceUUID(device);
		folder.setUserName(user);
		folder.setFolderPath(path);
		folder.setExcluded(excluded);
		mongoTemplate.insert(folder);
	}

	@Test
	public void userDefinedInclusionAndExclusionFoldersAreKeptApart() {
		MongoTemplate mongoTemplate = TestContext.cleanDatabase();
		DeviceDao dao = TestContext.bean(DeviceDao.class);
		folder(mongoTemplate, "d1", "u1", "/in", false);
		folder(mongoTemplate, "d1", "u1", "/out", true);
		// Decoys that match on only one of user or device; a query that dropped either filter
		// would return two entries instead of one.
		folder(mongoTemplate, "d2", "u1", "/other", false);
		folder(mongoTemplate, "d1", "u2", "/other", true);
		List<UserDefinedFolders> included = dao.getAllUserDefinedInclusionFolders(1, "d1", "u1");
		List<UserDefinedFolders> excluded = dao.getAllUserDefinedExclusionFolders(1, "d1", "u1");
		assertEquals(1, included.size());
		assertEquals("/in", included.get(0).getFolderPath());
		assertEquals(1, excluded.size());
		assertEquals("/out", excluded.get(0).getFolderPath());
	}
}
