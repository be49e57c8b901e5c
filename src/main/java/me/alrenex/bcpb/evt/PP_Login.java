/*
 * Enforces stored bans after a player logs in through the proxy. It looks up the player's UUID in
 * the ban store and compares the stored expiry with the current time. It then either disconnects
 * the player with the stored reason or deletes the expired ban.
 */
package me.alrenex.bcpb.evt;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.alrenex.bcpb.db.SQL_Ban;

import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PP_Login implements Listener {

    @EventHandler
    public void onLogin(PostLoginEvent e) {
        String uuid = e.getPlayer().getUniqueId().toString();
        if (SQL_Ban.playerExists(uuid)) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            try {
                // The stored date must match the pattern above; if it doesn't, parsing throws,
                // nothing is enforced and the player stays connected.
                Date banExp = dateFormat.parse(SQL_Ban.getDate(uuid));
                if (date.before(banExp)) {
                    // Translate '&' colour codes and fill in the ban expiry date
                    e.getPlayer().disconnect((SQL_Ban.getReason(uuid).replaceAll("&", "\u00a7")).replaceAll("%DATE%", SQL_Ban.getDate(uuid)));
                    // Refreshes the stored username when a banned player returns under a different
                    // name.
                    if (!e.getPlayer().getName().equals(SQL_Ban.getUsername(uuid))) {
                        SQL_Ban.replaceUsername(uuid);
                    }
                } else {
                    // An expiry equal to or earlier than now removes the ban.
                    SQL_Ban.removeBan(uuid);
                }
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
    }
}
