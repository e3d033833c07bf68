package personal.wuyi.client.database;

/**
 * The connection settings of a database, read by {@link DbType#buildUrl} and
 * {@link GenericDbClient#buildConnection}.
 *
 */
public class GenericDbConfig {
	private String host;
	/**
	 * null means the default port of the {@link DbType}
	 */
	private String port;
	private String database;
	private String username;
	private String password;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
