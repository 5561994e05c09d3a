/*
 * Checks RetryService against an emptied database: stored retry policies per cloud and name with
 * built-in defaults, and the Failsafe RetryPolicy built from a stored row for each backoff type.
 * It also runs executeWithRetry on a supplier that fails a set number of times and checks the
 * two-way lookup between user names and OneDrive folder names.
 */
package com.pg.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

import com.parablu.pcbd.domain.OdbIdLookup;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.pg.TestContext;
import com.pg.service.RetryService;

import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.function.CheckedSupplier;

public class RetryServiceImplTest {

	/**
	 * The bean is fetched by its raw class, so the cast to RetryService<String> is unchecked;
	 * every call here uses String results.
	 */
	@SuppressWarnings("unchecked")
	private final RetryService<String> retryService = TestContext.bean(RetryService.class);

	@Before
	public void setUp() {
		TestContext.cleanDatabase();
	}

	/**
	 * Builds an unsaved row with all times in seconds; the cloud id is left unset and is filled in
	 * by saveRetryPolicy, as storedPolicyOrTheDefaults checks.
	 */
	static RetryPolicyTable policy(String name, String backoffType, int delay, int maxDuration, int maxRetries) {
		RetryPolicyTable policy = new RetryPolicyTable();
		policy.setPolicyName(name);
		policy.setBackoffType(backoffType);
		policy.setDelayInSecs(delay);
		policy.setMaxDurationInSecs(maxDuration);
		policy.setMaxRetries(maxRetries);
		return policy;
	}

	@Test
	public void storedPolicyOrTheDefaults() {
		// Nothing stored yet: the service answers with FIXED, a 5-second delay, a 300-second cap
		// and 5 retries.
		RetryPolicyTable defaults = retryService.getRetryPolicyTable(1, "GRAPHCALLS");
		assertEquals("FIXED", defaults.getBackoffType());
		assertEquals(5, defaults.getDelayInSecs());
		assertEquals(300, defaults.getMaxDurationInSecs());
		assertEquals(5, defaults.getMaxRetries());

		retryService.saveRetryPolicy(1, policy("GRAPHCALLS", "NONE", 0, 60, 2));
		// A second save under the same cloud and name replaces the first: one document stays, and
		// it has 3 retries.
		retryService.saveRetryPolicy(1, policy("GRAPHCALLS", "NONE", 0, 60, 3));
		RetryPolicyTable stored = retryService.getRetryPolicyTable(1, "GRAPHCALLS");
		assertEquals("NONE", stored.getBackoffType());
		assertEquals(3, stored.getMaxRetries());
		assertEquals(1, stored.getCloudId());
		assertEquals(1, TestContext.bean(MongoTemplate.class).count(new Query(), RetryPolicyTable.class));
		// another cloud has no stored policy
		assertEquals("FIXED", retryService.getRetryPolicyTable(2, "GRAPHCALLS").getBackoffType());
	}

	@Test
	public void eachBackoffTypeBuildsItsPolicy() {
		// NONE drops the 9-second delay and, given 0 for the duration, leaves the max duration
		// unset, carrying only the retry count.
		RetryPolicy<String> none = retryService.valueOf(policy("P", "NONE", 9, 0, 4));
		assertEquals(Duration.ZERO, none.getDelay());
		assertEquals(4, none.getMaxRetries());
		assertNull(none.getMaxDuration());

		// An unknown name P falls back to the FIXED defaults, so this converts a 5-second delay, a
		// 300-second cap and 5 retries.
		RetryPolicy<String> fixed = retryService.valueOf(retryService.getRetryPolicyTable(1, "P"));
		assertEquals(Duration.ofSeconds(5), fixed.getDelay());
		assertEquals(Duration.ofSeconds(300), fixed.getMaxDuration());
		assertEquals(5, fixed.getMaxRetries());

		// RANDOM takes its bounds from the random min and max fields, here 1 to 4 seconds, not
		// from delayInSecs.
		RetryPolicyTable random = policy("P", "RANDOM", 0, 0, 3);
		random.setRandomMinValInSecs(1);
		random.setRandomMaxValInSecs(4);
		RetryPolicy<String> randomPolicy = retryService.valueOf(random);
		assertEquals(Duration.ofSeconds(1), randomPolicy.getDelayMin());
		assertEquals(Duration.ofSeconds(4), randomPolicy.getDelayMax());
		assertEquals(3, randomPolicy.getMaxRetries());

		RetryPolicyTable exponential = policy("P", "EXPONENTIAL", 2, 100, 6);
		exponential.setExponentialMaxSleepInSecs(30);
		exponential.setExponentialFactor(3);
		// EXPONENTIAL starts at the 2-second delay and multiplies it by 3 on each retry up to the
		// 30-second ceiling: 2, 6, 18, then 30.
		RetryPolicy<String> backoff = retryService.valueOf(exponential);
		assertEquals(Duration.ofSeconds(2), backoff.getDelay());
		assertEquals(Duration.ofSeconds(30), backoff.getMaxDelay());
		assertEquals(3.0, backoff.getDelayFactor(), 0);
		assertEquals(6, backoff.getMaxRetries());

		// A type not handled above, LINEAR here, still keeps its 2-second delay.
		RetryPolicy<String> other = retryService.valueOf(policy("P", "LINEAR", 2, 0, 3));
		assertEquals(Duration.ofSeconds(2), other.getDelay());
	}

	@Test
	public void executeWithRetryRetriesAFailingSupplier() throws Exception {
		// Two retries allow three attempts in all, just what failsTwice needs to succeed.
		retryService.saveRetryPolicy(1, policy("GRAPHCALLS", "NONE", 0, 0, 2));
		RetryPolicy<String> policy = retryService.valueOf(retryService.getRetryPolicyTable(1, "GRAPHCALLS"));
		AtomicInteger calls = new AtomicInteger();
		CheckedSupplier<String> failsTwice = () -> {
			// Counts every attempt until reset; attempts 1 and 2 throw, and the third returns ok.
			if (calls.incrementAndGet() < 3) {
				throw new IllegalStateException("busy");
			}
			return "ok";
		};
		assertEquals("ok", retryService.executeWithRetry(failsTwice, policy));
		assertEquals(3, calls.get());
		// one retry only: the second failure is the answer
		calls.set(0);
		// One retry means two attempts, both failing; the supplier's own IllegalStateException
		// comes out, not a wrapper around it.
		try {
			retryService.executeWithRetry(failsTwice, retryService.valueOf(policy("P", "NONE", 0, 0, 1)));
			fail();
		} catch (IllegalStateException e) {
			assertEquals(2, calls.get());
		}
	}

	@Test
	public void odbIdLookups() {
		OdbIdLookup lookup = new OdbIdLookup();
		lookup.setUserName("alice@contoso.example");
		lookup.setFolderName("alice_contoso_example");
		// Rows are read both ways: by user name as a list, empty for an unknown user, and by
		// folder name as the user name, null for an unknown folder.
		retryService.saveOdbIdsForLookup(1, lookup);
		assertEquals("alice_contoso_example", retryService.getOdbIdsForLookup(1, "alice@contoso.example").get(0).getFolderName());
		assertEquals(0, retryService.getOdbIdsForLookup(1, "bob@contoso.example").size());
		assertEquals("alice@contoso.example", retryService.getuserNameFromOdbFolderName(1, "alice_contoso_example"));
		assertNull(retryService.getuserNameFromOdbFolderName(1, "nobody"));
	}
}
