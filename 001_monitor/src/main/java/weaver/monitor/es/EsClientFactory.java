/*
 * Builds RestHighLevelClient instances for one Elasticsearch cluster from a comma-separated
 * address list, a single port, and a user name and password held per instance. Each connect method
 * first turns the address list into HttpHost entries with initHosts. It then sets the same
 * connect, socket and connection-request timeouts and the same connection limits through
 * RestClientBuilder callbacks. The methods differ in transport and authentication: plain HTTP,
 * HTTP with basic credentials, or HTTPS with basic credentials plus trust material from a PEM CA
 * file or a PKCS12 bundle on the classpath. EsClientPoolFactory creates one instance per pooled
 * client and uses the HTTP-with-credentials variant.
 */
package weaver.monitor.es;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

import weaver.monitor.log.Logger;

public class EsClientFactory {

	private Logger log = Logger.getLogger(this.getClass());
	private static final String HOST_SCHEME_HTTP = "http";
	private static final String HOST_SCHEME_HTTPS = "https";
    private String userName;
    private String password;
    /**
     * Comma-separated host list; initHosts drops blank entries between commas and applies the one
     * port to every host.
     */
    private String ES_IP;
    private int ES_PORT;
	public EsClientFactory(String ES_IP, int ES_PORT, String userName, String password) {
    	this.userName = userName;
    	this.password = password;
    	this.ES_IP = ES_IP;
    	this.ES_PORT = ES_PORT;
    }
    /**
     * Limits for the underlying async HTTP client: at most 100 open connections in total and 20 to
     * any single host.
     */
    private int maxConnTotal = 100;
    private int maxConnPerRoute = 20;
    /**
     * Timeouts in milliseconds: 5 s to open a TCP connection, 30 s of inactivity while reading a
     * response, and 20 s to lease a connection from the HTTP client's own connection pool.
     */
    private int connectTimeout = 5 * 1000;
    private int socketTimeout = 30 * 1000;
    private int connectRequestTimeout = 20 * 1000;

