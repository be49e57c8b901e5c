/*
 * Stand-in for the proxy, a host program that no registry serves; it is not the proxy. It loads the
 * plug-in jars in the folder named on its command line with the API's own PluginManager, as the proxy
 * does, then reads lines from standard input until it ends:
 *   login NAME [PERMISSION ...]   a player with those permissions joins (a PostLoginEvent is called)
 *   as NAME COMMAND LINE          that online player runs the command line (no slash)
 *   anything else                 the console runs it
 * It prints each message sent to a player or the console, and each kick with its reason.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.command.ConsoleCommandSender;

public class StandInProxy extends ProxyServer {

	private final Logger logger = Logger.getLogger("Proxy");
	private final File pluginsFolder;
	private final PluginManager pluginManager;
	private final CommandSender console = new ConsoleCommandSender();
	private final Map<UUID, ProxiedPlayer> players = new LinkedHashMap<>();
	// Kicked players leave the player list once the event or command that kicked them has returned.
	private final List<ProxiedPlayer> kicked = new ArrayList<>();
	/**
	 * Only isLogCommands is answered, always with false; every other ProxyConfig getter throws,
	 * whereas the proxy answers each from its configuration file.
	 */
	private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[] {ProxyConfig.class}, (self, method, args) -> {
		if(method.getName().equals("isLogCommands")) {
			return false;
		}
		throw new UnsupportedOperationException(method.getName());
	});

	public StandInProxy(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
		pluginManager = new PluginManager(this);
	}

	public static void main(String[] args) throws Exception {
		StandInProxy proxy = new StandInProxy(new File(args[0]));
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for(String line; (line = in.readLine()) != null; ) {
			proxy.run(line.trim());
		}
	}

	private void run(String line) {
		String[] words = line.split(" ");
		if(words[0].equals("login") && words.length >= 2) {
			ProxiedPlayer player = player(words[1], new HashSet<>(Arrays.asList(words).subList(2, words.length)));
			players.put(player.getUniqueId(), player);
			pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> {}));
		} else if(words[0].equals("as") && words.length >= 3) {
			ProxiedPlayer player = getPlayer(words[1]);
			if(player == null) {
				System.out.println(words[1] + " is not online.");
			} else if(!pluginManager.dispatchCommand(player, line.split(" ", 3)[2])) {
				player.sendMessage("Unknown command: " + words[2]);
			}
		} else if(!line.isEmpty() && !pluginManager.dispatchCommand(console, line)) {
			console.sendMessage("Unknown command: " + words[0]);
		}
		players.values().removeAll(kicked);
		kicked.clear();
	}

	// An online player: an offline-mode UUID from the name, the given permissions, and output printed.
	private ProxiedPlayer player(String name, Set<String> permissions) {
		UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		// Only the String forms of sendMessage and disconnect are served; the component forms,
		// which the proxy's players also accept, throw here, as do all methods not listed.
		return (ProxiedPlayer) Proxy.newProxyInstance(ProxiedPlayer.class.getClassLoader(), new Class<?>[] {ProxiedPlayer.class}, (self, method, args) -> {
			boolean text = args != null && args.length == 1 && args[0] instanceof String;
			switch(method.getName()) {
			case "getName":
			case "getDisplayName":
			case "toString":
				return name;
			case "getUniqueId":
				return uuid;
			case "hashCode":
				return uuid.hashCode();
			case "equals":
				return self == args[0];
			case "hasPermission":
				return permissions.contains(args[0]);
			case "sendMessage":
				if(text) {
					System.out.println("[" + name + "] " + args[0]);
					return null;
				}
				break;
			case "disconnect":
				if(text) {
					System.out.println("[" + name + "] kicked: " + args[0]);
					kicked.add((ProxiedPlayer) self);
					return null;
				}
				break;
			}
			throw new UnsupportedOperationException(method.getName());
		});
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return Collections.unmodifiableCollection(players.values());
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		for(ProxiedPlayer player : players.values()) {
			// Names are matched case for case here, whereas the proxy looks players up by name
			// without regard to case.
			if(player.getName().equals(name)) {
				return player;
			}
		}
		return null;
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		return players.get(uuid);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty here, whereas the proxy returns the commands disabled in its configuration.
		return Collections.emptySet();
	}

	@Override
	public ProxyConfig getConfig() {
		return config;
	}

	// Nothing calls the members below.
	@Override public String getName() { throw new UnsupportedOperationException(); }
	@Override public String getVersion() { throw new UnsupportedOperationException(); }
	@Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
	@Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
	@Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
	@Override public void stop() { throw new UnsupportedOperationException(); }
	@Override public void stop(String reason) { throw new UnsupportedOperationException(); }
	@Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
	@Override public String getGameVersion() { throw new UnsupportedOperationException(); }
	@Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
	@Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
	@Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
	@Override public Title createTitle() { throw new UnsupportedOperationException(); }
	@Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }

}
