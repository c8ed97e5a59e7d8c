/*
 * Tests EAP.schedule with ParamJob, which adds "jobName:p" to the shared runs queue each time it
 * fires, so a test waits for a run with nextRun and sees which parameter it used. Methods run in
 * name order: a_ starts the scheduler, b_ and c_ rely on it, and c_ stops it. quiet lets runs
 * fired before a change pass and then clears the queue.
 */
package com.talromex.eap.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talromex.eap.EAP;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;

/** EAP.schedule with jobs that report the parameter they ran with. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuartzScheduleManagerTest {
	static final BlockingQueue<String> runs = new LinkedBlockingQueue<String>();

	public static class ParamJob implements Job {
		@Override
		public void execute(JobExecutionContext context) {
			// getMergedJobDataMap lays the trigger's data over the job's, so p is found whichever
			// map the schedule stored it in.
			runs.add(context.getJobDetail().getKey().getName() + ":" + context.getMergedJobDataMap().getString("p"));
		}
	}

	static Map<String, Object> param(String value) {
		return Collections.<String, Object>singletonMap("p", value);
	}

	static String nextRun() throws InterruptedException {
		// Waits at most five seconds; null means no run came in that time.
		return runs.poll(5, TimeUnit.SECONDS);
	}

	static void quiet() throws InterruptedException {
		Thread.sleep(1200);
		runs.clear();
	}

	@Test
	public void a_cronJobWithParametersChangedAndDeleted() throws Exception {
		EAP.schedule.start();
		// Quartz cron has a seconds field, so this expression fires every second.
		JobKey key = EAP.schedule.addCronTrigger(ParamJob.class, "* * * * * ?", "cron", "g", param("1"));
		assertEquals("cron:1", nextRun());
		assertTrue(EAP.schedule.modifyJobParam(key, param("2")));
		quiet();
		assertEquals("cron:2", nextRun());
		// Reschedules to a single far-future instant, so no run should follow.
		EAP.schedule.modifyCronTriggerExcuteTime(key, "0 0 0 1 1 ? 2099");
		quiet();
		assertNull(runs.poll(1500, TimeUnit.MILLISECONDS));
		assertTrue(EAP.schedule.checkExist(key));
		assertTrue(EAP.schedule.delJob(key));
		assertFalse(EAP.schedule.checkExist(key));
		// Deleting or changing a job that no longer exists answers false rather than throwing.
		assertFalse(EAP.schedule.delJob(key));
		assertFalse(EAP.schedule.modifyJobParam(key, param("3")));
	}

	@Test
	public void b_badCronAddsNothing() throws Exception {
		try {
			EAP.schedule.addCronTrigger(ParamJob.class, "every minute", "bad", "g", param("x"));
			fail();
		} catch (RuntimeException expected) {
		}
		assertFalse(EAP.schedule.checkExist(JobKey.jobKey("bad", "g")));
	}

	@Test
	public void c_intervalJobPausedResumedAndStopped() throws Exception {
		JobKey key = EAP.schedule.addSimpleTrigger(ParamJob.class, "every", "g", new Date(), null, 200, param("i"));
		assertEquals("every:i", nextRun());
		// Pausing here takes the name and group strings, while resuming takes the JobKey.
		EAP.schedule.pauseJob("every", "g");
		quiet();
		assertNull(runs.poll(600, TimeUnit.MILLISECONDS));
		EAP.schedule.resumeJob(key);
		assertEquals("every:i", nextRun());
		// After stop the queue is cleared in case a run landed just before, and then no further
		// run may arrive.
		EAP.schedule.stop();
		runs.clear();
		assertNull(runs.poll(600, TimeUnit.MILLISECONDS));
	}
}
