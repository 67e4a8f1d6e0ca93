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
CREATE TABLE IF NOT EXISTS server_install_task (id VARCHAR(64) PRIMARY KEY, task_id VARCHAR(64), status INT, deleted INT);
CREATE TABLE IF NOT EXISTS monitor_key_value (m_key VARCHAR(200) PRIMARY KEY, m_value VARCHAR(4000));
CREATE TABLE IF NOT EXISTS monitor_check (id VARCHAR(64) PRIMARY KEY, check_json VARCHAR(200), memo VARCHAR(500));
CREATE TABLE IF NOT EXISTS monitor_ip_req (id INT AUTO_INCREMENT PRIMARY KEY, ip VARCHAR(64), status VARCHAR(2));
CREATE TABLE IF NOT EXISTS monitor_system_settings (set_name VARCHAR(200) PRIMARY KEY, set_value VARCHAR(4000));
CREATE TABLE IF NOT EXISTS monitor_user (id VARCHAR(64) PRIMARY KEY, user_name VARCHAR(100), pass_word VARCHAR(100), perms VARCHAR(2000));
-- the robots' CPU samples (total_cpu a fraction, info_time as Const.SIMPLE_DATE_FORMAT)
CREATE TABLE IF NOT EXISTS cpu_info (id INT AUTO_INCREMENT PRIMARY KEY, info_time VARCHAR(32), total_cpu FLOAT, ip VARCHAR(64));
-- what the robots' server plugin sends to the handlers of rule-server
CREATE TABLE IF NOT EXISTS cpu_detail_info (id INT AUTO_INCREMENT PRIMARY KEY, info_time DATETIME, us FLOAT, sy FLOAT, ni FLOAT, id_val FLOAT,
    wa FLOAT, hi FLOAT, si FLOAT, st FLOAT, ip VARCHAR(64));
CREATE TABLE IF NOT EXISTS server_handle_info (id INT AUTO_INCREMENT PRIMARY KEY, info_time DATETIME, current_handles BIGINT, max_handles BIGINT,
    ip VARCHAR(64));
CREATE TABLE IF NOT EXISTS IO_INFO (ID INT AUTO_INCREMENT PRIMARY KEY, INFO_TIME DATETIME, DEVICE VARCHAR(50), READ FLOAT, WRITE FLOAT, WA FLOAT,
    IP VARCHAR(64));
CREATE TABLE IF NOT EXISTS disk_info (id INT AUTO_INCREMENT PRIMARY KEY, shell_path VARCHAR(500), total INT, used INT, unused INT,
    percentage DECIMAL(10, 4), ip VARCHAR(64), info_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
