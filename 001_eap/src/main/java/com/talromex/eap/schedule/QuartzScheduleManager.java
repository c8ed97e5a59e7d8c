/*
 * Wraps one lazily created Quartz Scheduler to add cron or fixed-interval jobs, and to delete,
 * pause, resume or re-parameterise them. The short overloads take the job class's simple name as
 * the name and "default" as the group. They build a JobKey and a TriggerKey with that same name
 * and group and pass them to one full add method per trigger type. Each full add method starts the
 * scheduler if needed, rejects keys already registered, merges the parameters into the job's data
 * map, and schedules the job and trigger together. Scheduler calls go through getSchedule, which
 * creates the scheduler on first use and caches it in sched.
 */
package com.talromex.eap.schedule;

import com.talromex.eap.log.EapServerLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzScheduleManager implements ScheduleManager
{
    DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    /**
     * A StdSchedulerFactory built with no arguments, so getScheduler uses Quartz's default
     * configuration lookup.
     */
    private SchedulerFactory sf = new StdSchedulerFactory();
    
    /**
     * Stays null until the first getSchedule call. After that it keeps the same instance,
     * including after stop has shut it down.
     */
    private Scheduler sched = null;
    
    @Override
    public JobKey addCronTrigger(final Class<? extends Job> jobClass,
            final String expression) throws SchedulerException
    {
        // For a class such as com.example.ReportJob this gives "ReportJob" in group "default", so
        // adding the same class twice through these overloads fails the duplicate-key check.
        String name = jobClass.getSimpleName();
        String groupName = "default";
        return addCronTrigger(jobClass, expression, name, groupName,
                new HashMap<String, Object>());
    }
    
    @Override
    public JobKey addCronTrigger(final Class<? extends Job> jobClass,
            final String expression, final Map<String, Object> JobParam)
            throws SchedulerException
    {
        String name = jobClass.getSimpleName();
        String groupName = "default";
        return addCronTrigger(jobClass, expression, name, groupName, JobParam);
    }
    
    @Override
    public JobKey addCronTrigger(final Class<? extends Job> jobClass,
            final String expression, final String name, final String groupName,
            final Map<String, Object> JobParam) throws SchedulerException
    {
        // The job and its trigger share one name and group; modifyJobParam and
        // modifyCronTriggerExcuteTime depend on this to find the trigger from a JobKey.
        JobKey jobKey = getJobKey(name, groupName);
        TriggerKey triggerKey = getTriggerKey(name, groupName);
        return addCronTrigger(jobClass, jobKey, triggerKey, expression, JobParam);
    }
    
    @Override
    public JobKey addCronTrigger(final Class<? extends Job> jobClass,
            final JobKey jobKey, final TriggerKey triggerKey,
            final String expression, final Map<String, Object> JobParam)
            throws SchedulerException
    {
        // Adding a job starts the scheduler as a side effect if it is not already running.
        validateStarted();
        // Both duplicate checks throw before anything is built, so a rejected call schedules
        // nothing.
        validateJobKeyExists(jobKey);
        validateTriggerKeyExists(triggerKey);
        
        JobDetail jobDetail = JobBuilder.newJob(jobClass)
                .withIdentity(jobKey).build();
        jobDetail.getJobDataMap().putAll(JobParam);
        
        // cronSchedule parses the expression here, so a bad expression fails after the key checks
        // but before scheduleJob stores anything.
        CronTrigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(triggerKey)
                .withSchedule(CronScheduleBuilder.cronSchedule(expression))
                .build();
        
        // Job and trigger are stored in one scheduleJob call, so the job is registered together
        // with its trigger.
        getSchedule().scheduleJob(jobDetail, trigger);
        
        return jobKey;
    }
    
    @Override
    public boolean delJob(final JobKey jobKey) throws SchedulerException
    {
        // Checking first makes an unknown key return false. Otherwise the result comes from
        // deleteJob, which in Quartz also removes the job's triggers.
        boolean b = getSchedule().checkExists(jobKey);
        if (b)
        {
            b = getSchedule().deleteJob(jobKey);
        }
        return b;
    }
    
    @Override
    public boolean delJob(final Class<? extends Job> jobClass)
            throws SchedulerException
    {
        // Uses the same simple-name and "default" convention as the short add overloads, so it
        // removes what they created.
        String name = jobClass.getSimpleName();
        return delJob(name, "default");
    }
    
    @Override
    public boolean delJob(final String name, final String groupName)
            throws SchedulerException
    {
        return delJob(getJobKey(name, groupName));
    }
    
    @Override
    public void pauseJob(final String name, final String groupName)
            throws SchedulerException
    {
        pauseJob(getJobKey(name, groupName));
    }
    
    @Override
    public void pauseJob(final JobKey jobKey) throws SchedulerException
    {
        // In Quartz, pausing a job pauses all triggers attached to it; resumeJob reverses this.
        getSchedule().pauseJob(jobKey);
    }
    
    @Override
    public void resumeJob(final String name, final String groupName)
            throws SchedulerException
    {
        resumeJob(getJobKey(name, groupName));
    }
    
    @Override
    public void resumeJob(final JobKey jobKey) throws SchedulerException
    {
        getSchedule().resumeJob(jobKey);
    }
    
    @Override
    public void start() throws SchedulerException
    {
        boolean started = getSchedule().isStarted();
        if (!started)
        {
            getSchedule().start();
        }
        
    }
    
    @Override
    public void stop() throws SchedulerException
    {
        // Shuts down only if not already shut down; the one-second sleep runs on every call. An
        // interrupt during the sleep is printed and not rethrown.
        if (!getSchedule().isShutdown())
        {
            getSchedule().shutdown();
        }
        try
        {
            Thread.sleep(1000L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public List<JobKey> allJobKeys()
    {
        return null;
    }
    
    @Override
    public List<TriggerKey> allTriggerKeys()
    {
        return null;
    }
    
    /**
     * 判断job是否存在
     */
    @Override
    public boolean checkExist(final JobKey jobKey) throws SchedulerException
    {
        return getSchedule().checkExists(jobKey);
    }
    
    /**
     * Creates the scheduler on first use. If creation fails, it logs and returns null and leaves
     * sched null, so the next call tries again; callers use the result without a null check.
     */
    private Scheduler getSchedule()
    {
        if (sched == null)
        {
            try
            {
                sched = sf.getScheduler();
            }
            catch (SchedulerException e)
            {
                EapServerLog.errorLog.error("初始化quartz scheduler失败", e);
                return null;
            }
        }
        return sched;
    }
    
    private JobKey getJobKey(final String name, final String groupName)
            throws SchedulerException
    {
        return JobKey.jobKey(name, groupName);
    }
    
    private TriggerKey getTriggerKey(final String name, final String groupName)
            throws SchedulerException
    {
        return TriggerKey.triggerKey(name, groupName);
    }
    
    private void validateJobKeyExists(final JobKey jobKey)
            throws SchedulerException
    {
        // Throws when the key is already registered, with a message naming the clashing name and
        // group; returns quietly when the key is free.
        boolean exists = getSchedule().checkExists(jobKey);
        if (exists)
        {
            throw new SchedulerException(
                    new StringBuilder("相同名称 [").append(jobKey.getName())
                            .append("] 以及组名 [").append(jobKey.getGroup())
                            .append("] 的任务已存在，请更换后再试").toString());
        }
    }
    
    private void validateTriggerKeyExists(final TriggerKey triggerKey)
            throws SchedulerException
    {
        // Same rule as the job check, applied to the trigger key.
        boolean exists = getSchedule().checkExists(triggerKey);
        if (exists)
        {
            throw new SchedulerException(new StringBuilder("相同名称 [")
                    .append(triggerKey.getName()).append("] 以及组名 [")
                    .append(triggerKey.getGroup()).append("] 的任务已存在，请更换后再试")
                    .toString());
        }
    }
    
    @Override
    public JobKey addSimpleTrigger(final Class<? extends Job> jobClass,
            final Date startTime, final long intervalInMilliseconds)
            throws SchedulerException
    {
        // A null end time makes the trigger repeat with no end.
        return addSimpleTrigger(jobClass, startTime, null,
                intervalInMilliseconds, new HashMap<String, Object>());
    }
    
    @Override
    public JobKey addSimpleTrigger(final Class<? extends Job> jobClass,
            final Date startTime, final long intervalInMilliseconds,
            final Map<String, Object> JobParam) throws SchedulerException
    {
        return addSimpleTrigger(jobClass, startTime, null,
                intervalInMilliseconds, JobParam);
    }
    
    @Override
    public JobKey addSimpleTrigger(final Class<? extends Job> jobClass,
            final Date startTime, final Date endTime,
            final long intervalInMilliseconds,
            final Map<String, Object> JobParam) throws SchedulerException
    {
        // Same naming rule as the cron overloads, so a cron and a simple job for one class clash
        // on the same keys.
        String name = jobClass.getSimpleName();
        String groupName = "default";
        return addSimpleTrigger(jobClass, name, groupName, startTime, endTime,
                intervalInMilliseconds, JobParam);
    }
    
    @Override
    public JobKey addSimpleTrigger(final Class<? extends Job> jobClass,
            final String name, final String groupName, final Date startTime,
            final Date endTime, final long intervalInMilliseconds,
            final Map<String, Object> JobParam) throws SchedulerException
    {
        JobKey jobKey = getJobKey(name, groupName);
        TriggerKey triggerKey = getTriggerKey(name, groupName);
        return addSimpleTrigger(jobClass, jobKey, triggerKey, startTime,
                endTime, intervalInMilliseconds, JobParam);
    }
    
    @Override
    public JobKey addSimpleTrigger(final Class<? extends Job> jobClass,
            final JobKey jobKey, final TriggerKey triggerKey,
            final Date startTime, final Date endTime,
            final long intervalInMilliseconds,
            final Map<String, Object> JobParam) throws SchedulerException
    {
        validateStarted();
        validateJobKeyExists(jobKey);
        validateTriggerKeyExists(triggerKey);
        
        JobDetail jobDetail = JobBuilder.newJob(jobClass)
                .withIdentity(jobKey).build();
        jobDetail.getJobDataMap().putAll(JobParam);
        
        // Fires at startTime and then every intervalInMilliseconds until endTime, if one is given.
        // For example, a start of 10:00 with an interval of 60000 fires at 10:00, 10:01, 10:02 and
        // so on.
        SimpleTrigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(triggerKey).startAt(startTime).endAt(endTime)
                .withSchedule(
                        SimpleScheduleBuilder.simpleSchedule()
                                .withIntervalInMilliseconds(
                                        intervalInMilliseconds)
                                .repeatForever())
                .build();
        
        getSchedule().scheduleJob(jobDetail, trigger);
        
        return jobKey;
    }
    
    @Override
    public boolean modifyJobParam(final JobKey jobKey,
            final Map<String, Object> JobParam) throws SchedulerException
    {
        // A missing job returns false and changes nothing.
        boolean exists = getSchedule().checkExists(jobKey);
        if (!exists)
        {
            return false;
        }
        
        // Merges rather than replaces the data: given existing {a=1, b=2} and JobParam {b=3}, the
        // result is {a=1, b=3}.
        JobDetail jobDetail = getSchedule().getJobDetail(jobKey);
        jobDetail.getJobDataMap().putAll(JobParam);
        
        // The trigger is found under the job's own name and group, which matches only jobs added
        // through this class's add methods.
        Trigger trigger = getSchedule().getTrigger(
                getTriggerKey(jobKey.getName(), jobKey.getGroup()));
        
        // Deleting frees both keys, so the next line can store the job again with the merged data
        // and the original trigger without a duplicate-key error.
        delJob(jobKey);
        
        getSchedule().scheduleJob(jobDetail, trigger);
        
        return true;
    }
    
    @Override
    public void modifyCronTriggerExcuteTime(final JobKey jobKey,
            final String cronExpression) throws SchedulerException
    {
        // Finds the trigger by the job's name and group and casts it to CronTrigger, so the job
        // must have been added with a cron trigger.
        CronTrigger trigger = (CronTrigger) getSchedule()
                .getTrigger(getTriggerKey(jobKey.getName(), jobKey.getGroup()));
        
        // The new trigger keeps only the old key and takes the new cron expression. rescheduleJob
        // binds it to the job that the old trigger fired.
        trigger = TriggerBuilder.newTrigger().withIdentity(trigger.getKey())
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
                .build();
        
        getSchedule().rescheduleJob(trigger.getKey(), trigger);
    }
    
    /**
     * Called at the start of both full add methods, so adding a job is enough to start scheduling.
     */
    private void validateStarted() throws SchedulerException
    {
        if (!getSchedule().isStarted())
        {
            getSchedule().start();
        }
    }
    
}
