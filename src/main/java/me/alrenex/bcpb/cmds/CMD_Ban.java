/*
 * Handles /pbban, which only players with the bcpb.ban permission may use. Two forms are accepted:
 * a username with a preset ID whose duration and reason come from BANS.<id>.time and
 * BANS.<id>.reason, or a username with a duration and a free-text reason. A duration is a number
 * followed by one unit letter: s, m, H, d, M, or a for years, while p means permanent. The expiry
 * is formatted as a datetime string and saved through SQL_Ban.createPlayer, and then the target is
 * kicked with the reason. Any sender that is not a player gets no reply.
 */
package me.alrenex.bcpb.cmds;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.alrenex.bcpb.Main;
import me.alrenex.bcpb.db.SQL_Ban;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class CMD_Ban extends Command {

	public CMD_Ban(String name) {
		super(name);
	}

	@SuppressWarnings("null")
	@Override
	public void execute(CommandSender sender, String[] args) {
		if(sender instanceof ProxiedPlayer) {
			ProxiedPlayer pp = (ProxiedPlayer) sender;
			
			if(pp.hasPermission("bcpb.ban")) {
								if(args.length == 2) {
									// getPlayer returns null for an offline name, and
									// contains(null) is false, so an offline target falls to the
									// "has to be online" message.
									if(ProxyServer.getInstance().getPlayers().contains(ProxyServer.getInstance().getPlayer(args[0]))) {
										ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
										String uuid = target.getUniqueId().toString();
										
										// The second argument has to be a key directly under the
										// BANS section of the config.
										if(Main.config.getSection("BANS").getKeys().contains(args[1])) {
											
											SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											Calendar now = Calendar.getInstance();
											String cfgTime = Main.config.getString("BANS." + args[1] + ".time");
											// The last character picks the unit. For a preset "30
											// m", the unit is 'm', and stripping "m" and the
											// spaces leaves "30".
											char unit = cfgTime.charAt(cfgTime.length() - 1);
											String date = "";
											try {
												switch(unit) {
												case 'm':
													now.add(Calendar.MINUTE, Integer.parseInt(cfgTime.replaceAll("m", "").replaceAll(" ", "")));
													break;
												case 's':
													now.add(Calendar.SECOND, Integer.parseInt(cfgTime.replaceAll("s", "").replaceAll(" ", "")));
													break;
												case 'd':
													now.add(Calendar.DAY_OF_MONTH, Integer.parseInt(cfgTime.replaceAll("d", "").replaceAll(" ", "")));
													break;
												case 'H':
													now.add(Calendar.HOUR, Integer.parseInt(cfgTime.replaceAll("H", "").replaceAll(" ", "")));
													break;
												case 'M':
													now.add(Calendar.MONTH, Integer.parseInt(cfgTime.replaceAll("M", "").replaceAll(" ", "")));
													break;
												case 'a':
													now.add(Calendar.YEAR, Integer.parseInt(cfgTime.replaceAll("a", "").replaceAll(" ", "")));
													break;
												case 'p':
													// A permanent ban is stored as a fixed far-future
													// date rather than a separate flag.
													now.setTime(df.parse("9999-12-31 23:59:59"));
													break;
												default:
													// An unknown unit aborts before anything is written
													// to the database.
													pp.sendMessage("§cError. Please check the duration.");
													return;
												}
												// This pattern matches the MySQL datetime format of
												// the DATE column.
												date = df.format(now.getTime());
												
												
											} catch(Exception e) {
												// This catches the NumberFormatException from a
												// non-numeric amount such as "xm", and the
												// ParseException from df.parse.
												pp.sendMessage("§cPlease write the ban-duration in numbers.");
												return;
											}
											
											String reason = Main.config.getString("BANS." + args[1] + ".reason");
											SQL_Ban.createPlayer(uuid, reason, date);
											pp.sendMessage("§aYou just banned §c" + args[0] + "§a until §c" + date );
											
											// In the kick message, & becomes the § colour code and
											// %DATE% becomes the expiry. For example, "&cBanned
											// until %DATE%" becomes "§cBanned until 2030-01-01
											// 12:00:00".
											target.disconnect(reason.replaceAll("&", "§")
													.replaceAll("%DATE%", date));
										} else {
											pp.sendMessage("§cThe ID §a" + args[1] + "§c does not exist.");
										}
										
									} else {
										pp.sendMessage("§e" + args[0] + "§c has to be online.");
									}
							
								} else if(args.length >= 3) {
									if(ProxyServer.getInstance().getPlayers().contains(ProxyServer.getInstance().getPlayer(args[0]))) {
										ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
										String uuid = target.getUniqueId().toString();
											
										// The duration here is a single argument token, so only
										// the unit letter is stripped. For example, "15m" gives 15
										// minutes.
										char unit = args[1].charAt(args[1].length() - 1);
										SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										Calendar now = Calendar.getInstance();
										String date = "";
										try {
											switch(unit) {
											case 'm':
												now.add(Calendar.MINUTE, Integer.parseInt(args[1].replaceAll("m", "")));
												break;
											case 's':
												now.add(Calendar.SECOND, Integer.parseInt(args[1].replaceAll("s", "")));
												break;
											case 'd':
												now.add(Calendar.DAY_OF_MONTH, Integer.parseInt(args[1].replaceAll("d", "")));
												break;
											case 'H':
												now.add(Calendar.HOUR, Integer.parseInt(args[1].replaceAll("H", "")));
												break;
											case 'M':
												now.add(Calendar.MONTH, Integer.parseInt(args[1].replaceAll("M", "")));
												break;
											case 'a':
												now.add(Calendar.YEAR, Integer.parseInt(args[1].replaceAll("a", "")));
												break;
											case 'p':
												now.setTime(df.parse("9999-12-31 23:59:59"));
												break;
											default:
												pp.sendMessage("§cError. Please check the duration.");
												return;
											}
											date = df.format(now.getTime());
										} catch(Exception e) {
											pp.sendMessage("§cPlease write the ban-duration in numbers.");
											return;
										}
										
										String reason = "";
										// The reason joins every argument from index 2, each
										// followed by a space. For example, "/pbban Steve 7d spam
										// bot" stores "spam bot " with a trailing space.
										for(int i = 2; i < args.length; i++) {
											reason += args[i] + " ";
										}
										SQL_Ban.createPlayer(uuid, reason, date);
										pp.sendMessage("§aYou just banned §c" + args[0] + "§a until §c" + date );
											
										target.disconnect(reason.replaceAll("&", "§")
												.replaceAll("%DATE%", date));
										
									} else {
										pp.sendMessage("§e" + args[0] + "§c has to be online.");
									}
								} else {
									// Shown when fewer than two arguments are given.
									pp.sendMessage("§c/pbban <username> <config ID> or /pbban <username> <duration> <reason>");
								}
						
		
			
			} else {
				pp.sendMessage("§cYou don't have the required permission to perform this command.");
			}
		}
		
	}
	
	
}
