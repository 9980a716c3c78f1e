// Stand-in for the JDA 3 Discord client library, which no registry here serves: see README.
package net.dv8tion.jda.core.hooks;

import net.dv8tion.jda.core.events.message.MessageReceivedEvent;

public abstract class ListenerAdapter {
	public void onMessageReceived(MessageReceivedEvent event) {
	}
}
