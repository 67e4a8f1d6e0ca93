package weaver.monitor.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

import weaver.monitor.common.Action;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.CronScheduleExecutable;
import weaver.monitor.rule.ScheduleExecutable;
import weaver.monitor.rule.SimpleScheduleExecutable;
import weaver.monitor.rule.scan.ScannerRule;

/**
 * Runs the schedule rules. Once the monitor is up it reloads the clusters loaded before and
 * queues the rule scanner; then every second it takes the rules RuleRecorder queued and schedules,
 * reschedules or stops each. A SimpleScheduleExecutable runs after getDelay and then every
 * getInterval milliseconds, a CronScheduleExecutable on its cron, another schedule rule once. A run
 * longer than getTimeout is interrupted; a rule with concurrentExecution is not waited for, so its
 * runs may overlap.
 */
@Component
public class ScheduleRuleRunner {

    private static final Logger log = Logger.getLogger(ScheduleRuleRunner.class);

    @Autowired
    private ScannerRule scannerRule;

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10, daemon("rule-schedule"));
    private final ConcurrentTaskScheduler cronScheduler = new ConcurrentTaskScheduler(scheduler);
    private final ExecutorService workers = Executors.newCachedThreadPool(daemon("rule-run"));
    private final Map<String, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();
    private final Map<String, Future<?>> running = new ConcurrentHashMap<>();

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        try {
            RuleRecorder.getInstance().reloadAll();
        } catch (Exception e) {
            log.error("规则重新加载异常", e);
        }
        RuleInfo scanner = new RuleInfo();
        scanner.setRuleId(scannerRule.getId());
        scanner.setVersion(scannerRule.getVersion());
        scanner.setValid(scannerRule.isValid());
        scanner.setRuleType(scannerRule.getRuleType());
        scanner.setName(scannerRule.getName());
        scanner.setRuleClass(ScannerRule.class);
        scanner.setInstance(scannerRule);
        RuleRecorder.getInstance().addToUpdateRule(scanner);
        scheduler.scheduleWithFixedDelay(this::consume, 0, 1, TimeUnit.SECONDS);
    }

    private void consume() {
        RuleRecorder recorder = RuleRecorder.getInstance();
        for (RuleInfo ruleInfo = recorder.comsumeToUpdateRule(); ruleInfo != null; ruleInfo = recorder.comsumeToUpdateRule()) {
            try {
                Action action = recorder.getActionCompareToCurrentRule(ruleInfo);
                log.info("schedule rule, ruleId: {}, action: {}", ruleInfo.getRuleId(), action);
                if (action == Action.NONE) {
                    continue;
                }
                ScheduledFuture<?> old = scheduled.remove(ruleInfo.getRuleId());
                if (old != null) {
                    old.cancel(false);
                }
                if (!ruleInfo.isValid()) {
                    recorder.removeCurrentScheRule(ruleInfo);
                    continue;
                }
                scheduled.put(ruleInfo.getRuleId(), schedule(ruleInfo));
                recorder.addCurrentScheRule(ruleInfo);
            } catch (Throwable t) {
                log.error("规则调度异常, ruleId: " + ruleInfo.getRuleId(), t);
            }
        }
    }

    private ScheduledFuture<?> schedule(RuleInfo ruleInfo) {
        ScheduleExecutable rule = (ScheduleExecutable) ruleInfo.getInstance();
        Runnable task = () -> run(ruleInfo, rule);
        if (rule instanceof CronScheduleExecutable && StringUtils.isNotBlank(((CronScheduleExecutable) rule).getCron())) {
            return cronScheduler.schedule(task, new CronTrigger(((CronScheduleExecutable) rule).getCron()));
        }
        long delay = 0;
        long interval = 0;
        if (rule instanceof SimpleScheduleExecutable) {
            delay = ((SimpleScheduleExecutable) rule).getDelay();
            interval = ((SimpleScheduleExecutable) rule).getInterval();
        }
        return interval > 0 ? scheduler.scheduleAtFixedRate(task, delay, interval, TimeUnit.MILLISECONDS)
                : scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    private void run(RuleInfo ruleInfo, ScheduleExecutable rule) {
        if (!ruleInfo.isConcurrentExecution()) {
            Future<?> last = running.get(ruleInfo.getRuleId());
            if (last != null && !last.isDone()) {
                return;
            }
        }
        Future<?> future = workers.submit(() -> {
            Thread.currentThread().setPriority(rule.getPriority() == null ? Thread.NORM_PRIORITY : rule.getPriority().getLevel());
            try {
                rule.process();
            } catch (Throwable t) {
                log.error("规则执行异常, ruleId: " + ruleInfo.getRuleId(), t);
            }
        });
        if (ruleInfo.isConcurrentExecution()) {
            return;
        }
        running.put(ruleInfo.getRuleId(), future);
        if (rule.getTimeout() > 0) {
            scheduler.schedule(() -> {
                if (future.cancel(true)) {
                    log.warn("规则执行超时, ruleId: {}, timeout: {}", ruleInfo.getRuleId(), rule.getTimeout());
                }
            }, rule.getTimeout(), TimeUnit.MILLISECONDS);
        }
    }

    private static ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger(1);
        return r -> {
            Thread t = new Thread(r, name + "-" + count.getAndIncrement());
            t.setDaemon(true);
            return t;
        };
    }

    @PreDestroy
    public void stop() {
        scheduler.shutdownNow();
        workers.shutdownNow();
    }
}
