package weaver.monitor.robot.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import weaver.monitor.robot.core.constant.ConstantSchedulerType;

/**
 * Marks a Quartz job class with the keys and schedule GuiceSchedulerRobot registers it under.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnnotationJob {

    String jobId();

    String jobGroupId();

    String triggerId();

    String triggerGroupId();

    ConstantSchedulerType type();

    String cron();
}
