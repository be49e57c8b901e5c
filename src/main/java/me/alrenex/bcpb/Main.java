/*
 * Starts the ban plugin on the proxy. It loads the YAML config from the plugin data folder,
 * copying the bundled default on first run, then opens the MySQL connection from the DB.* keys and
 * makes sure the Bans table exists. Last, it registers the login listener and the pbban, pbunban
 * and pbconfig commands. The static fields share the loaded config and the database handle with
 * the command and database classes.
 */
package me.alrenex.bcpb;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.alrenex.bcpb.cmds.CMD_Ban;
import me.alrenex.bcpb.cmds.CMD_Reload;
import me.alrenex.bcpb.cmds.CMD_Unban;
import me.alrenex.bcpb.db.MySQL;
import me.alrenex.bcpb.evt.PP_Login;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {
	
	/**
	 * Read by CMD_Ban for the BANS.<id> presets.
	 */
	public static Configuration config;
	public static File configFile;
	/**
	 * Shared connection used by every SQL_Ban helper.
	 */
	public static MySQL mysql;
	
	@Override
	public void onEnable() {
		
		// Must run first, because connectMySQL reads the DB.* keys from config.
		loadConfig();
		
		connectMySQL();
		
		ProxyServer.getInstance().getPluginManager().registerListener(this, new PP_Login());
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_Ban("pbban"));
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_Unban("pbunban"));
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new CMD_Reload("pbconfig"));
		
	}
	
	private void connectMySQL() {
		mysql = new MySQL(
				config.getString("DB.host"),
				config.getString("DB.port"),
				config.getString("DB.database"),
				config.getString("DB.user"),
				config.getString("DB.password"));
		// The table has no key constraint, so SQL_Ban.createPlayer keeps one row per UUID by
		// checking for an existing row before it inserts.
		mysql.update("CREATE TABLE IF NOT EXISTS Bans(UUID varchar(64), USERNAME varchar(64), REASON varchar(150), DATE datetime);");
	}
	
	private void loadConfig() {
		try {
			
			if(!getDataFolder().exists()) {
				getDataFolder().mkdir();
			}
			
			File file = new File(getDataFolder().getPath(), "config.yml");
			
			// The bundled default is copied only when the file is missing, so edits an admin makes
			// survive restarts.
			if(!file.exists()) {
				try {
					file.createNewFile();
					try(InputStream is = getResourceAsStream("config.yml");
					OutputStream os = new FileOutputStream(file)) 
					{
						ByteStreams.copy(is, os);
					}
				} catch (IOException e) {
					throw new RuntimeException("Unable to create configuration file", e);
				}
			}
			
			configFile = new File(this.getDataFolder().getPath(), "config.yml");
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile); 
			
		} catch (Exception e1) {
			// Any failure while creating or parsing the file is rethrown unchecked, so it escapes
			// onEnable.
			throw new RuntimeException("Unable to load configuration file", e1);
		}
	}
	
}
