// Stand-in for the JDA 3 Discord client library, which no registry here serves: see README.
// A message sent to the channel is printed on standard output as "[server#channel] text".
package net.dv8tion.jda.core.entities;

import net.dv8tion.jda.core.managers.ChannelManager;
import net.dv8tion.jda.core.requests.RestAction;

public class TextChannel {
	private final String name;
	private final ChannelManager manager;

	public TextChannel(String name, String serverName) {
		this.name = name;
		this.manager = new ChannelManager(new Guild(serverName));
	}

	public String getName() {
		return name;
	}

	public ChannelManager getManager() {
		return manager;
	}

	public RestAction sendMessage(String text) {
		return new RestAction(() -> System.out.println("[" + manager.getGuild().getName() + "#" + name + "] " + text));
	}
}
