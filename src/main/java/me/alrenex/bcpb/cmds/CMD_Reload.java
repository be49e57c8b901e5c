/*
 * Proxy command that reruns the lifecycle hooks of the plugin registered as BungeeCord-ProxyBan
 * and confirms to the sender.
 */
package me.alrenex.bcpb.cmds;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.command.ConsoleCommandSender;

public class CMD_Reload extends Command {

	public CMD_Reload(String name) {
        super(name);
    }
	
	@Override
	public void execute(CommandSender sender, String[] args) {
		
		// Players need bcpb.reload, the console always passes, and anyone else gets no reply.
		if((sender instanceof ProxiedPlayer && sender.hasPermission("bcpb.reload")) || sender instanceof ConsoleCommandSender){
			Plugin pl = ProxyServer.getInstance().getPluginManager().getPlugin("BungeeCord-ProxyBan");
			// Calls the hooks directly on the same plugin instance, in the order disable, enable,
			// load.
			pl.onDisable();
			pl.onEnable();
			pl.onLoad();
			
			sender.sendMessage(ChatColor.RED + "[BungeeCord-ProxyBan] Reload successfully executed.");
		}
			
	}
	
}
