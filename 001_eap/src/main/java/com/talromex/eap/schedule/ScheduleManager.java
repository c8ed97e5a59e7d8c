/*
 * Declares the Quartz scheduling operations the platform uses: overloads that register a job class
 * on a cron or fixed-interval trigger and return its JobKey, then deletion, pause, resume,
 * parameter and schedule changes addressed by that key or by name and group, with start and stop
 * for the scheduler itself.
 */
package com.talromex.eap.schedule;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;

/**
 * 调度管理器：添加、删除、暂停、恢复定时任务。
 * Each job has one trigger with the same name and group; the overloads without a name use the
 * job class's simple name in group "default".
 */
public interface ScheduleManager {

	/**
	 * expression is a Quartz cron expression; keep the returned JobKey to address the job later.
	 */
	JobKey addCronTrigger(Class<? extends Job> jobClass, String expression)
			throws SchedulerException;

	/**
	 * JobParam entries are stored in the job's data for the job to read when it runs.
	 */
	JobKey addCronTrigger(Class<? extends Job> jobClass, String expression,
			Map<String, Object> JobParam) throws SchedulerException;

	JobKey addCronTrigger(Class<? extends Job> jobClass, String expression, String name,
			String groupName, Map<String, Object> JobParam) throws SchedulerException;

	/**
	 * Takes the job and trigger keys ready-made instead of building them from a name and group.
	 */
	JobKey addCronTrigger(Class<? extends Job> jobClass, JobKey jobKey, TriggerKey triggerKey,
			String expression, Map<String, Object> JobParam) throws SchedulerException;

	/**
	 * Repeats every intervalInMilliseconds starting at startTime.
	 */
	JobKey addSimpleTrigger(Class<? extends Job> jobClass, Date startTime,
			long intervalInMilliseconds) throws SchedulerException;

	JobKey addSimpleTrigger(Class<? extends Job> jobClass, Date startTime,
			long intervalInMilliseconds, Map<String, Object> JobParam) throws SchedulerException;

	/**
	 * endTime bounds how long the trigger keeps repeating.
	 */
	JobKey addSimpleTrigger(Class<? extends Job> jobClass, Date startTime, Date endTime,
			long intervalInMilliseconds, Map<String, Object> JobParam) throws SchedulerException;

	JobKey addSimpleTrigger(Class<? extends Job> jobClass, String name, String groupName,
			Date startTime, Date endTime, long intervalInMilliseconds,
			Map<String, Object> JobParam) throws SchedulerException;

	JobKey addSimpleTrigger(Class<? extends Job> jobClass, JobKey jobKey, TriggerKey triggerKey,
			Date startTime, Date endTime, long intervalInMilliseconds,
			Map<String, Object> JobParam) throws SchedulerException;

	/**
	 * Returns false when the job does not exist.
	 */
	boolean delJob(JobKey jobKey) throws SchedulerException;

	boolean delJob(Class<? extends Job> jobClass) throws SchedulerException;

	boolean delJob(String name, String groupName) throws SchedulerException;

	/**
	 * Pausing keeps the job and its trigger scheduled; resumeJob lets it fire again.
	 */
	void pauseJob(String name, String groupName) throws SchedulerException;

	void pauseJob(JobKey jobKey) throws SchedulerException;

	void resumeJob(String name, String groupName) throws SchedulerException;

	void resumeJob(JobKey jobKey) throws SchedulerException;

	void start() throws SchedulerException;

	void stop() throws SchedulerException;

	List<JobKey> allJobKeys();

	List<TriggerKey> allTriggerKeys();

	boolean checkExist(JobKey jobKey) throws SchedulerException;

	/**
	 * Adds the entries to the job's data; returns false when the job does not exist.
	 */
	boolean modifyJobParam(JobKey jobKey, Map<String, Object> JobParam) throws SchedulerException;

	/**
	 * Gives the job's cron trigger the new cron expression in place of its old one.
	 */
	void modifyCronTriggerExcuteTime(JobKey jobKey, String cronExpression)
			throws SchedulerException;
}
