// Stand-in for the JDA 3 Discord client library, which no registry here serves: see README.
package net.dv8tion.jda.core.managers;

import net.dv8tion.jda.core.entities.Guild;

public class ChannelManager {
	private final Guild guild;

	public ChannelManager(Guild guild) {
		this.guild = guild;
	}

	public Guild getGuild() {
		return guild;
	}
}
