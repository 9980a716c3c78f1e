// Stand-in for the JDA 3 Discord client library, which no registry here serves: see README.
package net.dv8tion.jda.core.events.message;

import net.dv8tion.jda.core.entities.Member;
import net.dv8tion.jda.core.entities.Message;
import net.dv8tion.jda.core.entities.TextChannel;

public class MessageReceivedEvent {
	private final Message message;
	private final TextChannel channel;
	private final Member member;

	public MessageReceivedEvent(Message message, TextChannel channel, Member member) {
		this.message = message;
		this.channel = channel;
		this.member = member;
	}

	public Message getMessage() {
		return message;
	}

	public TextChannel getChannel() {
		return channel;
	}

	public Member getMember() {
		return member;
	}
}
