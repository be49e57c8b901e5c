/*
 * Handles /pbunban <username>, which deletes a ban by resolving the stored username to its UUID
 * and removing that row. Players need the bcpb.unban permission, while the console may run it
 * without any permission check. Both branches give the same replies.
 */
package me.alrenex.bcpb.cmds;

import me.alrenex.bcpb.db.SQL_Ban;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.command.ConsoleCommandSender;

public class CMD_Unban extends Command {

	public CMD_Unban(String name) {
		super(name);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if(sender instanceof ProxiedPlayer) {
			ProxiedPlayer pp = (ProxiedPlayer) sender;
			
			if(pp.hasPermission("bcpb.unban")) {
				if(args.length == 1) {
					// The lookup matches the USERNAME column, so the name must match the one
					// stored when the ban was made or last refreshed.
					if(SQL_Ban.playerNameExists(args[0])) {
						SQL_Ban.removeBan(SQL_Ban.getUUID(args[0]));
						pp.sendMessage("§aYou unbanned §e" + args[0] + "§a.");
					} else {
						pp.sendMessage("§e" + args[0] + "§c is not banned.");
					}
				} else {
					pp.sendMessage("§c/pbunban <username>");
				}
			} else {
				pp.sendMessage("§cYou don't have the required permission to perform this command.");
			}
		} else if(sender instanceof ConsoleCommandSender) {
			if(args.length == 1) {
				if(SQL_Ban.playerNameExists(args[0])) {
					SQL_Ban.removeBan(SQL_Ban.getUUID(args[0]));
					sender.sendMessage("§aYou unbanned §e" + args[0] + "§a.");
				} else {
					sender.sendMessage("§e" + args[0] + "§c is not banned.");
				}
			} else {
				sender.sendMessage("§c/pbunban <username>");
			}
		}
		
	}

}
