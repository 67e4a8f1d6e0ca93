/*
 * Gives the E10 DB-pool packet handlers one shared BaseDbService singleton for storing pool data.
 */
package weaver.monitor.rule.netty.handler;

import weaver.monitor.rule.common.db.BaseDbService;

/**
 * @program: monitor-agent
 * @description: e10服务DB连接池处理类的基类
 */
public class BaseE10ServiceDBPoolHandler {

    public static final BaseDbService baseDbService = BaseDbService.getInstance();
}
