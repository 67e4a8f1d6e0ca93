/*
 * Records which SQL script files have been run, in the table UP_SQLFILELOGINFO, which lives in
 * three kinds of database. The first is a per-server "EC" database, reached through UpDBUtils and
 * keyed by server id. The second is the "EM" database, reached through the Spring JdbcTemplate.
 * The third is a "commondb" publishing database, reached through the UpDBUtils commondb calls. The
 * static sqlmap holds the per-dialect DDL for the table. Every read filters on deleted=0, and
 * rollback sets deleted=1 instead of removing rows. Every insert writes the same nine columns and
 * draws a fresh id from generateId for each row.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.domain.SqlFileLogInfo;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

@Component
public class SqlFileLogInfoMapper extends UpBaseMapper {

	/**
	 * Fetched from the Spring context when each instance is built rather than injected, so a
	 * JdbcTemplate bean must already exist by then. Only the EM methods use it.
	 */
	private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class) ; 	
	private static Logger logger = LogManager.getLogger(SqlFileLogInfoMapper.class);
	
	/**
	 * Used in every statement below, so all three databases share one table name.
	 */
	public static String tableName = "UP_SQLFILELOGINFO";
	
	/**
	 * Maps a database type key to the ordered DDL for it: the CREATE TABLE, then two ALTERs that
	 * add deleted and pgcode to tables created without them, then indexes on sqlfilename and
	 * db_name.
	 */
	public static Map<String, List<String>> sqlmap = new HashMap<>();

    static {
        // The MySQL form is the only one that carries column comments. It is built with
        // Arrays.asList, so the list is fixed-size.
        sqlmap.put("mysql",Arrays.asList("CREATE TABLE "+tableName+"(id  decimal(20,0) primary key  comment 'ID', "
			+ " server_id varchar(64)  comment '服务id', "
			+ " task_id varchar(64)  comment '任务id', "
			+ " pgcode VARCHAR(64) comment '补丁包码', "
			+ " merge_service_name varchar(200) comment '合体服务名（ecology下一级目录）例如:weaver-allinone-base', "
			+ " db_name varchar(100) not null  comment 'dbname', "
			+ " sqlfilename varchar(300) not null comment '脚本文件名', "
			+ " expendtime int comment '脚本执行耗时', "
			+ " exectime datetime   comment '执行时间戳', "
			+ " dest_location varchar(20) default 'EC' comment 'sql脚本执行到的目标位置：EC，EM,安装时用EC默认值即可', "
			+ " deleted  int  default 0)",
			" alter table "+tableName+" add deleted  int  default 0 ",
			" alter table "+tableName+" add pgcode VARCHAR(64) ",
			" create INDEX "+tableName+"_index_sqlfilename ON "+tableName+"(sqlfilename)",
			" create INDEX "+tableName+"_index_db_name ON "+tableName+"(db_name)"
        ));
        // h2 and ob reuse the MySQL statements. Each gets its own ArrayList copy, so changing one
        // list leaves the MySQL list alone.
        sqlmap.put("h2",  new ArrayList<>(sqlmap.get("mysql")));
        sqlmap.put("ob",  new ArrayList<>(sqlmap.get("mysql")));
        
        sqlmap.put("sqlserver",Arrays.asList("CREATE TABLE "+tableName+"(id  bigint primary key , "
			+ " server_id varchar(64) , "
			+ " task_id varchar(64) , "
			+ " pgcode VARCHAR(64) , "
			+ " merge_service_name varchar(200) , "
			+ " db_name varchar(100) not null , "
			+ " sqlfilename varchar(300) not null , "
			+ " expendtime int , "
			+ " exectime datetime , "
			+ " dest_location varchar(20) default 'EC', "
			+ " deleted  int  default 0)",
			" alter table "+tableName+" add deleted  int  default 0 ",
			" alter table "+tableName+" add pgcode VARCHAR(64) ",
			"create INDEX "+tableName+"_index_sqlfilename ON "+tableName+"(sqlfilename)",
			"create INDEX "+tableName+"_index_db_name ON "+tableName+"(db_name)"
            
        ));
        
        // Oracle stores exectime as varchar2(30), while the other dialects use datetime, date or
        // timestamp. Callers therefore pass exectime as text, and the read methods return it as a
        // String.
        sqlmap.put("oracle",Arrays.asList("CREATE TABLE "+tableName+"(id number primary key , "
			+ " server_id varchar2(64) , "
			+ " task_id varchar2(64) , "
			+ " pgcode VARCHAR2(64) , "
			+ " merge_service_name varchar2(200) , "
			+ " db_name varchar2(100) not null , "
			+ " sqlfilename varchar2(300) not null , "
			+ " expendtime int , "
			+ " exectime varchar2(30) , "
			+ " dest_location varchar2(20) default 'EC', "
			+ " deleted  int  default 0 )",
			" alter table "+tableName+" add deleted  int  default 0 ",
			" alter table "+tableName+" add pgcode VARCHAR2(64) ",
			" CREATE INDEX "+tableName+"_index_sqlfilename ON "+tableName+"(sqlfilename)",
			" CREATE INDEX "+tableName+"_index_db_name ON "+tableName+"(db_name)"
            
        ));
        // oboracle and yas copy the Oracle DDL.
        sqlmap.put("oboracle",  new ArrayList<>(sqlmap.get("oracle")));
        // dm declares exectime as date and id as number. st reuses this list.
        sqlmap.put("dm",Arrays.asList("CREATE TABLE "+tableName+"(id number primary key , "
			+ " server_id varchar(64) , "
			+ " task_id varchar(64) , "
			+ " pgcode VARCHAR(64) , "
			+ " merge_service_name varchar(200) , "
			+ " db_name varchar(100) not null , "
			+ " sqlfilename varchar(300) not null , "
			+ " expendtime int , "
			+ " exectime date  , "
			+ " dest_location varchar(20) default 'EC', "
			+ " deleted  int  default 0  )",
			" alter table "+tableName+" add deleted  int  default 0 ",
			" alter table "+tableName+" add pgcode VARCHAR(64) ",
			" CREATE INDEX "+tableName+"_index_sqlfilename ON "+tableName+"(sqlfilename)",
			" CREATE INDEX "+tableName+"_index_db_name ON "+tableName+"(db_name)"
        ));
        sqlmap.put("st",  new ArrayList<>(sqlmap.get("dm")));
        // PostgreSQL form, with exectime as timestamp. og and ogoracle both copy this list, not
        // the Oracle one.
        sqlmap.put("pg",Arrays.asList("CREATE TABLE "+tableName+"(id  bigint primary key , "
			+ " server_id varchar(64) , "
			+ " task_id varchar(64) , "
			+ " pgcode VARCHAR(64) , "
			+ " merge_service_name varchar(200) , "
			+ " db_name varchar(100) not null , "
			+ " sqlfilename varchar(300) not null , "
			+ " expendtime int , "
			+ " exectime timestamp  , "
			+ " dest_location varchar(20) default 'EC' ,"
			+ "deleted  int  default 0 )",
			" alter table "+tableName+" add deleted  int  default 0 ",
			" alter table "+tableName+" add pgcode VARCHAR(64) ",
			" CREATE INDEX "+tableName+"_index_sqlfilename ON "+tableName+"(sqlfilename)",
			" CREATE INDEX "+tableName+"_index_db_name ON "+tableName+"(db_name)"
        ));
        sqlmap.put("og",  new ArrayList<>(sqlmap.get("pg")));
        sqlmap.put("ogoracle",  new ArrayList<>(sqlmap.get("pg")));
        sqlmap.put("yas", new ArrayList<>(sqlmap.get("oracle")));
    }
    
   
