/*
 * Static helpers over the Bans table, reached through the shared Main.mysql connection. The
 * getters first run an existence check and then query again, reading only the first matching row.
 * A missing row gives null or false, while an SQLException is printed and leaves an empty string
 * or false. Most values are escaped and placed inside quoted literals, and the one UPDATE of
 * reason and date passes them as separate arguments.
 */
package me.alrenex.bcpb.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import me.alrenex.bcpb.Main;

import net.md_5.bungee.api.ProxyServer;

public class SQL_Ban {

	// Escapes a value for use inside a single-quoted SQL string literal
	private static String escape(String value) {
		if(value == null)
			return null;
		// Single quotes are doubled, so "it's" becomes "it''s" inside the literal.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@SuppressWarnings("null")
	public static boolean playerExists(String uuid) {
		try {
			ResultSet res = Main.mysql.query("SELECT * FROM Bans WHERE UUID= '" + escape(uuid) + "'");
			// Only the first matching row is looked at. The method also returns false when the
			// query throws.
			if(!res.next())
				return false;
			else if(res.getString("UUID") != null)
				return true;
		}catch(SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@SuppressWarnings("null")
	public static boolean playerNameExists(String username) {
		try {
			ResultSet res = Main.mysql.query("SELECT * FROM Bans WHERE USERNAME= '" + escape(username) + "'");
			if(!res.next())
				return false;
			else if(res.getString("USERNAME") != null)
				return true;	
		}catch(SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static void createPlayer(String uuid, String reason, String date) {
		// A new row takes its username from the online player with this UUID, so that player has
		// to be on the proxy. CMD_Ban checks this before it calls here.
		if(playerExists(uuid) == false) {
			Main.mysql.update("INSERT INTO Bans(UUID, USERNAME, REASON, DATE) VALUES ('"
								+ escape(uuid) + "', '" + escape(ProxyServer.getInstance().getPlayer(UUID.fromString(uuid)).getName()) + "', '" + escape(reason) + "', '" + escape(date) + "');");	
		} else {
			// An existing ban is overwritten with the new reason and expiry instead of adding a
			// second row.
			Main.mysql.update("UPDATE Bans SET REASON= ?, DATE= ? WHERE UUID= ?;", reason, date, uuid);
			try {
				ResultSet res = Main.mysql.query("SELECT * FROM Bans WHERE UUID= '" + escape(uuid) + "'");
				String value;
				res.next();
				value = res.getString("USERNAME"); 
				// This refreshes the stored name when the player's current name differs, so
				// unban-by-name keeps working after a rename.
				if(!ProxyServer.getInstance().getPlayer(UUID.fromString(uuid)).getName().equals(value)) 
						replaceUsername(uuid);
			} catch(SQLException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	public static void replaceUsername(String uuid) {
		if(playerExists(uuid)) {
			Main.mysql.update("UPDATE Bans SET USERNAME= '" + escape(ProxyServer.getInstance().getPlayer(UUID.fromString(uuid)).getName())
					+ "' WHERE UUID= '" + escape(uuid) + "';");
		}else {
			// With no row present, this inserts one with a null reason and date, then calls itself
			// again to write the name.
			createPlayer(uuid, null, null);
			replaceUsername(uuid);
		}
	}
	
	@SuppressWarnings("null")
	public static String getUUID(String username) {
		if(playerNameExists(username)) {
			String value = "";
			try {
				ResultSet res = Main.mysql.query("SELECT * FROM Bans WHERE USERNAME= '" + escape(username) + "'");
				// next() is not checked here, because playerNameExists has just confirmed a row.
				res.next();
				value = res.getString("UUID");
			} catch(SQLException e) {
				e.printStackTrace();
			}
			// This is an empty string rather than null if the query failed.
			return value;
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("null")
	public static String getUsername(String uuid) {
		if(playerExists(uuid)) {
			String value = "";
			try {
				ResultSet res = Main.mysql.query("SELECT * FROM Bans WHERE UUID= '" + escape(uuid) + "'");
				res.next();
				value = res.getString("USERNAME");
			} catch(SQLException e) {
				e.printStackTrace();
			}
			return value;
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("null")
	public static String getReason(String uuid) {
		if(playerExists(uuid)) {
			String value = "";
			try {
				ResultSet res = Main.mysql.query("SELECT * FROM Bans WHERE UUID= '" + escape(uuid) + "'");
				res.next();
				value = res.getString("REASON");
			} catch(SQLException e) {
				e.printStackTrace();
			}
			return value;
		} else {
			return null;
		}
		
	}
	
	@SuppressWarnings("null")
	public static String getDate(String uuid) {
		if(playerExists(uuid)) {
			String value = "";
			try {
				ResultSet res = Main.mysql.query("SELECT * FROM Bans WHERE UUID= '" + escape(uuid) + "'");
				res.next();
				value = res.getString("DATE");
			}catch(SQLException e) {
				e.printStackTrace();
			}
			return value;
		} else {
			return null;
		}	
	}
	
	/**
	 * Returns true only if a row existed and a DELETE was issued.
	 */
	public static boolean removeBan(String uuid) {
		if(playerExists(uuid)) {
			Main.mysql.update("DELETE FROM Bans WHERE UUID= '" + escape(uuid) + "'");
			return true;
		}else {
			return false;
		}
	}
	
}
