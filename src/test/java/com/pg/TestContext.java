package com.pg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.parablu.pcbd.dao.RetryPolicyDao;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import stubs.M365Stub;

// the program's own context, once per test run, over an in-process MongoDB stand-in
public final class TestContext {

	/**
	 * Built once per run and shared by every test class. Tests isolate themselves by emptying the
	 * database, not by getting a new context.
	 */
	private static ClassPathXmlApplicationContext context;

	private static M365Stub m365;

	private TestContext() {
	}

	/**
	 * Synchronized so two test threads can't each start a server and a context.
	 */
	public static synchronized ClassPathXmlApplicationContext get() {
		if (context == null) {
			// bind() with no address takes a free local port, so the URI is built from the address
			// it returns.
			InetSocketAddress mongo = new MongoServer(new MemoryBackend()).bind();
			System.setProperty("mongo.uri", "mongodb://localhost:" + mongo.getPort());
			// the tests call the jobs' work themselves; the triggers stay out of the way
			System.setProperty("job.start.delay", "3600000");
			// Runs before the context is built, because the stub's URLs and credentials must
			// already be in the system properties when the context reads them.
			startM365Stub();
			context = new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return context;
	}

	// the Microsoft 365 stand-in; the settings point at it before Graph is first created
	private static void startM365Stub() {
		try {
			M365Stub stub = m365 = M365Stub.start(0, "stubs/tenant.json");
			// The tenant file supplies the tenant id, client id and secret copied below.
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
		// get() runs first, so the stub exists before it is returned.
		return m365;
	}

	public static <T> T bean(Class<T> type) {
		return get().getBean(type);
	}

	// an empty database for each test
	public static MongoTemplate cleanDatabase() {
		MongoTemplate mongoTemplate = bean(MongoTemplate.class);
		// Drops the whole database, including anything the context stored when it started, so a
		// test that needs seeded data runs the seed itself.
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
		// Called right after the save, so the factory rebuilds from the one-retry policy and drops
		// the one it held before.
		bean(RetryPolicyFactory.class).getFailSafePolicy();
		Cloud cloud = new Cloud();
		// Cloud 1 is the id the tests pass to the DAO calls.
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

	// msService as the jobs get it, counting the calls of one method, which fails with the given error if one is given
	public static MSService watched(String method, AtomicInteger calls, RuntimeException failure) {
		MSService msService = bean(MSService.class);
		return (MSService) Proxy.newProxyInstance(MSService.class.getClassLoader(), new Class<?>[] { MSService.class },
				(proxy, called, args) -> {
					// Counts before failing, so a failed call is still counted and never reaches
					// the real service.
					if (called.getName().equals(method)) {
						calls.incrementAndGet();
						if (failure != null) {
							throw failure;
						}
					}
					try {
						return called.invoke(msService, args);
					} catch (InvocationTargetException e) {
						// Unwraps the reflection wrapper, so callers see the service's own
						// exception.
						throw e.getCause();
					}
				});
	}

	// a job's own step, called as the job's run calls it after the licence check
	public static void invoke(Object job, String step, Object... args) throws Throwable {
		// Takes the first declared method of that name. getDeclaredMethods has no set order, so a
		// step name should not be overloaded.
		for (Method method : job.getClass().getDeclaredMethods()) {
			if (method.getName().equals(step)) {
				// Steps may be private.
				method.setAccessible(true);
				try {
					method.invoke(job, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				return;
			}
		}
		throw new NoSuchMethodException(step);
	}

	// what a crawl job's run does after its licence check: start its timer over the pool of its workers
	public interface CrawlStart {
		void start(MSService msService, ExecutorService executor, CompletionService<String> pool);
	}

	// starts a crawl job's timer and hands it one finished task, in whose place it starts a worker, which takes the
	// queued batch; returns how many times the workers asked for a batch, counted a few seconds after the second
	public static int batchRequests(CrawlStart crawl) throws InterruptedException {
		AtomicInteger requests = new AtomicInteger();
		ExecutorService executor = Executors.newFixedThreadPool(3);
		CompletionService<String> pool = new ExecutorCompletionService<>(executor);
		crawl.start(watched("getIncompleteBatch", requests, null), executor, pool);
		// An empty task with an empty result; only its completion matters.
		pool.submit(() -> { }, "");
		// Waits at most 600 × 100 ms = 60 s for the second request.
		for (int i = 0; i < 600 && requests.get() < 2; i++) {
			Thread.sleep(100);
		}
		// Then waits 2.5 s more, so requests beyond two are counted too.
		Thread.sleep(2500);
		// Interrupts the workers so they don't outlive the test.
		executor.shutdownNow();
		return requests.get();
	}
}
