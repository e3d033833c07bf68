package personal.wuyi.client.database;

import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.Map;

/**
 * A enum type that contains some basic information of a database according to
 * its type. e.g "MySQL", "Oracle". It can also be used to fetch information
 * like driver class and default port number of a certain database like MySQL.
 *
 */
public enum DbType {
	MYSQL("com.mysql.jdbc.Driver", new String[] { "mysql", "" }, "3306"), //
	POSTGRESQL("org.postgresql.Driver", new String[] { "postgresql", "" },
			"5432"), //
	ORACLE("oracle.jdbc.driver.OracleDriver", new String[] { "oracle", "thin",
			"@" }, "1521");

	private String driverClass;
	private String[] protocolArray;
	private String defaultPortNumber;
	private String urlTemplate;

	/**
	 * Placeholders are written as <name>. Each name must match a key put into the map by
	 * buildParameterMap, or renderUrl leaves it in the URL unchanged.
	 */
	static final String GENERAL_URL_TEMPLATE = "jdbc:<protocol>//<host>:<port>/<database>";

	DbType(String driverClass, String[] protocolArray, String defaultPortNumber) {
		this.driverClass = driverClass;
		this.protocolArray = protocolArray;
		this.defaultPortNumber = defaultPortNumber;
		urlTemplate = GENERAL_URL_TEMPLATE;
	}

	/**
	 * Lets a constant supply its own URL layout. Every constant above uses the three-argument
	 * form, so it gets GENERAL_URL_TEMPLATE.
	 */
	DbType(String driverClass, String[] protocolArray, String defaultPortNumber,
			String urlTemplate) {
		this.driverClass = driverClass;
		this.protocolArray = protocolArray;
		this.defaultPortNumber = defaultPortNumber;
		this.urlTemplate = urlTemplate;
	}

	/**
	 * @return the driverClass
	 */
	public String getDriverClass() {
		return driverClass;
	}

	/**
	 * @return the protocolArray
	 */
	public String[] getProtocolArray() {
		return protocolArray;
	}

	/**
	 * @return the defaultPortNumber
	 */
	public String getDefaultPortNumber() {
		return defaultPortNumber;
	}

	/**
	 * @return the urlTemplate
	 */
	public String getUrlTemplate() {
		return urlTemplate;
	}

	/**
	 * Build an url using {urlTemplate}, {protocolArray} and {genericDbConfig}
	 * 
	 * @return {url}
	 */
	public String buildUrl(GenericDbConfig config) {
		String protocolString = buildProtocol();
		Map<String, String> parameterMap = buildParameterMap(config,
				protocolString);
		return renderUrl(urlTemplate, parameterMap);
	}

	/**
	 * Convert a protocol array to a protocol string to be used in url
	 * 
	 * e.g "protocolArray"={"mysql", "thin", "@"}
	 * 
	 * "protocol" = "mysql:thin:@"
	 * 
	 * @return {protocol}
	 */
	private String buildProtocol() {
		return Joiner.on(':').join(protocolArray);
	}

	/**
	 * Build a map containing the mapping between each parameter and its value
	 * 
	 * @param config
	 * @param protocolString
	 * @return
	 */
	private Map<String, String> buildParameterMap(GenericDbConfig config,
			String protocolString) {
		Map<String, String> parameterMap = new HashMap<>();
		parameterMap.put("protocol", protocolString);
		parameterMap.put("host", config.getHost());
		// Use "port" when it's provided; or else use "defaultPortNumber"
		parameterMap.put("port",
				config.getPort() != null ? config.getPort() : defaultPortNumber);
		parameterMap.put("database", config.getDatabase());
		return parameterMap;
	}

	/**
	 * Translate a templated url string(e.g
	 * jdbc:<protocol>//<host>:<port>/<database>) to an actual url with
	 * arguments.
	 * 
	 * @param urlTemplate
	 * @param map
	 * @return
	 */
	private String renderUrl(String urlTemplate, Map<String, String> map) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// String.replace substitutes every literal occurrence. A null value, such as a missing
			// host or database, makes it throw NullPointerException.
			urlTemplate = urlTemplate.replace("<" + entry.getKey() + ">",
					entry.getValue());
		}
		return urlTemplate;
	}
}
