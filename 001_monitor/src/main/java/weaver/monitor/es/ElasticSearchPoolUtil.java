/*
 * Keeps one process-wide Apache Commons pool of Elasticsearch high-level clients. The static
 * initializer first reads optional overrides from esPool.properties, which also pushes the cluster
 * address and credentials into EsClientPoolFactory, and then builds the pool config and the pool
 * around that factory. Callers borrow a client with getClient and must hand the same client back
 * with returnClient so that it becomes idle again. getPoolStats reports active, idle and waiting
 * counts.
 */
package weaver.monitor.es;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.elasticsearch.client.RestHighLevelClient;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.util.PropUtil;

public class ElasticSearchPoolUtil {

	/**
	 * Defaults used when esPool.properties is absent or unreadable, or when it gives a blank,
	 * non-numeric or non-positive value for the key.
	 */
	private static int maxTotal = 32;
	private static int maxIdle = 16;
	private static int minIdle = 1;
	private static int maxWaitSeconds = 5;

	private static Logger log = Logger.getLogger(ElasticSearchPoolUtil.class);
	private static GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
	private static EsClientPoolFactory esClientPoolFactory;
	private static GenericObjectPool<RestHighLevelClient> clientPool;

	static {
		// 尝试从配置文件读取连接池参数
		loadPoolConfig();

		poolConfig.setMaxTotal(maxTotal); // 最大连接数
		poolConfig.setMaxIdle(maxIdle); // 最大空闲连接数
		poolConfig.setMinIdle(minIdle); // 最小空闲连接数
		// Seconds are converted with a long multiply, so the default 5 becomes 5000 ms; with
		// blocking enabled, a borrow that waits longer than this fails.
		poolConfig.setMaxWaitMillis(maxWaitSeconds * 1000L); // 等待连接最大时间

		// 其他参数
		poolConfig.setLifo(true); // 是否栈式
		poolConfig.setBlockWhenExhausted(true); // 当连接池资源耗尽时，阻塞
		// Borrow-time validation calls EsClientPoolFactory.validateObject, which only checks that
		// the client is non-null.
		poolConfig.setTestOnBorrow(true); // 每次连接从连接池取出的时候，是否进行验证
		poolConfig.setTestOnReturn(false); // 归还连接到连接池时，是否验证该连接还正常使用
		poolConfig.setJmxEnabled(false); // 禁用JMX
		esClientPoolFactory = new EsClientPoolFactory();
		clientPool = new GenericObjectPool<RestHighLevelClient>(esClientPoolFactory, poolConfig);
	}

	/**
	 * 尝试从扩展配置目录下的 esPool.properties 读取连接池参数， 不存在则使用默认值
	 */
	private static void loadPoolConfig() {
		// Any failure is logged rather than thrown, so class initialization still completes and
		// the pool is built with the default values.
		try {
			File f = new File(RuntimeUtil.getExtConfigFilePath(), "esPool.properties");
			if (!f.exists()) {
				return;
			}
			Properties p = PropUtil.getProperties(f);
			if (p == null) {
				return;
			}
			maxTotal = getInt(p, "esPool.maxTotal", maxTotal);
			maxIdle = getInt(p, "esPool.maxIdle", maxIdle);
			minIdle = getInt(p, "esPool.minIdle", minIdle);
			maxWaitSeconds = getInt(p, "esPool.maxWaitSeconds", maxWaitSeconds);
			// the Elasticsearch the pool connects to: es.ip (comma separated), es.port, es.userName, es.password
			EsClientPoolFactory.init(p.getProperty("es.ip", ""), getInt(p, "es.port", EsClientPoolFactory.ES_PORT),
					p.getProperty("es.userName", ""), p.getProperty("es.password", ""));
		} catch (Throwable t) {
			log.warn("读取 esPool.properties 失败，使用默认连接池参数", t);
		}
	}

	private static int getInt(Properties p, String key, int defaultValue) {
		try {
			String v = p.getProperty(key);
			if (StringUtils.isBlank(v)) {
				return defaultValue;
			}
			int n = Integer.parseInt(v.trim());
			// Zero or negative values fall back as well: "0" for maxIdle keeps 16, " 8 " becomes 8
			// after trimming, and "abc" throws NumberFormatException, which is logged below and
			// also yields the default.
			return n > 0 ? n : defaultValue;
		} catch (Throwable t) {
			log.warn("配置项 " + key + " 值非法，使用默认值 " + defaultValue);
			return defaultValue;
		}
	}

	public static RestHighLevelClient getClient() throws Exception {
		try {
			// With no cluster address configured, this returns null instead of borrowing, so
			// callers must null-check. A whitespace-only address passes this check, fails in
			// makeObject, and surfaces here as a logged and rethrown exception.
			if (StringUtils.isEmpty(EsClientPoolFactory.ES_IP)) {
				return null;
			}
			RestHighLevelClient esclient = clientPool.borrowObject();
			if (esclient == null) {
				throw new IllegalStateException("从ES连接池取到null对象, ES_IP=" + EsClientPoolFactory.ES_IP);
			}
			return esclient;
		} catch (Throwable t) {
			log.error("从连接池中获取es连接异常, ES_IP=" + EsClientPoolFactory.ES_IP, t);
			throw t;
		}
	}

	/**
	 * Null is ignored. Returning an object that is not part of this pool, or returning one twice,
	 * makes returnObject throw, and that exception is only logged.
	 */
	public static void returnClient(RestHighLevelClient client) {
		if (client == null) {
			return;
		}
		try {
			clientPool.returnObject(client);
		} catch (Throwable t) {
			log.error("归还ES连接到连接池异常, ES_IP=" + EsClientPoolFactory.ES_IP, t);
		}
	}

	/**
	 * 获取连接池状态
	 */
	public static String getPoolStats() {
		try {
			return "numActive=" + clientPool.getNumActive() + ", numIdle=" + clientPool.getNumIdle()
					+ ", numWaiters=" + clientPool.getNumWaiters();
		} catch (Throwable t) {
			return "获取连接池统计失败: " + t.getMessage();
		}
	}

}
