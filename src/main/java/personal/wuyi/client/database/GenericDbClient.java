package personal.wuyi.client.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A generic Database client that enables users easy access to certain database
 * using simple APIs
 *
 */
public class GenericDbClient {
	private Connection connect;
	private DbType type;
	
	/**
	 * Constructor
	 * @param type
	 * @throws ClassNotFoundException 
	 */
	public GenericDbClient(DbType type) throws ClassNotFoundException {
		this.type = type;
		// Loading the driver class registers it with DriverManager. This throws
		// ClassNotFoundException when the driver is not on the classpath.
		Class.forName(type.getDriverClass());
	}

	/**
	 * Build a connection using the given {config}
	 * @param config
	 * @throws SQLException
	 */
	public void buildConnection(GenericDbConfig config) throws SQLException {
		// An open connection is reused, so a second call with a different config has no effect
		// until the connection is closed.
		if(connect == null || connect.isClosed()) {
			connect = DriverManager.getConnection(type.buildUrl(config),
					config.getUsername(), config.getPassword());
		}
	}
	
	/**
	 * Close a connection
	 * @throws SQLException 
	 */
	public void closeConnection() throws SQLException {
		if(connect != null && !connect.isClosed()) {
			connect.close();
		}
	}
	
	
	/**
	 * Execute the given SELECT {sql} and return the result set
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
        // Needs buildConnection first, otherwise connect is null. The statement closes when the
        // returned result set is closed.
        Statement st = connect.createStatement();
        st.closeOnCompletion();
        return st.executeQuery(sql);
	}
}
