package weaver.monitor.rule.common.warn;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.mapper.WarnAfterOperationMapper;
import weaver.monitor.rule.common.mapper.WarnWayMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * What the warning consumers share: the warn log and the mappers of the warn ways, the follow-up
 * operations and the log clear rules.
 */
public abstract class WarningConsumer {

    protected static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);

    protected static WarnWayMapper warnWayMapper = SpringContextUtil.getBean(WarnWayMapper.class);

    protected static WarnAfterOperationMapper warnAfterOperationMapper = SpringContextUtil.getBean(WarnAfterOperationMapper.class);

    protected static ServerLogManagerMapper serverLogManagerMapper = SpringContextUtil.getBean(ServerLogManagerMapper.class);
}
