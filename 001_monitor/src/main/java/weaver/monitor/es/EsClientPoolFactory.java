/*
 * Creates and disposes Elasticsearch clients for the pool in ElasticSearchPoolUtil. Connection
 * settings are static fields shared by the process: init writes them during that class's
 * configuration loading, and makeObject reads them each time it builds a client through
 * EsClientFactory's HTTP basic-credentials method. Destroying a client closes it, validating it
 * only checks that it is non-null, and activating or passivating it only logs.
 */
package weaver.monitor.es;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.elasticsearch.client.RestHighLevelClient;

import weaver.monitor.log.Logger;

public class EsClientPoolFactory implements PooledObjectFactory<RestHighLevelClient> {

	/**
	 * Empty by default, so without a configured es.ip makeObject refuses to create clients and
	 * getClient returns null.
	 */
	public static String ES_IP = "";
	public static int ES_PORT = 9200;
	public static String userName = "";
	public static String password = "";

	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * 由外部初始化
	 */
	public static void init(String esIp, Integer esPort, String un, String pw) {
		// Only clients made after this call see the new values; clients already pooled keep the
		// settings they were built with.
		ES_IP = esIp;
		ES_PORT = esPort;
		userName = un;
		password = pw;
	}

	@Override
	public void activateObject(PooledObject<RestHighLevelClient> pooledObject) throws Exception {
		log.debug("activateObject");
	}

	@Override
	public void destroyObject(PooledObject<RestHighLevelClient> pooledObject) throws Exception {
		// Close errors are logged and swallowed so the pool can still discard the object.
		try {
			RestHighLevelClient highLevelClient = pooledObject == null ? null : pooledObject.getObject();
			if (highLevelClient != null) {
				highLevelClient.close();
			}
		} catch (Throwable t) {
			log.error("销毁es连接池中的连接异常！", t);
		}
	}

	@Override
	public PooledObject<RestHighLevelClient> makeObject() {
		if (StringUtils.isBlank(ES_IP)) {
			throw new IllegalStateException("ES_IP 未初始化，不能创建 ES 连接（ES_IP=" + ES_IP + "）");
		}
		RestHighLevelClient esClient;
		// A failure while building the client is rethrown as IllegalStateException carrying the
		// address and port, and the pool passes it on through borrowObject to the caller of
		// getClient.
		try {
			EsClientFactory factory = new EsClientFactory(ES_IP, ES_PORT, userName, password);
			esClient = factory.connEsClusterByHttpWithCredentials();
		} catch (Throwable e) {
			log.error("es连接创建失败，请检查配置。ES_IP=" + ES_IP + " ES_PORT=" + ES_PORT, e);
			throw new IllegalStateException("ES 连接创建失败, ES_IP=" + ES_IP + " ES_PORT=" + ES_PORT, e);
		}
		if (esClient == null) {
			throw new IllegalStateException("ES 连接创建返回 null, ES_IP=" + ES_IP + " ES_PORT=" + ES_PORT);
		}
		return new DefaultPooledObject<RestHighLevelClient>(esClient);
	}

	@Override
	public void passivateObject(PooledObject<RestHighLevelClient> pooledObject) throws Exception {
		log.debug("passivateObject");
	}

	@Override
	public boolean validateObject(PooledObject<RestHighLevelClient> pooledObject) {
		try {
			return pooledObject != null && pooledObject.getObject() != null;
		} catch (Throwable t) {
			return false;
		}
	}

}
