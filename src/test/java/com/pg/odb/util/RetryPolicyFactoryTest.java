/*
 * Tests RetryPolicyFactory, which builds a Failsafe retry policy from the GRAPHCALLS row of the
 * retry policy table and runs calls through it. The context's seed inserts that row only when it
 * is missing, and the factory falls back to the same defaults without it. A policy is rebuilt only
 * by getFailSafePolicy, so tests that store a row call it before executeWithRetry. Retries follow
 * both thrown exceptions and a "429" result, and a last test holds one thread inside a build while
 * another thread uses the factory.
 */
package com.pg.odb.util;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.MethodInvoker;

import com.parablu.pcbd.dao.RetryPolicyDao;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.pg.TestContext;

import net.jodah.failsafe.RetryPolicy;

public class RetryPolicyFactoryTest {

	/**
	 * Taken from the shared context, which TestContext starts on first use; every test therefore
	 * shares this one factory and its last built policy.
	 */
	private final RetryPolicyFactory factory = TestContext.bean(RetryPolicyFactory.class);
	private MongoTemplate mongoTemplate;

	@Before
	public void setUp() {
		mongoTemplate = TestContext.cleanDatabase();
	}

	// the seed of the context, as a start runs it
	private void seed() throws Exception {
		// Runs the seeding bean the context defines, the same call a start performs.
		TestContext.get().getBean("graphCallsRetryPolicy", MethodInvoker.class).invoke();
	}

	/**
	 * Stores a GRAPHCALLS row for cloud 1 with no backoff and the given retry limit.
	 */
	private void store(int maxRetries) {
		RetryPolicyTable policy = new RetryPolicyTable();
		policy.setPolicyName("GRAPHCALLS");
		policy.setBackoffType("NONE");
		policy.setMaxRetries(maxRetries);
		TestContext.bean(RetryPolicyDao.class).saveRetryPolicy(1, policy);
	}

	/**
	 * Seeding twice still leaves one row, and the built policy has a 5 second delay, a 300 second
	 * limit and 5 retries.
	 */
	@Test
	public void aFreshDatabaseGetsTheGraphCallsPolicyOnce() throws Exception {
		seed();
		seed();
		assertEquals(1, mongoTemplate.count(new Query(), RetryPolicyTable.class));
		RetryPolicy<Object> policy = factory.getFailSafePolicy();
		assertEquals(Duration.ofSeconds(5), policy.getDelay());
		assertEquals(Duration.ofSeconds(300), policy.getMaxDuration());
		assertEquals(5, policy.getMaxRetries());
	}

	/**
	 * With an empty table the factory still builds a policy with the same 5 second, 300 second and
	 * 5 retry values.
	 */
	@Test
	public void withoutAStoredPolicyTheDefaultsApply() {
		RetryPolicy<Object> policy = factory.getFailSafePolicy();
		assertEquals(Duration.ofSeconds(5), policy.getDelay());
		assertEquals(Duration.ofSeconds(300), policy.getMaxDuration());
		assertEquals(5, policy.getMaxRetries());
	}

	/**
	 * The seed finds the stored row and leaves it, so the limit stays 2 rather than the default 5.
	 */
	@Test
	public void theSeedKeepsAStoredPolicy() throws Exception {
		store(2);
		seed();
		assertEquals(1, mongoTemplate.count(new Query(), RetryPolicyTable.class));
		assertEquals(2, factory.getFailSafePolicy().getMaxRetries());
	}

	@Test
	public void retriesOnAnExceptionAndOnA429() throws Exception {
		store(2);
		// Rebuilds the policy so the stored limit of 2 applies; without this the factory would
		// keep a policy built by an earlier test.
		factory.getFailSafePolicy();
		AtomicInteger calls = new AtomicInteger();
		// Trace: calls 1 and 2 throw, both are retried, and call 3 returns ok, which makes 3
		// calls.
		assertEquals("ok", factory.executeWithRetry(() -> {
			if (calls.incrementAndGet() < 3) {
				throw new IllegalStateException("busy");
			}
			return "ok";
		}));
		assertEquals(3, calls.get());
		calls.set(0);
		// A returned "429" is retried like an exception: two 429 answers, then ok on the third
		// call.
		assertEquals("ok", factory.executeWithRetry(() -> calls.incrementAndGet() < 3 ? "429" : "ok"));
		assertEquals(3, calls.get());
		// retries used up: the last answer stands
		calls.set(0);
		// The limit of 2 allows 3 calls in all, all of them 429, so the 429 is returned instead of
		// an exception being thrown.
		assertEquals("429", factory.executeWithRetry(() -> calls.incrementAndGet() < 4 ? "429" : "ok"));
		assertEquals(3, calls.get());
	}

	/**
	 * One thread is parked in the middle of building a policy while the test thread runs
	 * executeWithRetry, which must still retry through two 429 answers to reach ok.
	 */
	@Test
	public void anotherThreadNeverRetriesWithAPolicyStillBeingBuilt() throws Exception {
		CountDownLatch building = new CountDownLatch(1);
		CountDownLatch used = new CountDownLatch(1);
		AtomicBoolean first = new AtomicBoolean(true);
		// A separate factory with its own DAO, so the shared bean and the database stay out of
		// this test.
		RetryPolicyFactory shared = new RetryPolicyFactory();
		shared.setRetryPolicyDao(new RetryPolicyDao() {
			@Override
			public RetryPolicyTable getRetryPolicy(int cloudId, String operation) {
				// the first build stops after its delay, before its limits and handlers
				RetryPolicyTable policy = new RetryPolicyTable() {
					@Override
					public int getMaxDurationInSecs() {
						// Only the first read blocks: it signals that the build has started, then
						// waits up to 10 seconds for the other thread to finish its call.
						if (first.getAndSet(false)) {
							building.countDown();
							try {
								used.await(10, TimeUnit.SECONDS);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
						}
						// A zero maximum duration; the test relies only on where the build is
						// held, not on this value.
						return 0;
					}
				};
				policy.setBackoffType("NONE");
				policy.setMaxRetries(5);
				return policy;
			}
		});
		// Builds in the background and reaches the blocking read; building.await() keeps the test
		// thread from going on before that point.
		Thread builder = new Thread(shared::getFailSafePolicy);
		builder.start();
		building.await();
		AtomicInteger calls = new AtomicInteger();
		try {
			assertEquals("ok", shared.executeWithRetry(() -> calls.incrementAndGet() < 3 ? "429" : "ok"));
		} finally {
			// Releases the parked build even when the assertion fails, so join() does not hang.
			used.countDown();
			builder.join();
		}
	}
}
