-- The monitor's own tables that its start and consoles read and write (RULE_CONFIG is made by RuleRecorder).
CREATE TABLE IF NOT EXISTS machine_info (id VARCHAR(64) PRIMARY KEY, ip VARCHAR(64), machine_name VARCHAR(200), machine_type VARCHAR(100),
    monitor_dir VARCHAR(500), enable VARCHAR(2), isDeleted INT);
CREATE TABLE IF NOT EXISTS monitoragent (ID VARCHAR(200), ip VARCHAR(64), port VARCHAR(20), code VARCHAR(200), agenttype VARCHAR(50),
    alias VARCHAR(200), machine_id VARCHAR(64), monitorstatus INT, is_container_deploy INT);
CREATE TABLE IF NOT EXISTS server_info (id VARCHAR(64) PRIMARY KEY, server_name VARCHAR(200), server_type VARCHAR(100), machine_id VARCHAR(64),
    install_path VARCHAR(500), enable VARCHAR(2),
    server_port VARCHAR(20), server_dir VARCHAR(500), server_url VARCHAR(1000));
CREATE TABLE IF NOT EXISTS server_machine (id VARCHAR(64) PRIMARY KEY, server_type VARCHAR(100), server_name VARCHAR(200), machine_id VARCHAR(64),
    status INT, task_id VARCHAR(64), deleted INT, enable INT, product_name VARCHAR(200), server_port VARCHAR(20), dubbo_port VARCHAR(20),
    db_id VARCHAR(64), db_url VARCHAR(1000), install_path VARCHAR(500), db_bind INT, create_time TIMESTAMP);
CREATE TABLE IF NOT EXISTS server_install_task (id VARCHAR(64) PRIMARY KEY, task_id VARCHAR(64), status INT, deleted INT, deploy VARCHAR(20));
CREATE TABLE IF NOT EXISTS monitor_key_value (m_key VARCHAR(200) PRIMARY KEY, m_value VARCHAR(4000));
CREATE TABLE IF NOT EXISTS monitor_check (id VARCHAR(64) PRIMARY KEY, check_json VARCHAR(200), memo VARCHAR(500));
CREATE TABLE IF NOT EXISTS monitor_ip_req (id INT AUTO_INCREMENT PRIMARY KEY, ip VARCHAR(64), status VARCHAR(2));
CREATE TABLE IF NOT EXISTS monitor_system_settings (set_name VARCHAR(200) PRIMARY KEY, set_value VARCHAR(4000));
CREATE TABLE IF NOT EXISTS monitor_user (id VARCHAR(64) PRIMARY KEY, user_name VARCHAR(100), pass_word VARCHAR(100), perms VARCHAR(2000));
-- the robots' CPU samples (total_cpu a fraction, info_time as Const.SIMPLE_DATE_FORMAT)
CREATE TABLE IF NOT EXISTS cpu_info (id INT AUTO_INCREMENT PRIMARY KEY, info_time TIMESTAMP, total_cpu FLOAT, ip VARCHAR(64));
-- what the robots' server plugin sends to the handlers of rule-server
CREATE TABLE IF NOT EXISTS cpu_detail_info (id INT AUTO_INCREMENT PRIMARY KEY, info_time DATETIME, us FLOAT, sy FLOAT, ni FLOAT, id_val FLOAT,
    wa FLOAT, hi FLOAT, si FLOAT, st FLOAT, ip VARCHAR(64));
CREATE TABLE IF NOT EXISTS server_handle_info (id INT AUTO_INCREMENT PRIMARY KEY, info_time DATETIME, current_handles BIGINT, max_handles BIGINT,
    ip VARCHAR(64));
CREATE TABLE IF NOT EXISTS IO_INFO (ID INT AUTO_INCREMENT PRIMARY KEY, INFO_TIME DATETIME, DEVICE VARCHAR(50), READ FLOAT, WRITE FLOAT, WA FLOAT,
    IP VARCHAR(64));
