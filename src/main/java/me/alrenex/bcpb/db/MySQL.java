/*
 * Opens one JDBC connection to a MySQL database and runs every statement on it. update binds its
 * values as strings to the placeholders in order, from index 1. query runs plain SQL and returns
 * its ResultSet. SQL errors are printed, not thrown, and query then gives null.
 */
package me.alrenex.bcpb.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MySQL {

	private Connection con;

	public MySQL(String host, String port, String database, String user, String password) {
		try {
			con = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
		} catch(SQLException e) {
			e.printStackTrace();
		}
	}

	public void update(String qry, String... values) {
		try(PreparedStatement st = con.prepareStatement(qry)) {
			for(int i = 0; i < values.length; i++) {
				st.setString(i + 1, values[i]);
			}
			st.executeUpdate();
		} catch(SQLException e) {
			e.printStackTrace();
		}
	}

	public ResultSet query(String qry) {
		try {
			return con.createStatement().executeQuery(qry);
		} catch(SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

}
