package weaver.monitor.robot.core.guice;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import weaver.monitor.robot.core.annotation.AnnotationJob;

/**
 * The robot's Quartz scheduler. Jobs are registered from their @AnnotationJob, their instances
 * come from GuiceFactory, and a plugin's jobs use its plugin id as job group.
 */
@Singleton
public class GuiceSchedulerRobot {

    private static final Logger logger = LogManager.getLogger(GuiceSchedulerRobot.class);

    private final Scheduler scheduler;

    public GuiceSchedulerRobot() throws SchedulerException {
        scheduler = new StdSchedulerFactory().getScheduler();
        scheduler.setJobFactory((bundle, s) -> GuiceFactory.getInstance().get(bundle.getJobDetail().getJobClass()));
        scheduler.start();
    }

    /**
     * Schedules the job's class under the keys and cron of its @AnnotationJob, replacing a job
     * already registered under the same keys.
     */
    public void addJob(Job job) throws SchedulerException {
        AnnotationJob annotationJob = job.getClass().getAnnotation(AnnotationJob.class);
        JobDetail jobDetail = JobBuilder.newJob(job.getClass())
                .withIdentity(annotationJob.jobId(), annotationJob.jobGroupId())
                .build();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(annotationJob.triggerId(), annotationJob.triggerGroupId())
                .withSchedule(CronScheduleBuilder.cronSchedule(annotationJob.cron()))
                .build();
        scheduler.scheduleJob(jobDetail, Collections.singleton(trigger), true);
        logger.info("add job {}.{} cron {}", annotationJob.jobGroupId(), annotationJob.jobId(), annotationJob.cron());
    }

    /**
     * Deletes every job of the group, with its triggers.
     */
    public void removeAllJob(String jobGroupId) {
        try {
            scheduler.deleteJobs(new ArrayList<>(scheduler.getJobKeys(GroupMatcher.jobGroupEquals(jobGroupId))));
            logger.info("remove all jobs of {}", jobGroupId);
        } catch (SchedulerException e) {
            logger.error("remove all jobs of " + jobGroupId + " error", e);
        }
    }
}
