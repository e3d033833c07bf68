/*
 * Checks GenericDbClient and DbType. URL building needs no server, while the query tests open a
 * real connection, read the person table and close it again. Every test gets its settings from
 * config, which fixes host, database and user and varies only the port and the password.
 */
package personal.wuyi.client.database;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs against the MariaDB and PostgreSQL servers that scripts/start-servers.sh starts.
 */
public class GenericDbClientTest {

	private static GenericDbConfig config(String port, String password) {
		GenericDbConfig config = new GenericDbConfig();
		config.setHost("127.0.0.1");
		config.setPort(port);
		config.setDatabase("clientdb");
		config.setUsername("client");
		config.setPassword(password);
		return config;
	}

	@Test
	public void buildUrlUsesTheDefaultPortOrTheGivenOne() {
		// A null port makes buildUrl fall back to each type's default (3306, 5432, 1521); the last
		// assertion shows that a given port replaces it.
		assertEquals("jdbc:mysql://127.0.0.1:3306/clientdb", DbType.MYSQL.buildUrl(config(null, "")));
		assertEquals("jdbc:postgresql://127.0.0.1:5432/clientdb",
				DbType.POSTGRESQL.buildUrl(config(null, "")));
		assertEquals("jdbc:oracle:thin:@//127.0.0.1:1521/clientdb",
				DbType.ORACLE.buildUrl(config(null, "")));
		assertEquals("jdbc:mysql://127.0.0.1:3307/clientdb", DbType.MYSQL.buildUrl(config("3307", "")));
	}

	@Test
	public void oracleDriverLoads() throws ClassNotFoundException {
		// Constructing the client is the whole check: the constructor declares
		// ClassNotFoundException, so a missing driver fails the test.
		new GenericDbClient(DbType.ORACLE);
	}

	@Test
	public void queryMariaDb() throws Exception {
		assertEquals(Arrays.asList("1 Alice", "2 Bob", "3 Carol"), queryPersons(DbType.MYSQL));
	}

	@Test
	public void queryPostgreSql() throws Exception {
		assertEquals(Arrays.asList("1 Alice", "2 Bob", "3 Carol"), queryPersons(DbType.POSTGRESQL));
	}

	@Test(expected = SQLException.class)
	public void wrongPasswordIsRefused() throws Exception {
		new GenericDbClient(DbType.POSTGRESQL).buildConnection(config(null, "wrong"));
	}

	private static List<String> queryPersons(DbType type) throws Exception {
		GenericDbClient client = new GenericDbClient(type);
		client.buildConnection(config(null, "clientpass"));
		// Connect, query, close: the finally block closes the connection even when the query or
		// the row reading throws.
		try {
			ResultSet rs = client.executeQuery("SELECT id, name FROM person ORDER BY id");
			List<String> rows = new ArrayList<>();
			while (rs.next()) {
				// Each row becomes "id name", so the whole result compares as one list.
				rows.add(rs.getInt(1) + " " + rs.getString(2));
			}
			return rows;
		} finally {
			client.closeConnection();
		}
	}
}
