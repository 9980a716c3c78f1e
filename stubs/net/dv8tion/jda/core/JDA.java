// Stand-in for the JDA 3 Discord client library, which no registry here serves: see README.
// It replaces the Discord server with the console: each line typed on standard input arrives
// at the listeners as a message on the one text channel, and what the bot sends to a channel is
// printed on standard output. The channel's and the server's names come from the system
// properties discord.channel and discord.server; discord.owner=false makes the console's user a
// member who does not own the server.
package net.dv8tion.jda.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dv8tion.jda.core.entities.Member;
import net.dv8tion.jda.core.entities.Message;
import net.dv8tion.jda.core.entities.TextChannel;
import net.dv8tion.jda.core.events.message.MessageReceivedEvent;
import net.dv8tion.jda.core.hooks.ListenerAdapter;

public class JDA {
	private final List<Object> listeners = new ArrayList<Object>();
	private final TextChannel channel = new TextChannel(System.getProperty("discord.channel", "general"), System.getProperty("discord.server", "Console"));
	private final Member member = new Member(!"false".equals(System.getProperty("discord.owner")));
	private volatile boolean running = true;
	private Thread reader = null;

	private void readConsole() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while (running && (line = in.readLine()) != null) {
				MessageReceivedEvent event = new MessageReceivedEvent(new Message(line), channel, member);
				for (Object listener : new ArrayList<Object>(listeners)) {
					// A listener that is not a ListenerAdapter is kept but never called here; JDA
					// rejects one that is not an EventListener.
					if (listener instanceof ListenerAdapter) {
						((ListenerAdapter) listener).onMessageReceived(event);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		running = false;
	}

	/**
	 * The console is read from the first listener on, so no line goes unheard.
	 */
	public void addEventListener(Object... listeners) {
		this.listeners.addAll(Arrays.asList(listeners));
		if (reader == null) {
			// Not a daemon: like a connected client, it keeps the program running until shutdown.
			reader = new Thread(this::readConsole, "console messages");
			reader.start();
		}
	}

	public List<TextChannel> getTextChannels() {
		return Arrays.asList(channel);
	}

	/**
	 * Stops taking messages: the console is no longer read after the line being handled.
	 */
	public void shutdown() {
		running = false;
	}
}