//------------------------------------------ec库
	public List<SqlFileLogInfo> getListInEc(String serverId) {
		// A new UpDBUtils is made per call, so cursor state is never shared between methods.
		UpDBUtils rs = new UpDBUtils();	
		List<SqlFileLogInfo> list = new ArrayList<>();
		// The db name only gates the query. The SELECT itself reads every non-deleted row of the
		// server's table without filtering on db_name.
		String dbname = getDbNameByServerId(serverId);
		if(Util.isBlank(dbname)) {
			return list;
		}
		// Concatenates only the constant table name. No caller data enters this SQL.
		String sql = "select * from " + tableName+" where deleted=0 ";	
		rs.executeSqlNew(serverId,sql,true) ;	
		while(rs.next()){
			// The server id comes from the argument, not from the server_id column. taskId and
			// destLocation are left unset.
			SqlFileLogInfo d = new SqlFileLogInfo(serverId);
		    d.setId(rs.getString("id"));
		    d.setMergeServiceName(rs.getString("merge_service_name"));
		    d.setSqlFileName(rs.getString("sqlfilename"));
		    d.setPgcode(rs.getString("pgcode"));
		    d.setDbName(rs.getString("db_name"));
		    // Long.parseLong throws NumberFormatException on a null or non-numeric value, so a row
		    // with NULL expendtime aborts the whole listing.
		    d.setExpendTime(Long.parseLong(rs.getString("expendtime")));
		    d.setExecTime(rs.getString("exectime"));
		    list.add(d);
		}
		return list;
	}
	
	
	public List<String> getSqlfilenameListInEc(String serverId) {
		UpDBUtils rs = new UpDBUtils();	
		List<String> list = new ArrayList<>();
		// Returns an empty list when the server has no resolvable db name, before any query runs.
		String dbname = getDbNameByServerId(serverId);
		if(Util.isBlank(dbname)) {
			return list;
		}
		String sql = "select sqlfilename from " +tableName+" where deleted=0 ";	
		rs.executeSqlNew(serverId,sql,true) ;	
		while(rs.next()){			
		    list.add(rs.getString("sqlfilename"));
		}
		return list;
	}
	
	public List<String> getSqlfilenameListInCommondb() {
		UpDBUtils rs = new UpDBUtils();	
		List<String> list = new ArrayList<>();
		String sql = "select sqlfilename from " + tableName+" where deleted=0 ";	
		// Runs against the publishing database, so no server id or db name is involved.
		rs.executeCommondbSql(sql,true) ;	
		while(rs.next()){			
		    list.add(rs.getString("sqlfilename"));
		}
		return list;
	}

	
	public List<SqlFileLogInfo> queryInEc(String serverId,String filename) {
		UpDBUtils rs = new UpDBUtils();	
		List<SqlFileLogInfo> list = new ArrayList<>();
		String dbname = getDbNameByServerId(serverId);
		if(Util.isBlank(dbname)) {
			return list;
		}
		// The file name is bound as a parameter. It must match sqlfilename exactly; there are no
		// wildcards.
		String sql = "select * from " + tableName+" where deleted=0 and  "+" sqlfilename =? ";	
		rs.executeSqlNew(serverId,sql,true,filename) ;

		while(rs.next()){
			SqlFileLogInfo d = new SqlFileLogInfo(serverId);
		    d.setId(rs.getString("id"));
		    d.setMergeServiceName(rs.getString("merge_service_name"));
		    d.setSqlFileName(rs.getString("sqlfilename"));
		    d.setPgcode(rs.getString("pgcode"));
		    d.setDbName(rs.getString("db_name"));
		    d.setExpendTime(Long.parseLong(rs.getString("expendtime")));
		    d.setExecTime(rs.getString("exectime"));
		    list.add(d);
		}
		return list;
	}
	
	//查询最后一次执行(安装)sql文件记录
	public List<SqlFileLogInfo> queryLastOneInEc(String serverId,List<String> excludeTaskIds) {
		UpDBUtils rs = new UpDBUtils();	
		List<SqlFileLogInfo> list = new ArrayList<>();
		String sql = "" ;
		Object[] params = null;
		// With no exclusions, the subquery picks the largest id among all non-deleted rows.
		if(Util.isEmpty(excludeTaskIds)) {
			sql = "select * from " + tableName+ " us  where deleted =0 and id=( select max(id) from up_sqlfileloginfo where deleted=0)"; 
		}else {
			// Builds one placeholder per excluded id. For three ids the string becomes "?,?,?".
			StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < excludeTaskIds.size(); i++) {
                  if (i > 0) placeholders.append(",");
                  placeholders.append("?");
            }
            // Under standard SQL NOT IN semantics, a row whose task_id is NULL is never a
            // candidate once exclusions are given.
            sql = "select * from " + tableName+ " us  where deleted =0 and id=( select max(id) from up_sqlfileloginfo where deleted=0 and task_id not in ("
            		+ placeholders.toString()+") )";
            // The ids are bound in list order, matching the placeholders one to one.
            params = excludeTaskIds.toArray(new String[0]);
		}		
		
		// The varargs form is used only when there are parameters to bind.
		boolean execSuccess = params != null ? rs.executeSqlNew(serverId, sql, true, params) : rs.executeSqlNew(serverId, sql, true) ;
			if (!execSuccess) {
				// A failed execution returns null, while a successful query with no match returns
				// an empty list, so callers must handle both.
				return null;
			}
			while (rs.next()) {
				// At most one row is expected, unless several non-deleted rows share the maximum
				// id.
				SqlFileLogInfo d = new SqlFileLogInfo(serverId);
				d.setId(rs.getString("id"));
			    d.setMergeServiceName(rs.getString("merge_service_name"));
			    d.setSqlFileName(rs.getString("sqlfilename"));
			    d.setPgcode(rs.getString("pgcode"));
			    d.setDbName(rs.getString("db_name"));
			    d.setExpendTime(Long.parseLong(rs.getString("expendtime")));
			    d.setExecTime(rs.getString("exectime"));
			    list.add(d);
			}			
		return list;
	}
	
	//查询最后一次执行(安装)sql文件记录 发布库
	public List<SqlFileLogInfo> queryLastOneInCommondb(List<String> excludeTaskIds) {
		UpDBUtils rs = new UpDBUtils();	
		List<SqlFileLogInfo> list = new ArrayList<>();
		String sql = "" ;
		Object[] params = null;
		if(Util.isEmpty(excludeTaskIds)) {
			sql = "select * from " + tableName+ " us  where deleted =0 and id=( select max(id) from up_sqlfileloginfo where deleted=0)"; 
		}else {
			StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < excludeTaskIds.size(); i++) {
                  if (i > 0) placeholders.append(",");
                  placeholders.append("?");
            }
            sql = "select * from " + tableName+ " us  where deleted =0 and id=( select max(id) from up_sqlfileloginfo where deleted=0 and task_id not in ("
            		+ placeholders.toString()+") )";
            params = excludeTaskIds.toArray(new String[0]);
		}	
		// Mirrors queryLastOneInEc against the publishing database, with the same null-on-failure
		// rule.
		boolean execSuccess = params != null ? rs.executeCommondbSql(sql, true, params) : rs.executeCommondbSql(sql, true) ;		
		if (!execSuccess) {
			return null;
		}
		while(rs.next()){
			// Publishing rows get an empty server id because no server is involved.
			SqlFileLogInfo d = new SqlFileLogInfo("");
		    d.setId(rs.getString("id"));
		    d.setMergeServiceName(rs.getString("merge_service_name"));
		    d.setSqlFileName(rs.getString("sqlfilename"));
		    d.setPgcode(rs.getString("pgcode"));
		    d.setDbName(rs.getString("db_name"));
		    d.setExpendTime(Long.parseLong(rs.getString("expendtime")));
		    d.setExecTime(rs.getString("exectime"));
		    list.add(d);
		}		
		return list;
	}
	
	//查询sql文件总数
	public int countAllInEc(String serverId,List<String> excludeTaskIds) {
		UpDBUtils rs = new UpDBUtils();	
		String sql = "" ;
		Object[] params = null;
		if(Util.isEmpty(excludeTaskIds)) {
			// Counts only non-deleted rows. count(1) is aliased so the value can be read by name.
			sql = "select count(1) as countNum from " + tableName+ " where deleted=0"; 
		}else {
			StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < excludeTaskIds.size(); i++) {
                  if (i > 0) placeholders.append(",");
                  placeholders.append("?");
            }
            sql = "select count(1) as countNum from " + tableName+ " where deleted=0 and task_id not in ("
                		+ placeholders.toString()+")";
            params = excludeTaskIds.toArray(new String[0]);
		}
		
		// The count comes from the first row. If the query yields no row, the method returns 0.
		boolean execSuccess = params != null ? rs.executeSqlNew(serverId, sql, true, params) : rs.executeSqlNew(serverId, sql, true) ;
		if (rs.next()) {
			return rs.getInt("countNum");
		}
		return 0;
	}
		
	//查询sql文件总数 发布库
	public int countAllInCommondb(List<String> excludeTaskIds) {
		UpDBUtils rs = new UpDBUtils();	
		String sql = "" ;
		Object[] params = null;
		if(Util.isEmpty(excludeTaskIds)) {
			sql = "select count(1) as countNum from " + tableName; 
		}else {
			StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < excludeTaskIds.size(); i++) {
                  if (i > 0) placeholders.append(",");
                  placeholders.append("?");
            }
            sql = "select count(1) as countNum from " + tableName+ " where deleted=0 and task_id not in ("
                		+ placeholders.toString()+")";
            params = excludeTaskIds.toArray(new String[0]);
		}		
		
		// Reads the single aggregate row when present, otherwise 0.
		boolean execSuccess = params != null ? rs.executeCommondbSql(sql, true, params) : rs.executeCommondbSql(sql, true) ;
		if (rs.next()) {
			return rs.getInt("countNum");
		}
		return 0;
	}
	
	