    /**
     * Hosts are resolved before the builder is created, so an unusable ES_IP throws
     * IllegalArgumentException to the caller. The callbacks run when the low-level client is built
     * inside the RestHighLevelClient constructor, so later changes to these fields do not affect
     * an existing client.
     */
    public RestHighLevelClient connEsClusterByHttpNoCredentials() {
        HttpHost[] hostArray = initHosts(HOST_SCHEME_HTTP);
        return new RestHighLevelClient(RestClient.builder(hostArray)
        		.setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                    public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                        requestConfigBuilder.setConnectTimeout(connectTimeout);
                        requestConfigBuilder.setSocketTimeout(socketTimeout);
                        requestConfigBuilder.setConnectionRequestTimeout(connectRequestTimeout);
                        return requestConfigBuilder;
                    }
                })
                .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                    @Override
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                        httpClientBuilder.setMaxConnTotal(maxConnTotal);
                        httpClientBuilder.setMaxConnPerRoute(maxConnPerRoute);
                        return httpClientBuilder;
                    }
                })
        );
    }

    /**
     * 使用用户名密码验证
     */
    public RestHighLevelClient connEsClusterByHttpWithCredentials() {
        HttpHost[] hostArray = initHosts(HOST_SCHEME_HTTP);
        final CredentialsProvider credentialsProvider =
                new BasicCredentialsProvider();

        // AuthScope.ANY offers the same basic credentials to every host, port and realm, so one
        // provider covers every node in hostArray.
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(userName, password));

        return new RestHighLevelClient(RestClient.builder(hostArray)
        		.setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                    public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                        requestConfigBuilder.setConnectTimeout(connectTimeout);
                        requestConfigBuilder.setSocketTimeout(socketTimeout);
                        requestConfigBuilder.setConnectionRequestTimeout(connectRequestTimeout);
                        return requestConfigBuilder;
                    }
                })
                .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                    @Override
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                        httpClientBuilder.setMaxConnTotal(maxConnTotal);
                        httpClientBuilder.setMaxConnPerRoute(maxConnPerRoute);
                        httpClientBuilder.disableAuthCaching();//禁止身份验证缓存
                        // The provider becomes the default for all requests;
                        // setDefaultCredentialsProvider returns the builder itself, so the
                        // returned value is the same builder that received the limits above.
                        return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                    }
                })
        );
    }

    /**
     * 使用证书的方式连接(https):
     */
    public RestHighLevelClient connEsClusterByHttpsWithPem() {
        // initHosts runs outside the try block, so address errors propagate to the caller. Any
        // certificate, keystore or SSL failure below is instead logged and turned into a null
        // return that callers must check.
        HttpHost[] hostArray = initHosts(HOST_SCHEME_HTTPS);
        try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			Certificate trustedCa;
			// The CA certificate is read from a classpath resource, and try-with-resources closes
			// the stream once the certificate is parsed.
			try (InputStream inputStream = this.getClass().getResourceAsStream("/certs/ca/ca.crt")) {
				trustedCa = factory.generateCertificate(inputStream);
			}
			KeyStore trustStore = KeyStore.getInstance("pkcs12");
			// A KeyStore must be loaded before entries can be added; loading with null creates an
			// empty in-memory store that will hold only this CA.
			trustStore.load(null, null);
			trustStore.setCertificateEntry("ca", trustedCa);
			// With a null trust strategy, the default trust manager checks server certificates
			// against this store alone, so only chains ending at this CA are accepted.
			SSLContextBuilder sslBuilder = SSLContexts.custom().loadTrustMaterial(trustStore, null);
			final SSLContext sslContext = sslBuilder.build();
			final CredentialsProvider credentialsProvider =
	                new BasicCredentialsProvider();
	        credentialsProvider.setCredentials(AuthScope.ANY,
	                new UsernamePasswordCredentials(userName, password));
	        RestClientBuilder builder = RestClient.builder(hostArray)
	        		.setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
	                    public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
	                        requestConfigBuilder.setConnectTimeout(connectTimeout);
	                        requestConfigBuilder.setSocketTimeout(socketTimeout);
	                        requestConfigBuilder.setConnectionRequestTimeout(connectRequestTimeout);
	                        return requestConfigBuilder;
	                    }
	                })
	                .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
	                    @Override
	                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
	                        httpClientBuilder.setMaxConnTotal(maxConnTotal);
	                        httpClientBuilder.setMaxConnPerRoute(maxConnPerRoute);
	                        return httpClientBuilder.setSSLContext(sslContext)
	                                .setSSLHostnameVerifier(new MyVerifyHostname())
	                                .setDefaultCredentialsProvider(credentialsProvider);
	                    }
	                });
			return new RestHighLevelClient(builder);
		} catch (Throwable t) {
            log.error("初始化elasticsearch客户端异常", t);
            return null;
		}
    }

    /**
     * 使用pkcs12方式连接
     */
    public RestHighLevelClient connEsClusterByHttpsWithPkcs12() {
        HttpHost[] hostArray = initHosts(HOST_SCHEME_HTTPS);
        try {
			// The same PKCS12 resource is opened twice, each time with its own stream, because
			// KeyStore.load consumes the stream. This copy supplies trust anchors, and the one
			// loaded next supplies the client key and certificate.
			KeyStore trustStore = KeyStore.getInstance("pkcs12");
			try (InputStream inputStream = this.getClass().getResourceAsStream("/elastic-certificates.p12")) {
				// The keystore password is the same password field used for basic authentication.
				trustStore.load(inputStream, this.password.toCharArray());
			}
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			try (InputStream inputStream = this.getClass().getResourceAsStream("/elastic-certificates.p12")) {
				keyStore.load(inputStream, this.password.toCharArray());
			}
			// loadKeyMaterial makes the client present the key from the bundle during the TLS
			// handshake, in addition to the basic credentials set below.
			SSLContextBuilder sslBuilder = SSLContexts.custom().loadTrustMaterial(trustStore, null)
					.loadKeyMaterial(keyStore, this.password.toCharArray());
			final SSLContext sslContext = sslBuilder.build();
			final CredentialsProvider credentialsProvider =
	                new BasicCredentialsProvider();
	        credentialsProvider.setCredentials(AuthScope.ANY,
	                new UsernamePasswordCredentials(userName, password));
	        RestClientBuilder builder = RestClient.builder(hostArray)
	        		.setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
	                    public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
	                        requestConfigBuilder.setConnectTimeout(connectTimeout);
	                        requestConfigBuilder.setSocketTimeout(socketTimeout);
	                        requestConfigBuilder.setConnectionRequestTimeout(connectRequestTimeout);
	                        return requestConfigBuilder;
	                    }
	                })
	                .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
	                    @Override
	                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
	                        httpClientBuilder.setMaxConnTotal(maxConnTotal);
	                        httpClientBuilder.setMaxConnPerRoute(maxConnPerRoute);
	                        return httpClientBuilder.setSSLContext(sslContext)
	                                .setSSLHostnameVerifier(new MyVerifyHostname())
	                                .setDefaultCredentialsProvider(credentialsProvider);
	                    }
	                });
			return new RestHighLevelClient(builder);
		} catch (Throwable t) {
            log.error("初始化elasticsearch客户端异常", t);
            return null;
		}
    }


    /**
     * This method construct the array of all nodes of the cluster.
     * @param schemeStr      http or https
     */
    private HttpHost[] initHosts(String schemeStr) {
        // A blank scheme defaults to http, and any value other than http or https is rejected;
        // every caller here passes one of the two constants.
        if(StringUtils.isBlank(schemeStr)){
        	schemeStr = HOST_SCHEME_HTTP;
        }
        if(!HOST_SCHEME_HTTP.equals(schemeStr) && !HOST_SCHEME_HTTPS.equals(schemeStr)){
        	throw new IllegalArgumentException("不支持的 ES 协议: " + schemeStr);
        }
        if (StringUtils.isEmpty(this.ES_IP)) {
        	throw new IllegalArgumentException("ES_IP 未初始化，无法创建 ES 连接");
        }
        List<HttpHost> hostList = new ArrayList<HttpHost>();
        // Example: ES_IP "host1, ,host2" with ES_PORT 9200 and scheme http yields two hosts,
        // host1:9200 and host2:9200 over http. The blank middle entry is skipped and the others
        // are trimmed.
        String[] ipArray = this.ES_IP.split(",");
        for (String ip : ipArray) {
        	if(StringUtils.isBlank(ip)){
        		continue;
        	}
            HttpHost httpHost = new HttpHost(ip.trim(), ES_PORT, schemeStr);
            hostList.add(httpHost);
        }
        // An address made only of commas or spaces, such as " , ", leaves no hosts and is rejected
        // here.
        if(hostList.isEmpty()){
        	throw new IllegalArgumentException("ES_IP 解析后没有可用地址: " + this.ES_IP);
        }
        HttpHost[] hostArray = hostList.toArray(new HttpHost[hostList.size()]);
        return hostArray;
    }

	/**
	 * 不校验主机名
	 */
	class MyVerifyHostname implements HostnameVerifier {

		@Override
		public boolean verify(String s, SSLSession sslSession) {
			return true;
		}

	}

}
