/*
 * Stand-in for the proxy's own console sender, which no registry serves: it prints what it is sent.
 */
package net.md_5.bungee.command;

import java.util.Collection;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;

public class ConsoleCommandSender implements CommandSender {

	@Override
	public String getName() {
		return "CONSOLE";
	}

	@Override
	public void sendMessage(String message) {
		System.out.println("[" + getName() + "] " + message);
	}

	@Override
	public void sendMessages(String... messages) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void sendMessage(BaseComponent... message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void sendMessage(BaseComponent message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getGroups() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addGroups(String... groups) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeGroups(String... groups) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasPermission(String permission) {
		// Throws here, whereas the proxy's own console sender grants every permission.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setPermission(String permission, boolean value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getPermissions() {
		throw new UnsupportedOperationException();
	}

}