//------------------------------------------em库	
	public List<SqlFileLogInfo> getListInEm(String serverId) {
		// Delegates with a null location, which selects the branch that does not filter on
		// dest_location.
		return getListInEm(serverId,null);
	}
	
	
	public List<SqlFileLogInfo> queryInEm(String serverId,String sqlfilename,String dest_location) {
		// The EM lookup is keyed by the db name resolved from the server id, not by the server id
		// itself.
		String dbname = getDbNameByServerId(serverId);
		if(Util.isBlank(dbname)) {
			return new ArrayList<>();
		}
		List<SqlFileLogInfo> doList =null;
		// A blank location drops the dest_location condition rather than matching empty values.
		if(!Util.isBlank(dest_location)) {
			String sql = "select * from " + tableName+" where deleted=0 and "+" sqlfilename =? and  db_name=? and dest_location=? ";
			// Rows are mapped by upSqlFileLogInfoBeanRemoteRowMapper, which, unlike the EC loops,
			// also fills taskId and reads server_id from the row.
			doList = jdbcTemplate.query(sql,new  Object[] { sqlfilename, dbname, dest_location }, upSqlFileLogInfoBeanRemoteRowMapper);
		}else {
			String sql = "select * from " + tableName+" where deleted=0 and "+" sqlfilename =? and  db_name=?  ";
			doList = jdbcTemplate.query(sql,new  Object[] { sqlfilename, dbname }, upSqlFileLogInfoBeanRemoteRowMapper);
		}	
		return doList;
	}
	public List<SqlFileLogInfo> getListInEm(String serverId,String dest_location) {
		String dbname = getDbNameByServerId(serverId);
		if(Util.isBlank(dbname)) {
			return new ArrayList<>();
		}
		List<SqlFileLogInfo> doList =null;
		// Same location rule as queryInEm: non-blank filters, blank matches every location.
		if(!Util.isBlank(dest_location)) {
			String sql = "select * from " + tableName+" where  deleted=0 and db_name=? and dest_location=? ";
			doList = jdbcTemplate.query(sql,new  Object[] { dbname, dest_location }, upSqlFileLogInfoBeanRemoteRowMapper);
		}else {
			String sql = "select * from " + tableName+" where  deleted=0 and db_name=?  ";
			doList = jdbcTemplate.query(sql,new  Object[] { dbname }, upSqlFileLogInfoBeanRemoteRowMapper);
		}		
		return doList;
	}	
	
	/**
	 * The dbname is taken directly, not resolved from a server id. Rows with a null or empty
	 * task_id are treated as install-time records.
	 */
	public List<SqlFileLogInfo> getInstallSqlList4Em(String dbname,String dest_location) {

		if(Util.isBlank(dbname)) {
			return new ArrayList<>();
		}
		List<SqlFileLogInfo> doList =null;
		if(!Util.isBlank(dest_location)) {
			// The task_id test covers both NULL and the empty string, since inserts may store
			// either.
			String sql = "select * from " + tableName+" where deleted=0 and  "
				  +" db_name=? and dest_location=? and  (task_id is null or task_id='')";
			doList = jdbcTemplate.query(sql,new  Object[] {  dbname, dest_location }, upSqlFileLogInfoBeanRemoteRowMapper);
		}else {
			String sql = "select * from " + tableName+" where  deleted=0 and "
					  +" db_name=?  and  (task_id is null or task_id='') ";

			doList = jdbcTemplate.query(sql,new  Object[] {  dbname }, upSqlFileLogInfoBeanRemoteRowMapper);
		}	
		return doList;
	}
	
	
	/**
	 * Lists each database that has at least one non-deleted install-time row. DISTINCT removes
	 * repeats.
	 */
	public List<String> getAllInstallDbList4Em() {
		String sql = "select distinct db_name from " + tableName+" where deleted=0 and "
				  +"  (task_id is null or task_id='') ";
		return jdbcTemplate.queryForList(sql,String.class);
	}	
	
	/**
	 * The complement of getInstallSqlList4Em: it keeps only rows whose task_id is set and
	 * non-empty.
	 */
	public List<SqlFileLogInfo> getExecutedSqlList4Em(String dbname,String dest_location) {

		if(Util.isBlank(dbname)) {
			return new ArrayList<>();
		}
		List<SqlFileLogInfo> doList =null;
		if(!Util.isBlank(dest_location)) {
			// The CASE turns the empty-string test into 0 or 1, so a row passes only when task_id
			// is non-null and not ''.
			String sql = "select * from " + tableName+" where deleted=0 and  "
				  +" db_name=? and dest_location=? and  task_id is not null and (case when task_id='' then 0 else 1 end)=1 ";
			doList = jdbcTemplate.query(sql,new  Object[] { dbname, dest_location }, upSqlFileLogInfoBeanRemoteRowMapper);
		}else {
			String sql = "select * from " + tableName+" where  deleted=0 and "
					  +" db_name=?  and  task_id is not null and (case when task_id='' then 0 else 1 end)=1 ";
			doList = jdbcTemplate.query(sql,new  Object[] {  dbname }, upSqlFileLogInfoBeanRemoteRowMapper);
		}	
		return doList;
	}
	
	
	/**
	 * Shared by all JdbcTemplate reads. It is called once per result row, and the row index is
	 * unused.
	 */
	private RowMapper<SqlFileLogInfo> upSqlFileLogInfoBeanRemoteRowMapper =(rs, i) -> {
	
		try {
			// The server id is taken from the stored row, so EM results keep the server that wrote
			// them.
			String serverId = rs.getString("server_id");
			SqlFileLogInfo d = new  SqlFileLogInfo(serverId);
			d.setId(rs.getString("id"));
			d.setTaskId(rs.getString("task_id"));
		    d.setMergeServiceName(rs.getString("merge_service_name"));
		    d.setSqlFileName(rs.getString("sqlfilename"));
		    d.setPgcode(rs.getString("pgcode"));
		    d.setDbName(rs.getString("db_name"));
		    // getLong returns 0 for SQL NULL under JDBC, so a missing expendtime becomes 0 here
		    // instead of failing.
		    d.setExpendTime(Long.parseLong(String.valueOf(rs.getLong("expendtime"))));	
		    // String.valueOf turns a null exectime into the text "null".
		    d.setExecTime(String.valueOf(rs.getString("exectime")));
			return d;
		} catch (Exception e) {
			logger.error("SqlFileLogInfoMapper row mapper error", e);
			// Rethrown as SQLException so JdbcTemplate translates it into its own
			// DataAccessException.
			throw new SQLException("SqlFileLogInfoMapper row mapper error", e);
		}
		
	};
	

	public void addOne2Em(SqlFileLogInfo d) {
		// Rows without a db name are silently skipped, because every EM read filters by db_name.
		if(Util.isBlank(d.getDbName())) {
			return ;
		}
		// pgcode and deleted are not inserted, so pgcode stays NULL and deleted takes its column
		// default of 0.
		String sql = "insert into "+tableName+"(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?) ";
		// The id comes from generateId at insert time; any id already on the object is ignored.
		jdbcTemplate.update(sql, 
				generateId(),
				d.getServerId(),
				d.getTaskId(),
				d.getMergeServiceName(),
				d.getSqlFileName(),
				d.getDbName(),
				d.getExpendTime(),
				d.getExecTime(),
				Util.null2String(d.getDestLocation())
		);
	}
	
	/**
	 * An empty or null list returns at once without touching the database.
	 */
	public void batchAdd2Em(List<SqlFileLogInfo> sqlFileLogInfos) {
		if(Util.isEmpty(sqlFileLogInfos)) {
			return ;
		}
		String sql = "insert into "+tableName+"(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?) ";
		List<Object[]> batchArgs = new ArrayList<>();
		for(SqlFileLogInfo d :sqlFileLogInfos) {
			// Parameter order must follow the column list above, with dest_location last.
			batchArgs.add(new Object[] {	
					generateId(),
					d.getServerId(),
					d.getTaskId(),
				    d.getMergeServiceName(),
				    d.getSqlFileName(),
				    d.getDbName(),
				    d.getExpendTime(),
				    d.getExecTime(),
				    Util.null2String(d.getDestLocation())
					});	
		}
		// Sends all rows as one JDBC batch through JdbcTemplate.
		jdbcTemplate.batchUpdate(sql, batchArgs);
	}
	
