/*
 * Checks the Spring context's Quartz setup: exactly the six named job classes are scheduled. Each
 * job carries the context's MSService bean in its data map and has one trigger.
 */
package com.pg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;

import com.pg.TestContext;
import com.pg.service.MSService;

public class ContextTest {

	@Test
	public void theSixJobsAreScheduledWithMsService() throws Exception {
		Scheduler scheduler = TestContext.bean(Scheduler.class);
		MSService msService = TestContext.bean(MSService.class);
		Set<String> jobClasses = new TreeSet<>();
		// For every job key, the msService in the data map must be the same instance as the bean,
		// not an equal copy, and the job must have exactly one trigger.
		for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyGroup())) {
			jobClasses.add(scheduler.getJobDetail(key).getJobClass().getSimpleName());
			assertSame(msService, scheduler.getJobDetail(key).getJobDataMap().get("msService"));
			assertEquals(1, scheduler.getTriggersOfJob(key).size());
		}
		// Compared as a sorted set of simple names, so order does not matter and two jobs of one
		// class would collapse into one name.
		assertEquals(new TreeSet<>(Arrays.asList("MailAutoCrawlJob", "MailAutoScheduleJob", "ODBAutoCrawlJob",
				"ODBAutoScheduleJob", "SPAutoScheduleJob", "SharePointCrawlJob")), jobClasses);
	}
}