CREATE TABLE IF NOT EXISTS disk_info (id INT AUTO_INCREMENT PRIMARY KEY, shell_path VARCHAR(500), total INT, used INT, unused INT,
    percentage DECIMAL(10, 4), ip VARCHAR(64), info_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
-- warn center (rule-base): data sources, options and ways (camel-case columns as the callers' SQL reads them)
CREATE TABLE IF NOT EXISTS warn_center_datasource (id VARCHAR(64) PRIMARY KEY, datasourceName VARCHAR(200), className VARCHAR(500),
    conditionFields VARCHAR(200), resultType INT, enable INT);
CREATE TABLE IF NOT EXISTS warn_center_option (id VARCHAR(64) PRIMARY KEY, warnName VARCHAR(200), description VARCHAR(1000), category INT,
    datasourceId VARCHAR(64), warnWayId VARCHAR(2000), high VARCHAR(500), middle VARCHAR(500), low VARCHAR(500), highFrequency BIGINT,
    middleFrequency BIGINT, lowFrequency BIGINT, enable INT, deleted INT DEFAULT 0, def INT, createTime TIMESTAMP, modifyTime TIMESTAMP);
CREATE TABLE IF NOT EXISTS warn_center_way (id VARCHAR(64) PRIMARY KEY, name VARCHAR(200), showName VARCHAR(200), className VARCHAR(500),
    description VARCHAR(500));
-- the built-in warn ways 1 to 6 (1 keeps warnings in warning_message; the others push to warn.way.url.<id>); the seeds
-- below go in only where their id is absent, so the user's changes stay over a restart
INSERT INTO warn_center_way (id, name, showName, description) SELECT * FROM (VALUES ('1', '日志', '日志', '记录告警'), ('2', '微信公众号', '微信公众号', '微信公众号推送'),
    ('3', '短信', '短信', '短信推送'), ('4', 'IM', 'IM', 'IM推送'), ('5', '邮件', '邮件', '邮件推送'), ('6', 'webHook', 'webHook', 'webHook推送'))
    v(id, name, showName, description) WHERE NOT EXISTS (SELECT 1 FROM warn_center_way t WHERE t.id = v.id);
-- sent warnings and the white list of warnings that are kept but not pushed
CREATE TABLE IF NOT EXISTS warning_message (id VARCHAR(64) PRIMARY KEY, ip VARCHAR(64), title VARCHAR(4000), msg_type VARCHAR(200), time TIMESTAMP,
    level INT, stack_trace CLOB, server_id VARCHAR(64), server_name VARCHAR(200), in_white_list INT);
CREATE TABLE IF NOT EXISTS warn_white_list (id VARCHAR(64) PRIMARY KEY, ip VARCHAR(64), title VARCHAR(1000), msg_type VARCHAR(200));
CREATE TABLE IF NOT EXISTS monitor_version_logs (id INT AUTO_INCREMENT PRIMARY KEY, monitor_type VARCHAR(50), version VARCHAR(100),
    memo VARCHAR(1000), update_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE IF NOT EXISTS thread_pool_info (id INT AUTO_INCREMENT PRIMARY KEY, server_id VARCHAR(64), pooname VARCHAR(200), core_pool_size INT,
    maximun_pool_size INT, active_thread_num INT, queue_thread_num INT, block_queue_warning_size INT, create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE IF NOT EXISTS server_log_manager (id VARCHAR(64) PRIMARY KEY, machine_id VARCHAR(64), log_path VARCHAR(1000), file_name VARCHAR(500),
    clear_time_range VARCHAR(50));
CREATE TABLE IF NOT EXISTS operation_log (id VARCHAR(64) PRIMARY KEY, log_type VARCHAR(100), ip VARCHAR(64), operation_type VARCHAR(100),
    operation_name VARCHAR(200), content VARCHAR(4000), operator VARCHAR(100), create_time TIMESTAMP);
-- events (INFO_TIME as Const.SIMPLE_DATE_FORMAT)
CREATE TABLE IF NOT EXISTS EVENT_INFO (ID BIGINT AUTO_INCREMENT PRIMARY KEY, INFO_TIME VARCHAR(32), CLUSTER_ID VARCHAR(64), VERSION VARCHAR(100),
    EVENT_NAME VARCHAR(200), RESULT INT, EVENT_TYPE INT, EVENT_DESC VARCHAR(4000), SIGNATURE VARCHAR(500), PROBLEM_GROUP INT,
    EVENT_CLIENT_DESC VARCHAR(4000), EVENT_FILE_PATH VARCHAR(1000), SERVER_NAMMES VARCHAR(500));
-- druid pool samples of the E10 services (BaseDbService.insertDruidPoolInfo; read by HighActiveConnJstackRule)
CREATE TABLE IF NOT EXISTS e10druidpoolinfo (ID INT AUTO_INCREMENT PRIMARY KEY, SERVERID VARCHAR(64), INFO_TIME TIMESTAMP, NAME VARCHAR(200),
    ActiveCount INT, InitialSize INT, MaxActive INT);
-- EB/secondev nodes split off a parent service, by service id
CREATE TABLE IF NOT EXISTS micro_server_detail (server_id VARCHAR(64) PRIMARY KEY, server_name VARCHAR(200), main_db VARCHAR(200),
    server_name_parent VARCHAR(200), server_parent_type INT DEFAULT 0);
-- the micro services an install registered (rule-base MicroServerManager, UpServerInfoManager); data_id, main_db comma-joined
CREATE TABLE IF NOT EXISTS micro_server (id VARCHAR(64) PRIMARY KEY, task_id VARCHAR(64), server_name VARCHAR(200), product_name VARCHAR(200),
    package_name VARCHAR(200), module VARCHAR(200), chinese_name VARCHAR(200), data_id VARCHAR(1000), main_db VARCHAR(1000), init_xmx BIGINT,
    is_merge INT, is_eb_alone VARCHAR(2), project_name VARCHAR(200), is_special INT DEFAULT 0, deleted INT DEFAULT 0);
-- the single services each merged service includes (MergeModuleManager)
CREATE TABLE IF NOT EXISTS merge_module (id INT AUTO_INCREMENT PRIMARY KEY, service_name VARCHAR(200), service_include VARCHAR(200),
    db_include VARCHAR(200));
-- the install-time configs of the config center (NacosService.saveInstallConfigHistory, NacosListenerRule)
CREATE TABLE IF NOT EXISTS server_config_info_history (id VARCHAR(64) PRIMARY KEY, data_id VARCHAR(500), content CLOB, create_time TIMESTAMP,
    deleted INT DEFAULT 0);
-- the around servers of E10 (redis, elasticsearch, nacos, nginx...) as installed or registered; deleted 0 while in use
CREATE TABLE IF NOT EXISTS around_server (id VARCHAR(64) PRIMARY KEY, type VARCHAR(100), ip VARCHAR(500), port VARCHAR(20), password VARCHAR(500),
    machine_id VARCHAR(64), install_type VARCHAR(20), deleted INT DEFAULT 0);
-- samples of the services (rule-base ServerOperationRule reads them for the charts and warnings)
CREATE TABLE IF NOT EXISTS JVM_MEM_INFO (ID BIGINT AUTO_INCREMENT PRIMARY KEY, INFO_TIME TIMESTAMP, SERVERID VARCHAR(64), IP VARCHAR(64), P_USED BIGINT);
CREATE TABLE IF NOT EXISTS CONCURRENT_INFO (ID BIGINT AUTO_INCREMENT PRIMARY KEY, INFO_TIME TIMESTAMP, SERVERID VARCHAR(64), IP VARCHAR(64), CONCURRENT INT);
CREATE TABLE IF NOT EXISTS server_cpu_data (id BIGINT AUTO_INCREMENT PRIMARY KEY, server_id VARCHAR(64), cpu FLOAT, create_time TIMESTAMP);
-- config options kept by the agent console (rule-base MonitorAgentService), config_type e.g. E10
CREATE TABLE IF NOT EXISTS monitor_config_options (id VARCHAR(64) PRIMARY KEY, config_type VARCHAR(100), config_key VARCHAR(200),
    config_value VARCHAR(4000));
-- 015_esearchJvm: jstat -gcutil samples of the search engine's JVM (jvmEsearchRule, jvmEsearchRuleLocal; the columns their own CREATE names)
CREATE TABLE IF NOT EXISTS JVM_MEM_INFO_JSTATE (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, S0 FLOAT, S1 FLOAT, E FLOAT, O FLOAT,
    M FLOAT, CCS FLOAT, YGC INT, YGCT FLOAT, FGC INT, FGCT FLOAT, GCT FLOAT, IP VARCHAR(50), SERVERNAME VARCHAR(50));
-- 021_serverLocalCollectRule: the system log events watched (SystemEventLocalRule sends the enabled options to the robots) and the master's events
CREATE TABLE IF NOT EXISTS system_log_event_option (id VARCHAR(64) PRIMARY KEY, event_name VARCHAR(200), keyword VARCHAR(500), enable INT);
CREATE TABLE IF NOT EXISTS system_log_event (id BIGINT AUTO_INCREMENT PRIMARY KEY, info_time TIMESTAMP, ip VARCHAR(64), option_id VARCHAR(64),
    event_name VARCHAR(200), content VARCHAR(4000));
-- 019_handler (rule-server): the robots' samples that 012's warnings, CreateLogTask's exports and setIpOtherChange read by IP
CREATE TABLE IF NOT EXISTS MEM_INFO (ID BIGINT AUTO_INCREMENT PRIMARY KEY, INFO_TIME DATETIME, MEMUSAGE FLOAT, SWAPUSAGE FLOAT, IP VARCHAR(64));
CREATE TABLE IF NOT EXISTS LOADAVG_INFO (ID BIGINT AUTO_INCREMENT PRIMARY KEY, INFO_TIME DATETIME, LOADAVG1 FLOAT, LOADAVG5 FLOAT, LOADAVG15 FLOAT,
    ACTIVE INT, TOTAL INT, LAST_PID INT, IP VARCHAR(64));
CREATE TABLE IF NOT EXISTS THREAD_INFO (ID BIGINT AUTO_INCREMENT PRIMARY KEY, INFO_TIME DATETIME, THREADS INT, IP VARCHAR(64));
CREATE TABLE IF NOT EXISTS USER_INFO (ID BIGINT AUTO_INCREMENT PRIMARY KEY, INFO_TIME DATETIME, USERS INT, IP VARCHAR(64));
CREATE TABLE IF NOT EXISTS PORT_INFO (ID BIGINT AUTO_INCREMENT PRIMARY KEY, INFO_TIME DATETIME, PORTS INT, IP VARCHAR(64));
CREATE TABLE IF NOT EXISTS NET_INFO (ID BIGINT AUTO_INCREMENT PRIMARY KEY, INFO_TIME DATETIME, IFACE VARCHAR(100), RXKB FLOAT, TXKB FLOAT, IP VARCHAR(64));
-- the latest system facts of each robot's machine, one row by IP
CREATE TABLE IF NOT EXISTS SYSTEM_INFO (IP VARCHAR(64) PRIMARY KEY, INFO_TIME DATETIME, HOST_NAME VARCHAR(200), OS_NAME VARCHAR(200),
    OS_VERSION VARCHAR(200), OS_ARCH VARCHAR(50), CPU_MODEL VARCHAR(500), PHYSICAL_CORES INT, LOGICAL_CORES INT, TOTAL_MEMORY BIGINT,
    TOTAL_SWAP BIGINT, BOOT_TIME BIGINT, UP_TIME BIGINT);
-- 007_rule (rule-listening): changes of the watched core config files (ListeningRule, ServerCoreConfigListener, ListeningServerConfigPacketHandler),
-- and the logging levels set for Nacos config keys, which NacosListenerRule leaves alone
CREATE TABLE IF NOT EXISTS server_core_config_file_log (id VARCHAR(64) PRIMARY KEY, file_name VARCHAR(500), file_path VARCHAR(1000),
    machine_id VARCHAR(64), change_time TIMESTAMP, line_nums VARCHAR(50), change_type VARCHAR(20), change_contents CLOB);
CREATE TABLE IF NOT EXISTS logging_level_config (id VARCHAR(64) PRIMARY KEY, data_id VARCHAR(500), config_key VARCHAR(500), config_value VARCHAR(100));
-- 020_detail (rule-redis-detail): the monitored Redis instances (port as the around servers give it), their INFO samples, big keys
-- (redisId the redisSeting id) and slow logs (RedisDetailMonitorRule, RedisConfigServiceImpl)
CREATE TABLE IF NOT EXISTS redisSeting (id VARCHAR(50) PRIMARY KEY, ip VARCHAR(255), port VARCHAR(20), paw VARCHAR(500), redisname VARCHAR(100),
    sourceIP VARCHAR(255), isNow VARCHAR(50));
CREATE TABLE IF NOT EXISTS redisinfo (id INTEGER AUTO_INCREMENT PRIMARY KEY, redisName VARCHAR(100), redisId VARCHAR(50), redis_version VARCHAR(50),
    role VARCHAR(20), uptime_in_seconds BIGINT, connected_clients BIGINT, blocked_clients BIGINT, used_memory BIGINT, used_memory_peak BIGINT,
    maxmemory BIGINT, instantaneous_ops_per_sec BIGINT, total_commands_processed BIGINT, keyspace_hits BIGINT, keyspace_misses BIGINT,
    db_keys BIGINT, create_time TIMESTAMP);
CREATE TABLE IF NOT EXISTS redisbigkeys (id INTEGER AUTO_INCREMENT PRIMARY KEY, redisName VARCHAR(50) NOT NULL, redisId VARCHAR(50) NOT NULL,
    rediskey VARCHAR(128) NOT NULL, type VARCHAR(16) NOT NULL, keySize VARCHAR(255) NOT NULL, create_time TIMESTAMP NOT NULL);
CREATE TABLE IF NOT EXISTS redisslowlog (id INTEGER AUTO_INCREMENT PRIMARY KEY, redisName VARCHAR(50) NOT NULL, slow_id BIGINT NOT NULL,
    execution_time BIGINT NOT NULL, args VARCHAR(255) NOT NULL, timestamp BIGINT DEFAULT NULL, create_time TIMESTAMP NOT NULL);
-- 008_MysqlMonitor (rule-MysqlMonitor): figures of the monitored PostgreSQL, Oracle, SQL Server, DM and ShenTong databases,
-- a row a figure a sample under the dbSetting name; times in epoch milliseconds. The databases to monitor (dbSetting) and the MySQL
-- samples (Mysql_date) as MysqlMonitorRule makes them at its load
CREATE TABLE IF NOT EXISTS db_monitor_data (id BIGINT AUTO_INCREMENT PRIMARY KEY, db_name VARCHAR(100), db_type VARCHAR(50), metric_name VARCHAR(100),
    metric_value DOUBLE, times BIGINT);
CREATE TABLE IF NOT EXISTS dbSetting (id VARCHAR(50) PRIMARY KEY, isNow VARCHAR(50), db_type VARCHAR(50), url VARCHAR(255), sourceIP VARCHAR(50),
    db_name VARCHAR(100) UNIQUE, paw VARCHAR(500), name VARCHAR(500), major VARCHAR(500));
CREATE TABLE IF NOT EXISTS Mysql_date (id INTEGER PRIMARY KEY AUTO_INCREMENT, mysqlName VARCHAR(50), msyql_threadRun BIGINT, mysql_ThreadsConnected BIGINT,
    Table_locks_waited BIGINT, Com_rollback BIGINT, Questions BIGINT, Com_select DOUBLE, Com_update DOUBLE, Com_delete DOUBLE, Com_insert DOUBLE,
    Slow_queries BIGINT, Bytes_sent DOUBLE, Bytes_received DOUBLE, times BIGINT);
-- 011_rule (rule-ui): the first user of the console, admin with the password Monitor@2026 (README), made once
INSERT INTO monitor_user(id, user_name, pass_word, perms) SELECT 'admin', 'admin', '5f1321312df25e739966cb311eba9c61', '' FROM DUAL
    WHERE NOT EXISTS (SELECT 1 FROM monitor_user WHERE user_name = 'admin');
-- the long running and the frequent statements that rule-ui's SqlUtils collects from the databases
CREATE TABLE IF NOT EXISTS mysql_runtime_data (row_id VARCHAR(64) PRIMARY KEY, user_name VARCHAR(200), host VARCHAR(200), db VARCHAR(200),
    run_time BIGINT, status VARCHAR(200), info CLOB, create_time TIMESTAMP);
CREATE TABLE IF NOT EXISTS mysql_frequency_data (row_id VARCHAR(64) PRIMARY KEY, sql_count BIGINT, info CLOB, create_time TIMESTAMP);
-- whom to contact and what to do for the warnings of a warn option (the dashboard's main warnings)
CREATE TABLE IF NOT EXISTS warn_option_solution (option_id VARCHAR(64) PRIMARY KEY, contacts VARCHAR(500), solution VARCHAR(4000));
-- 011_rule (rule-ui) secondary development: its switches (SecondevUtil), the MD5 of the secondev files by path, the
-- services' first-sync flags, and the log of the files taken into the master's backup (SecondevFileService)
CREATE TABLE IF NOT EXISTS secondev_config (id BIGINT PRIMARY KEY, datakey VARCHAR(200), datavalue VARCHAR(4000));
CREATE TABLE IF NOT EXISTS secondev_file_info (id BIGINT PRIMARY KEY, name VARCHAR(500), install_path VARCHAR(2000), md5sum VARCHAR(64),
    create_time VARCHAR(30));
CREATE TABLE IF NOT EXISTS secondev_init (id BIGINT PRIMARY KEY, name VARCHAR(200), server_ip VARCHAR(64), init_flag VARCHAR(10),
    create_time VARCHAR(30));
CREATE TABLE IF NOT EXISTS secondev_file_log (id BIGINT PRIMARY KEY, name VARCHAR(500), file_path VARCHAR(2000), server_name VARCHAR(200),
    server_ip VARCHAR(64), md5sum VARCHAR(64), opt_type VARCHAR(10), create_time VARCHAR(30));
-- 011_rule (rule-ui) UI controls: the server inspection's runs and fixes, the console's menus with their permissions,
-- and the databases and Redis the tool page monitors (dbSetting as the database monitor rule makes it)
CREATE TABLE IF NOT EXISTS config_check_result (id BIGINT AUTO_INCREMENT PRIMARY KEY, rule_id VARCHAR(200), rule_name VARCHAR(500),
    rule_desc VARCHAR(2000), warning INT, repair_action_type VARCHAR(100), data CLOB, create_time VARCHAR(19));
CREATE TABLE IF NOT EXISTS config_fix_history (id BIGINT AUTO_INCREMENT PRIMARY KEY, rule_id VARCHAR(200), rule_name VARCHAR(500),
    result CLOB, create_time VARCHAR(19));
CREATE TABLE IF NOT EXISTS monitor_menu (id VARCHAR(64) PRIMARY KEY, menu_name VARCHAR(200), perms VARCHAR(200));
CREATE TABLE IF NOT EXISTS dbSetting (id VARCHAR(50) PRIMARY KEY, isNow VARCHAR(50), db_type VARCHAR(50), url VARCHAR(255), sourceIP VARCHAR(50),
    db_name VARCHAR(100) UNIQUE, paw VARCHAR(500), name VARCHAR(500), major VARCHAR(500));
CREATE TABLE IF NOT EXISTS redisSeting (id VARCHAR(50) PRIMARY KEY, ip VARCHAR(50), port VARCHAR(10), paw VARCHAR(500), redisname VARCHAR(100),
    sourceIP VARCHAR(50), isNow VARCHAR(50));
-- 011_rule (rule-ui) migration: the databases of the managed system the services are bound to (server_machine.db_id),
-- whose address a migration changes
CREATE TABLE IF NOT EXISTS connection_db (id VARCHAR(64) PRIMARY KEY, ip VARCHAR(128), port VARCHAR(20), enable INT);
-- 012_common (rule-WarningRule): the follow-up operations of warn options, the samples its warn data sources read, and its
-- warn data sources (className "rule-WarningRule/<class>", conditionFields the key the target goes under) with their options
CREATE TABLE IF NOT EXISTS warn_center_after_operation (id VARCHAR(64) PRIMARY KEY, optionId VARCHAR(64), operationName VARCHAR(200),
    operationType INT, operationHigh INT, operationMiddle INT, operationLow INT, enable INT);
CREATE TABLE IF NOT EXISTS process_handle_info (id INT AUTO_INCREMENT PRIMARY KEY, info_time DATETIME, server_id VARCHAR(64), pid VARCHAR(20),
    process_name VARCHAR(200), current_handles BIGINT, max_handles BIGINT, ip VARCHAR(64));
CREATE TABLE IF NOT EXISTS es_data (id VARCHAR(64) PRIMARY KEY, ip VARCHAR(64), status VARCHAR(20), create_time TIMESTAMP);
INSERT INTO warn_center_datasource (id, datasourceName, className, conditionFields, resultType, enable) SELECT * FROM (VALUES
    ('wr-01', '代理丢失', 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.MonitorAgentLoseWarning', 'machine_id', 2, 1),
    ('wr-02', 'JVM元空间使用率', 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.JvmMetaspaceWarning', 'SERVERID', 1, 1),
    ('wr-03', '服务器句柄使用率', 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ServerHandleWarning', 'machine_id', 1, 1),
    ('wr-04', '进程句柄使用率', 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.ProcessHandleWarning', 'SERVERID', 1, 1),
    ('wr-05', '应用数据库连接', 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AppDbConnectWarning', 'SERVERID', 3, 1),
    ('wr-06', 'ES健康状态', 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.EsHealthWarning', 'SERVERID', 3, 1),
    ('wr-07', '接口响应时间', 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.PnHttpResponseTimeWarning', 'SERVERID', 1, 1),
    ('wr-08', '周边服务状态', 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.AroundServerStatusWarning', 'SERVERID', 2, 1),
    ('wr-09', '服务器自启动检查', 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SelfStartCheckWarning', 'machine_id', 3, 1),
    ('wr-10', '服务器时间偏差', 'rule-WarningRule/weaver.monitor.rule.common.dfault.warn.SystemTimeWarning', 'machine_id', 1, 1))
    v(id, datasourceName, className, conditionFields, resultType, enable)
    WHERE NOT EXISTS (SELECT 1 FROM warn_center_datasource t WHERE t.id = v.id);
INSERT INTO warn_center_option (id, warnName, description, category, datasourceId, warnWayId, high, middle, low, highFrequency, middleFrequency,
    lowFrequency, enable, deleted, def) SELECT * FROM (VALUES
    ('d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0101', '代理丢失', '机器的代理与主节点断开', 2, 'wr-01', '1', '代理丢失', NULL, NULL, 1800, 1800, 1800, 1, 0, 1),
    ('d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0102', 'JVM元空间使用率(%)', '服务1分钟内元空间平均使用率', 1, 'wr-02', '1', '95', '90', '85', 1800, 1800, 1800, 1, 0, 1),
    ('d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0103', '服务器句柄使用率(%)', '服务器6分钟内句柄平均使用率', 2, 'wr-03', '1', '90', '80', '70', 1800, 1800, 1800, 1, 0, 1),
    ('d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0104', '进程句柄使用率(%)', '服务进程6分钟内句柄平均使用率', 1, 'wr-04', '1', '90', '80', '70', 1800, 1800, 1800, 1, 0, 1),
    ('a09a3bbd-d375-baa0-39ff-10251e6291ac', '应用数据库连接', '服务所在代理无法连接其数据库，或数据库密码将过期', 1, 'wr-05', '1', '1', NULL, NULL, 1800, 1800, 1800, 1, 0, 1),
    ('d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0106', 'ES健康状态', 'Elasticsearch持续5分钟red', 3, 'wr-06', '1', '1', NULL, NULL, 1800, 1800, 1800, 1, 0, 1),
    ('d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0107', '接口响应时间(ms)', '服务最近5分钟HTTP响应时间P90的均值', 1, 'wr-07', '1', '5000', '3000', '2000', 1800, 1800, 1800, 1, 0, 1),
    ('082c434b-e504-4f84-84fd-7863383e3d85', '周边服务状态异常告警', '周边服务进程未启动或健康检查失败', 3, 'wr-08', '1', '周边服务状态异常', NULL, NULL, 1800, 1800, 1800, 1, 0, 1),
    ('d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0109', '服务器自启动检查', '/etc/crontab中未按运行用户配置应用自启动', 2, 'wr-09', '1', NULL, '1', NULL, 86400, 86400, 86400, 1, 0, 1),
    ('d7a1c0f2-0b4e-4c55-9a51-5e0b6a7c0110', '服务器时间偏差(秒)', '服务器与主节点的时间差', 2, 'wr-10', '1', '300', '180', '60', 1800, 1800, 1800, 1, 0, 1))
    v(id, warnName, description, category, datasourceId, warnWayId, high, middle, low, highFrequency, middleFrequency, lowFrequency, enable,
    deleted, def) WHERE NOT EXISTS (SELECT 1 FROM warn_center_option t WHERE t.id = v.id);
-- 022_monitor (rule-ui, upgrade centre): the upgrade tasks and the servers each upgrades
CREATE TABLE IF NOT EXISTS up_task (task_id VARCHAR(64) PRIMARY KEY, ip VARCHAR(50), status VARCHAR(50), create_time VARCHAR(30), is_pre_upgrade INT DEFAULT 0,
    pg_codes VARCHAR(2000), current_batch INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS up_process (task_id VARCHAR(64), server_id VARCHAR(64), server_name VARCHAR(200), ip VARCHAR(50), in_monitor_master INT DEFAULT 0,
    process_status VARCHAR(30), bakup_dir_name VARCHAR(500), PRIMARY KEY (task_id, server_id));
CREATE TABLE IF NOT EXISTS up_package_file (pg_code VARCHAR(64) PRIMARY KEY, pg_file_name VARCHAR(500), pg_full_path VARCHAR(1000),
    decrypt_pg_full_path VARCHAR(1000), history_full_path VARCHAR(1000), lable VARCHAR(100), md5_code VARCHAR(64), check_code VARCHAR(500),
    pg_type INT DEFAULT 0, pg_status VARCHAR(20), pglength BIGINT, create_time VARCHAR(30));
CREATE TABLE IF NOT EXISTS up_package_file_detail (pg_code VARCHAR(64), server_name VARCHAR(200), projectname VARCHAR(200), jar_list CLOB,
    del_his CLOB, PRIMARY KEY (pg_code, server_name));
-- 012_common (rule-WarningRule): the process id a robot's service scan last reported (RobotScanServerInfoHandler), which the
-- jstacks of HighActiveConnJstackRule and the metaspace limit of JvmMetaspaceWarning are taken from
ALTER TABLE server_info ADD COLUMN IF NOT EXISTS pid INT;
-- 022_monitor (upgrade centre, reports): a check's finding on one server of an upgrade task
CREATE TABLE IF NOT EXISTS up_upgrade_report (task_id VARCHAR(64), report_type VARCHAR(30), server_name VARCHAR(200), ip VARCHAR(50),
    title VARCHAR(200), detail CLOB);
-- 022_monitor (upgrade centre, execute SQL): the SQL files an upgrade executed on a service's database (SqlFileLogInfoMapper's EM log)
CREATE TABLE IF NOT EXISTS up_sqlfileloginfo (id DECIMAL(20,0) PRIMARY KEY, server_id VARCHAR(64), task_id VARCHAR(64), pgcode VARCHAR(64),
    merge_service_name VARCHAR(200), db_name VARCHAR(100) NOT NULL, sqlfilename VARCHAR(300) NOT NULL, expendtime INT, exectime TIMESTAMP,
    dest_location VARCHAR(20) DEFAULT 'EC', deleted INT DEFAULT 0);
-- 022_monitor (upgrade centre, version export): the versions the single and the merged services were upgraded to
CREATE TABLE IF NOT EXISTS up_microserviceversion (id INT AUTO_INCREMENT PRIMARY KEY, single_service_name VARCHAR(200),
    single_service_version VARCHAR(100), deleted INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS up_ecologyuplist (id INT AUTO_INCREMENT PRIMARY KEY, merge_service_name VARCHAR(200),
    merge_service_version VARCHAR(100), deleted INT DEFAULT 0);
-- 011_rule (rule-ui, install foundation): the cluster changes a migration or node copy made (ClusterChangeMsgMapper), and a split-off service's own config
-- (micro_server_detail: its task, config data id and group, InstallSecdevService/InstallEbuilderNewService), and what an
-- install task does (server_install_task.install_type: add, split, fusion...); the SQL files an install ran
-- (SqlFileLogInfoManager moves them to the finished task) are in up_sqlfileloginfo above
CREATE TABLE IF NOT EXISTS cluster_change_msg (id BIGINT AUTO_INCREMENT PRIMARY KEY, change_type VARCHAR(10), msg VARCHAR(500),
    create_time TIMESTAMP);
ALTER TABLE micro_server_detail ADD COLUMN IF NOT EXISTS task_id VARCHAR(64);
ALTER TABLE micro_server_detail ADD COLUMN IF NOT EXISTS data_id VARCHAR(500);
ALTER TABLE micro_server_detail ADD COLUMN IF NOT EXISTS group_name VARCHAR(200);
ALTER TABLE server_install_task ADD COLUMN IF NOT EXISTS install_type VARCHAR(20);
-- 011_rule (rule-ui migration): a migrated install task whose services run in containers (StartMigrationService.updatecontainer),
-- and the log of the operations on the services, which the migration's basic-data backup keeps aside with the others
ALTER TABLE server_install_task ADD COLUMN IF NOT EXISTS container INT DEFAULT 0;
CREATE TABLE IF NOT EXISTS server_manager_log (id VARCHAR(64) PRIMARY KEY, server_id VARCHAR(64), msg VARCHAR(4000), create_time TIMESTAMP);
-- 011_rule (rule-ui migration): the installed services and their log sizes, which the migration's basic-data clearing
-- (StartMigrationService.bakAndClearBasicData) deletes from
CREATE TABLE IF NOT EXISTS server_install (id VARCHAR(64) PRIMARY KEY, server_name VARCHAR(200));
CREATE TABLE IF NOT EXISTS server_log_length (id VARCHAR(64) PRIMARY KEY);
