package com.pg;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.json.JSONObject;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.parablu.pcbd.dao.RetryPolicyDao;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.pg.odb.util.RetryPolicyFactory;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import stubs.M365Stub;

// the program's own context, once per test run, over an in-process MongoDB stand-in
public final class TestContext {

	private static ClassPathXmlApplicationContext context;

	private static M365Stub m365;

	private TestContext() {
	}

	public static synchronized ClassPathXmlApplicationContext get() {
		if (context == null) {
			InetSocketAddress mongo = new MongoServer(new MemoryBackend()).bind();
			System.setProperty("mongo.uri", "mongodb://localhost:" + mongo.getPort());
			// the tests call the jobs' work themselves; the triggers stay out of the way
			System.setProperty("job.start.delay", "3600000");
			startM365Stub();
			context = new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return context;
	}

	// the Microsoft 365 stand-in; the settings point at it before Graph is first created
	private static void startM365Stub() {
		try {
			M365Stub stub = m365 = M365Stub.start(0, "stubs/tenant.json");
			JSONObject app = stub.getTenant().getJSONObject("app");
			System.setProperty("graph.service.root", stub.getUrl());
			System.setProperty("login.authority", stub.getUrl() + "/");
			System.setProperty("ews.url", stub.getUrl() + "/EWS/Exchange.asmx");
			System.setProperty("graph.tenant.id", app.getString("tenantId"));
			System.setProperty("graph.client.id", app.getString("clientId"));
			System.setProperty("graph.client.secret", app.getString("clientSecret"));
		} catch (Exception e) {
			throw new IllegalStateException("the Microsoft 365 stand-in did not start", e);
		}
	}

	// the running Microsoft 365 stand-in, whose tenant a test may change
	public static M365Stub m365() {
		get();
		return m365;
	}

	public static <T> T bean(Class<T> type) {
		return get().getBean(type);
	}

	// an empty database for each test
	public static MongoTemplate cleanDatabase() {
		MongoTemplate mongoTemplate = bean(MongoTemplate.class);
		mongoTemplate.getDb().drop();
		return mongoTemplate;
	}

	// an empty database with a quick retry policy for the Graph calls (the factory keeps the policy it last built)
	// and cloud 1 with the given customisable details
	public static Cloud cleanDatabaseWithCloud(String... details) {
		MongoTemplate mongoTemplate = cleanDatabase();
		RetryPolicyTable retry = new RetryPolicyTable();
		retry.setPolicyName("GRAPHCALLS");
		retry.setBackoffType("NONE");
		retry.setMaxRetries(1);
		bean(RetryPolicyDao.class).saveRetryPolicy(1, retry);
		bean(RetryPolicyFactory.class).getFailSafePolicy();
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		cloud.setCloudName("contoso");
		cloud.setCloudCustomisableDetails(new ArrayList<>());
		for (String name : details) {
			CloudCustomisableDetails detail = new CloudCustomisableDetails();
			detail.setName(name);
			cloud.getCloudCustomisableDetails().add(detail);
		}
		mongoTemplate.insert(cloud);
		return cloud;
	}
}