//------------------------------------------ec库
	public boolean addOne2Ec(SqlFileLogInfo d) {
		// Returns false for a missing db name, so callers can tell a skipped row from a failed
		// insert only by checking the db name first.
		if(Util.isBlank(d.getDbName())) {
			return false;
		}
		UpDBUtils rs = new UpDBUtils();	 
		String sql = "insert into "+tableName+"(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
		// The target database is picked by the object's own server id. The boolean comes directly
		// from UpDBUtils.
		return rs.executeSqlNew(d.getServerId(),sql,false,
				generateId(),
				d.getServerId(),
				d.getTaskId(),
			    d.getMergeServiceName(),
			    d.getSqlFileName(),
			    d.getDbName(),
			    d.getExpendTime(),
			    d.getExecTime(),
			    Util.null2String(d.getDestLocation())
		);
	}
	
	/**
	 * Writes through a caller-supplied connection that this method leaves open. The caller keeps
	 * ownership of it and is responsible for committing and closing it.
	 */
	public boolean addOne2EcButDontCloseConn(Connection conn, SqlFileLogInfo d) {
		if(Util.isBlank(d.getDbName())) {
			return false;
		}
		UpDBUtils rs = new UpDBUtils();	  
		String sql = "insert into "+tableName+"(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
		// Same nine values and order as addOne2Ec.
		return rs.executeButDontCloseConn(conn, sql, false,
				generateId(),
				d.getServerId(),
				d.getTaskId(),
			    d.getMergeServiceName(),
			    d.getSqlFileName(),
			    d.getDbName(),
			    d.getExpendTime(),
			    d.getExecTime(),
			    Util.null2String(d.getDestLocation())
		);
	}	
	
	public void batchAdd2Ec(List<SqlFileLogInfo> sqlFileLogInfos) {
		if(Util.isEmpty(sqlFileLogInfos)) {
			return ;
		}
		// The rows are sent to the database of the first element's server id. Callers should
		// therefore pass records that belong to one server.
		UpDBUtils rs = new UpDBUtils();	
		String sql = "insert into "+tableName+"(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
		List<Object[]> batchArgs = new ArrayList<>();
		// Each element gets its own generated id.
		for(SqlFileLogInfo d :sqlFileLogInfos) {
			batchArgs.add(new Object[] {	
					generateId(),
					d.getServerId(),
					d.getTaskId(),
				    d.getMergeServiceName(),
				    d.getSqlFileName(),
				    d.getDbName(),
				    d.getExpendTime(),
				    d.getExecTime(),
				    Util.null2String(d.getDestLocation())
					});	
		}
		rs.executeSqlNew(sqlFileLogInfos.get(0).getServerId(),sql,false,new Object[]{batchArgs} );
	}
	
	
