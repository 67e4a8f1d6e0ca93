package weaver.monitor.rule.warning.serverLocalCollectRule.listener;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.system.event.SystemLogEventOption;
import weaver.monitor.rule.common.mapper.SystemLogEventOptionMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * Watches the master's own system log for the events of the enabled options, as the robots watch
 * theirs with the options the monitor sends them. An event is a log line holding an option's
 * keyword; it is stored in system_log_event under the master's ip.
 */
public class SystemEventListener {

    private static final Logger logger = LogManager.getLogger(SystemEventListener.class.getName());

    private static final String MESSAGES_LOG = "/var/log/messages";

    private static final SystemEventListener INSTANCE = new SystemEventListener();

    /**
     * How far the log is read; -1 before the first watch, which starts at the log's end so the
     * lines from before are not events.
     */
    private long position = -1;

    public static SystemEventListener getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the lines added to the log since the last watch (all of a log shorter than that:
     * rotated) and stores the events among them. Without a readable log nothing is watched.
     */
    public synchronized void watch() {
        try (RandomAccessFile log = new RandomAccessFile(MESSAGES_LOG, "r")) {
            long length = log.length();
            long from = position < 0 ? length : position > length ? 0 : position;
            byte[] added = new byte[(int) (length - from)];
            log.seek(from);
            log.readFully(added);
            position = length;
            if (added.length == 0) {
                return;
            }
            List<SystemLogEventOption> options = SpringContextUtil.getBean(SystemLogEventOptionMapper.class)
                    .selectList(new LambdaQueryWrapper<SystemLogEventOption>().eq(SystemLogEventOption::getEnable, 1));
            String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            for (String line : new String(added, StandardCharsets.UTF_8).split("\n")) {
                options.stream().filter(option -> StringUtils.isNotEmpty(option.getKeyword()) && line.contains(option.getKeyword())).findFirst()
                        .ifPresent(option -> jdbcTemplate.update("insert into system_log_event(info_time, ip, option_id, event_name, content) values(?,?,?,?,?)",
                                new Timestamp(System.currentTimeMillis()), ip, option.getId(), option.getEventName(), StringUtils.left(line, 4000)));
            }
        } catch (IOException e) {
            logger.debug("watch system event: {}", e.toString());
        }
    }
}