//------------------------------------------发布库
	
	
	public void addOne2Commondb(SqlFileLogInfo d) {
		// Install and execution records without a db name are not written to the publishing
		// database either. This method returns no result.
		if(Util.isBlank(d.getDbName())) {
			return ;
		}
		UpDBUtils rs = new UpDBUtils();	 
		String sql = "insert into "+tableName+"(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
		rs.executeCommondbSql(sql,false,
				generateId(),
				d.getServerId(),
				d.getTaskId(),
			    d.getMergeServiceName(),
			    d.getSqlFileName(),
			    d.getDbName(),
			    d.getExpendTime(),
			    d.getExecTime(),
			    Util.null2String(d.getDestLocation())
		);
	}
	
	/**
	 * Returns false for an empty list, otherwise the result reported by UpDBUtils for the batch.
	 */
	public boolean batchAdd2Commondb(List<SqlFileLogInfo> sqlFileLogInfos) {
		if(Util.isEmpty(sqlFileLogInfos)) {
			return false;
		}
		UpDBUtils rs = new UpDBUtils();	
		String sql = "insert into "+tableName+"(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
		List<Object[]> batchArgs = new ArrayList<>();
		for(SqlFileLogInfo d :sqlFileLogInfos) {
			batchArgs.add(new Object[] {	
					generateId(),
					d.getServerId(),
					d.getTaskId(),
				    d.getMergeServiceName(),
				    d.getSqlFileName(),
				    d.getDbName(),
				    d.getExpendTime(),
				    d.getExecTime(),
				    Util.null2String(d.getDestLocation())
					});	
		}
		// All rows go in a single batch call to the publishing database.
		return rs.batchExecuteCommondbSql(sql, batchArgs);
	}
	
	/**
	 * Batch form of addOne2EcButDontCloseConn. The caller's connection is reused and stays open
	 * after the batch.
	 */
	public boolean batchAdd2CommondbButDontCloseConn(Connection conn, List<SqlFileLogInfo> sqlFileLogInfos) {
		if(Util.isEmpty(sqlFileLogInfos)) {
			return false;
		}
		UpDBUtils rs = new UpDBUtils();	
		String sql = "insert into "+tableName+"(id,server_id,task_id,merge_service_name,sqlfilename,db_name,expendtime,exectime,dest_location) values (?,?,?,?,?,?,?,?,?)";
		List<Object[]> batchArgs = new ArrayList<>();
		for(SqlFileLogInfo d :sqlFileLogInfos) {
			batchArgs.add(new Object[] {	
					generateId(),
					d.getServerId(),
					d.getTaskId(),
				    d.getMergeServiceName(),
				    d.getSqlFileName(),
				    d.getDbName(),
				    d.getExpendTime(),
				    d.getExecTime(),
				    Util.null2String(d.getDestLocation())
					});	
		}
		return rs.batchExecuteButDontCloseConn(conn, sql, batchArgs);
	}
	
	
	public boolean deleteVersionRecord4RollbackInEm(String taskId, String serverName) throws Exception {
		// Both arguments are required. A blank one throws before any SQL runs.
		if (Util.isBlank(taskId) || Util.isBlank(serverName)) {
			throw new Exception("回滚脚本执行记录异常：缺少必要参数支持！");
		}
		// ?是参数的占位符
		String sql = "update " + tableName
				+ " set deleted=1 where task_id=? and  merge_service_name=? and sqlfilename like 'upgrade_%'";
		// Only rows of this task and merged service whose name starts with "upgrade" are marked
		// deleted. In LIKE, "_" matches any single character, so "upgrade_x.sql" and
		// "upgradeAx.sql" both match.
		try {
			// True when at least one row was marked; zero matches gives false, not an exception.
			return jdbcTemplate.update(sql, taskId, serverName) > 0;
		} catch (Exception e) {
			// The cause is folded into the message text rather than chained as the exception
			// cause.
			throw new Exception("数据库执行脚本失败！" + e);
		}
	}

	/**
	 * 回滚删除版本记录
	 */
	public boolean deleteVersionRecord4RollbackInEc(String serverId, String taskId, String serverName)
			throws Exception {
		// EC form of the rollback, which also requires the server id to choose the target
		// database.
		if (Util.isBlank(serverId) || Util.isBlank(taskId) || Util.isBlank(serverName)) {
			throw new Exception("回滚脚本执行记录异常：缺少必要参数支持！");
		}
		UpDBUtils rs = new UpDBUtils();
		String sql = "update " + tableName
				+ " set deleted=1  where task_id=? and  merge_service_name=? and sqlfilename like 'upgrade_%'";
		// Returns the UpDBUtils result, which reports whether the statement ran, not how many rows
		// changed.
		return rs.executeSqlNew(serverId,sql, false, 
				taskId, serverName) ;
	}
	
	public List<SqlFileLogInfo> queryByTaskIdAndServerNameInEm(String  taskId, String serverName) throws Exception {
		// Matches the task and the merged service name exactly, among non-deleted rows only.
		String sql = "select * from " + tableName+" where  deleted=0 and task_id=? and merge_service_name=? ";
		return jdbcTemplate.query(sql,new  Object[] { taskId, serverName }, upSqlFileLogInfoBeanRemoteRowMapper);
	}
	
	public List<String> querySqlFileNameByTaskIdAndServerNameInEm(String  taskId, String serverName) throws Exception {
		String sql = "select sqlfilename from " + tableName+" where  deleted=0 "
				+ " and task_id=? and merge_service_name=? ";
		// Returns just the file names, one per matching row; duplicates are kept.
		return jdbcTemplate.queryForList(sql,new  Object[] { taskId, serverName }, String.class);
	}
	
	
	public void chaifen(String oldDbName,String newDbName,String oldServerName,String newServerName) {
	}
	
}
